/*
 * Session record whose static helper supplies the current session id that other events read when
 * they serialize.
 */
package com.ixnodor.agent.app.mobile.events;

public class SessionEvent extends DelayedEvent {
	public long startTime;
	public long endTime;
	public long durationMicro;
	public int type;
	public String sessionId = "";

	/**
	 * Delegates to UploadManager.crashRecorder and returns "" when it is null.
	 */
	public static String currentSessionId()
	{
		if(UploadManager.crashRecorder != null)
		{
			return UploadManager.crashRecorder.getSessionId();
		}
		else
		{
			return "";
		}
	}

	@Override
	public String toString()
	{
		// Only ses_id and st are written. endTime, durationMicro and type stay out.
		return ("{" +
				this.quote + "ses_id" + this.quote + ":" + this.quote + this.sessionId + this.quote + "," +
				this.quote + "st" + this.quote + ":" + this.startTime +
			   "}");
	}
}
