/*
 * Holds one page-timing entry and serializes it as a JSON object string with abbreviated keys. The
 * field names follow the attribute names of a browser performance timing entry. Each timing is a
 * bare number. entryType, initiatorType and entryName are written quoted without escaping.
 */
package com.ixnodor.agent.app.mobile.events;

public class NavigationTimingEvent extends DelayedEvent {
    public long connectStart = 0;
    public long connectEnd = 0;
    public long domainLookupStart = 0;
    public long domainLookupEnd = 0;
    public long duration = 0;
    public String entryType = "";
    public long fetchStart = 0;
    public String initiatorType = "";
    public String entryName = "";
    public long redirectStart = 0;
    public long redirectEnd = 0;
    public long requestStart = 0;
    public long responseStart = 0;
    public long responseEnd = 0;
    public long secureConnectionStart = 0;
    /**
     * All fields default to 0 or "", so an entry that was never filled still serializes with every
     * key present.
     */
    public long startTime = 0;


    @Override
    public String toString() {
        // Taken at serialization time from SessionEvent.currentSessionId(), so it names the
        // session active when toString runs. It is "" when there is no crash recorder.
        String sessionId = SessionEvent.currentSessionId();
        // Key mapping: connectStart gives cs, domainLookupStart gives dls, requestStart gives
        // reqs, responseStart gives ress, responseEnd gives rese and secureConnectionStart gives
        // scs. For example, connectStart 10 and connectEnd 25 begin the output as
        // {"cs":10,"ce":25,"ses_id":...
        return ("{" +
                this.quote + "cs" + this.quote + ":" + this.connectStart + "," +
                this.quote + "ce" + this.quote + ":" + this.connectEnd + "," +
                this.quote + "ses_id" + this.quote + ":" + this.quote + sessionId + this.quote + "," +
                this.quote + "dls" + this.quote + ":" + this.domainLookupStart + "," +
                this.quote + "dle" + this.quote + ":" + this.domainLookupEnd + "," +
                this.quote + "dur" + this.quote + ":" + this.duration + "," +
                this.quote + "et" + this.quote + ":" + this.quote + this.entryType + this.quote + "," +
                this.quote + "fs" + this.quote + ":" + this.fetchStart + "," +
                this.quote + "it" + this.quote + ":" + this.quote + this.initiatorType + this.quote + "," +
                this.quote + "name" + this.quote + ":" + this.quote + this.entryName + this.quote + "," +
                this.quote + "rs" + this.quote + ":" + this.redirectStart + "," +
                this.quote + "re" + this.quote + ":" + this.redirectEnd + "," +
                this.quote + "reqs" + this.quote + ":" + this.requestStart + "," +
                this.quote + "ress" + this.quote + ":" + this.responseStart + "," +
                this.quote + "rese" + this.quote + ":" + this.responseEnd + "," +
                this.quote + "scs" + this.quote + ":" + this.secureConnectionStart + "," +
                this.quote + "st" + this.quote + ":" + this.startTime +
                "}");
    }
}
