/*
 * Turns stored JSON records into event objects. parseSession builds a SessionEvent from short
 * keys, and parseCrash rebuilds a CrashEvent and returns it re-serialized; both return null
 * instead of throwing. isEnabled reads the expired flag of an ExpiryStatus.
 */
package com.ixnodor.agent.app.core;

import com.ixnodor.agent.app.mobile.events.CrashEvent;
import com.ixnodor.agent.app.mobile.events.SessionEvent;
import com.ixnodor.agent.app.state.ExpiryStatus;

import org.json.JSONObject;

public class EventJsonParser {

	
	public static SessionEvent parseSession(JSONObject jo) {
		SessionEvent sessionEvent = new SessionEvent();
		try {
			long startTime = jo.optLong("s_st", 0);
			long endTime = jo.optLong("s_et", 0);
			// Missing keys default to 0 here, so a record lacking either start or end time yields
			// null rather than a partial event.
			if (startTime == 0 || endTime == 0)
				return null;

			sessionEvent.type = jo.optInt("s_set", 0);
			sessionEvent.sessionId = jo.optString("ses_id", "");
			sessionEvent.startTime = startTime;
			sessionEvent.endTime = endTime;

			// The duration is end minus start, in the units of the stored times; s_st 1000 and
			// s_et 1600 give 600.
			sessionEvent.durationMicro = sessionEvent.endTime
					- sessionEvent.startTime;
			return sessionEvent;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the expired field as is, and false for a null status.
	 */
	public static boolean isEnabled(ExpiryStatus expiryStatus) {
		if (expiryStatus != null)
			return expiryStatus.expired;
		else
			return false;
	}

	public static String parseCrash(JSONObject jsonObject) {
		try {
			// Every key is read with a get method, which throws when the key is absent, so one
			// missing field makes the whole method return null.
			CrashEvent crashEvent = new CrashEvent();
			crashEvent.sessionId = jsonObject.getString("ses_id");
			crashEvent.className = jsonObject.getString("class_name");
			crashEvent.methodName = jsonObject.getString("method_name");
			crashEvent.lineNumber = jsonObject.getString("lineNum");
			crashEvent.crashType = jsonObject.getInt("crash_type");
			crashEvent.cpuArch = jsonObject.getString("cpu_arch");
			crashEvent.memFree = jsonObject.getLong("mem_free");
			crashEvent.cpuUsed = jsonObject.getInt("cpu_used");
			crashEvent.nativeTrack = jsonObject.getString("native_track");
			crashEvent.trackDetails = jsonObject.getString("track_details");
			crashEvent.targetName = jsonObject.getString("target_name");
			crashEvent.eventTag = jsonObject.getString("event_tag");
			crashEvent.crashName = jsonObject.getString("crash_name");
			crashEvent.screenshot = jsonObject.getString("screenshot");
			crashEvent.isThreadBreak = jsonObject.getInt("is_thread_break");
			crashEvent.timestamp = jsonObject.getLong("timestamp");
			crashEvent.collectTime = jsonObject.getLong("collect_time");
			return crashEvent.toJsonString();
		} catch (Exception e) {
		}
		return null;
	}

}
