/*
 * Wraps EventsDatasource pruning calls with null and empty guards, and picks the time that
 * represents a given event object. The delete helpers return the datasource's result, or -1 when
 * they skip the call. getEventTimestamp falls back to the clock-corrected current time from
 * TimeSync.
 */
package com.ixnodor.agent.app.core;

import com.ixnodor.agent.app.mobile.storage.EventsDatasource;
import com.ixnodor.agent.app.mobile.events.AgentContext;
import com.ixnodor.agent.app.mobile.events.AjaxEvent;
import com.ixnodor.agent.app.mobile.events.AnrEvent;
import com.ixnodor.agent.app.mobile.events.CrashEvent;
import com.ixnodor.agent.app.mobile.events.DeviceStatusEvent;
import com.ixnodor.agent.app.mobile.events.HttpRequestEvent;
import com.ixnodor.agent.app.mobile.events.PageLoadEvent;
import com.ixnodor.agent.app.mobile.events.PageViewEvent;
import com.ixnodor.agent.app.mobile.events.SessionEvent;
import com.ixnodor.agent.app.mobile.events.TimeSpanEvent;
import com.ixnodor.agent.app.mobile.events.TraceEvent;

public class EventUtils {
	/**
	 * 查找过期的事件索引
	 */
	public static int deleteEventsOlderThan(EventsDatasource database, long limitTime) {
		// Skips the delete when the store holds no events; -1 here only signals that the
		// datasource was not called.
		if (database != null && database.countEvents() > 0) {
			return database.deleteEventsOlderThan(limitTime);
		}
		return -1;
	}

	/**
	 * 查找过期的事件索引(某类排除)
	 */
	public static int deleteEventsOlderThanExcludingType(EventsDatasource database, long limitTime,
			String type) {
		// Same as deleteEventsOlderThan, but events of the given type are kept.
		if (database != null && database.countEvents() > 0) {
			return database.deleteEventsOlderThanExcludingType(limitTime, type);
		}
		return -1;
	}
	
	/**
	 * 查找最后一条事件索引,返回
	 */
	public static int deleteEventsUpTo(EventsDatasource database, long rowId) {
		// Unlike the two time-based helpers, this one does not check countEvents first.
		if (database != null)
			return database.deleteEventsUpTo(rowId);
		return -1;
	}

	/**
	 * 获取当前事件ID实际时间
	 */
	public static long getEventTimestamp(Object dsInfoObj, int option) {
		// This is the default for any class not matched below. Matching uses getClass() equality,
		// so subclasses of these event types also get this value, and a null argument throws
		// NullPointerException.
		long timestamp = TimeSync.getCorrectedTime();
		if (dsInfoObj.getClass() == AnrEvent.class) {
			timestamp = ((AnrEvent) dsInfoObj).startTime;
		} else if (dsInfoObj.getClass() == HttpRequestEvent.class) {
			timestamp = ((HttpRequestEvent) dsInfoObj).executeTime;
		} else if (dsInfoObj.getClass() == SessionEvent.class) {
			timestamp = ((SessionEvent) dsInfoObj).startTime;
		} else if (dsInfoObj.getClass() == TimeSpanEvent.class) {
			timestamp = ((TimeSpanEvent) dsInfoObj).endMilli;
		} else if (dsInfoObj.getClass() == DeviceStatusEvent.class) {
			// For device-status events the option picks the field returned: 1 totalMemory, 2
			// threadCount, 3 durationMicro, 4 freeStorage; any other option keeps the corrected
			// current time. For example, option 2 on an event with threadCount 40 returns 40.
			switch (option) {
			case 1:
				timestamp = ((DeviceStatusEvent) dsInfoObj).totalMemory;
				break;
			case 2:
				timestamp = ((DeviceStatusEvent) dsInfoObj).threadCount;
				break;
			case 3:
				timestamp = ((DeviceStatusEvent) dsInfoObj).durationMicro;
				break;
			case 4:
				timestamp = ((DeviceStatusEvent) dsInfoObj).freeStorage;
				break;
			}
		} else if (dsInfoObj.getClass() == CrashEvent.class) {
			timestamp = ((CrashEvent) dsInfoObj).timestamp;
		} else if (dsInfoObj.getClass() == PageViewEvent.class) {
			timestamp = ((PageViewEvent) dsInfoObj).timestamp;
		} else if (dsInfoObj.getClass() == AgentContext.class) {
			timestamp = ((AgentContext) dsInfoObj).timestamp;
		} else if (dsInfoObj.getClass() == AjaxEvent.class) {
			timestamp = ((AjaxEvent) dsInfoObj).timestamp;
		} else if (dsInfoObj.getClass() == PageLoadEvent.class) {
			timestamp = ((PageLoadEvent) dsInfoObj).timestamp;
		} else if (dsInfoObj.getClass() == TraceEvent.class) {
			timestamp = ((TraceEvent) dsInfoObj).startTime;
		}

		return timestamp;
	}
}
