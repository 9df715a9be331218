/*
 * Time span in milliseconds plus a microsecond duration, serialized with the session current at
 * call time.
 */
package com.ixnodor.agent.app.mobile.events;

public class TimeSpanEvent extends DelayedEvent {
	public long startMilli;
	public long endMilli;
	public long durationMicro;

	@Override
	public String toString() {
		// For example, start 100, end 150 and duration 50000 give
		// {"start_milli":100,"end_milli":150,"ses_id":"...","durationMicro":50000}.
		return ("{" +
				this.quote + "start_milli" + this.quote + ":" + this.startMilli + "," +
				this.quote + "end_milli" + this.quote + ":" + this.endMilli + "," +
				this.quote + "ses_id" + this.quote + ":" + this.quote + SessionEvent.currentSessionId() + this.quote + "," +
				this.quote + "durationMicro" + this.quote + ":" + this.durationMicro +
				"}");
	}
}
