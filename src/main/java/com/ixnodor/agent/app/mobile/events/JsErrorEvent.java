/*
 * Holds one script error reported from a web page and serializes it as a JSON object string. time,
 * line and column are the only bare numbers in the output.
 */
package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.core.JsonEscaper;

public class JsErrorEvent extends DelayedEvent {
    /**
     * request_id is the one quoted field written without passing through JsonEscaper.
     */
    public String requestId = "";
    public long time = 0;
    public String url = "";
    public String message = "";
    /**
     * line and column start at 0, so an error without position data is written as
     * "line":0,"column":0.
     */
    public long line = 0;
    public long column = 0;
    public String errorType = "";
    public String stack = "";

    /**
     * ses_id comes from the current session when the event is serialized. line and column are
     * emitted as bare numbers, the other fields as JSON-escaped quoted strings.
     */
    @Override
    public String toString() {
        String sessionId = SessionEvent.currentSessionId();
        // For example, message a"b comes out as a JSON-escaped string inside quotes, so the quote
        // does not end the msg value.
        return ("{" +
                this.quote + "request_id" + this.quote + ":" + this.quote + this.requestId + this.quote + "," +
                this.quote + "time" + this.quote + ":" + this.time + "," +
                this.quote + "ses_id" + this.quote + ":" + this.quote + sessionId + this.quote + "," +
                this.quote + "url" + this.quote + ":" + this.quote + JsonEscaper.escape(this.url) + this.quote + "," +
                this.quote + "msg" + this.quote + ":" + this.quote + JsonEscaper.escape(this.message) + this.quote + "," +
                this.quote + "line" + this.quote + ":" + this.line + "," +
                this.quote + "column" + this.quote + ":" + this.column + "," +
                this.quote + "type" + this.quote + ":" + this.quote + JsonEscaper.escape(this.errorType) + this.quote + "," +
                this.quote + "stack" + this.quote + ":" + this.quote + JsonEscaper.escape(this.stack) + this.quote +
                "}");
    }
}
