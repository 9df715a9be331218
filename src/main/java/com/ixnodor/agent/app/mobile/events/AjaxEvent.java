/*
 * Carries the request, timing, size and outcome data of one XMLHttpRequest and renders it as a
 * JSON object whose keys use the probe's short names.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * One XMLHttpRequest reported by a page probe ("nest_ajax_tracking"). Keys follow the probe's.
 */
public class AjaxEvent extends DelayedEvent {
    /**
     * String fields start empty, so unset ones render as empty quoted values.
     */
    public String id = "";
    public String pageUrl = "";
    public String url = "";
    public String domain = "";
    public String uri = "";
    public long timestamp;
    public String eventType = "";
    public String requestUrl = "";
    public String requestMethod = "";
    /**
     * Rendered bare as true or false under is_asyn.
     */
    public boolean isAsync;
    /**
     * The timing and size fields are written bare as given, with no unit conversion here.
     */
    public long requestTime;
    public long requestSize;
    public long firstByteTime;
    public long lastByteTime;
    public long callbackStartTime;
    public long callbackEndTime;
    public long responseTime;
    /**
     * Goes out bare as rep_code, while codeText is quoted under code_text.
     */
    public int responseCode;
    public String codeText = "";
    public long responseSize;
    public long timeout;
    public int isError;

    @Override
    public String toString() {
        // Strings are quoted, and numbers and the boolean are written bare. Several keys differ
        // from the field names: eventType becomes eve_type, responseSize becomes rep_size, and
        // callbackStartTime and callbackEndTime become cb_start_time and cb_end_time. ses_id is
        // taken from SessionEvent when the text is built and is not stored on the event.
        return ("{" +
                this.quote + "id" + this.quote + ":" + this.quote + this.id + this.quote + "," +
                this.quote + "ses_id" + this.quote + ":" + this.quote + SessionEvent.currentSessionId() + this.quote + "," +
                this.quote + "page_url" + this.quote + ":" + this.quote + this.pageUrl + this.quote + "," +
                this.quote + "url" + this.quote + ":" + this.quote + this.url + this.quote + "," +
                this.quote + "domain" + this.quote + ":" + this.quote + this.domain + this.quote + "," +
                this.quote + "uri" + this.quote + ":" + this.quote + this.uri + this.quote + "," +
                this.quote + "timestamp" + this.quote + ":" + this.timestamp + "," +
                this.quote + "eve_type" + this.quote + ":" + this.quote + this.eventType + this.quote + "," +
                this.quote + "req_url" + this.quote + ":" + this.quote + this.requestUrl + this.quote + "," +
                this.quote + "req_method" + this.quote + ":" + this.quote + this.requestMethod + this.quote + "," +
                this.quote + "is_asyn" + this.quote + ":" + this.isAsync + "," +
                this.quote + "req_time" + this.quote + ":" + this.requestTime + "," +
                this.quote + "req_size" + this.quote + ":" + this.requestSize + "," +
                this.quote + "firstbyte_time" + this.quote + ":" + this.firstByteTime + "," +
                this.quote + "lastbyte_time" + this.quote + ":" + this.lastByteTime + "," +
                this.quote + "cb_start_time" + this.quote + ":" + this.callbackStartTime + "," +
                this.quote + "cb_end_time" + this.quote + ":" + this.callbackEndTime + "," +
                this.quote + "res_time" + this.quote + ":" + this.responseTime + "," +
                this.quote + "rep_code" + this.quote + ":" + this.responseCode + "," +
                this.quote + "code_text" + this.quote + ":" + this.quote + this.codeText + this.quote + "," +
                this.quote + "rep_size" + this.quote + ":" + this.responseSize + "," +
                this.quote + "timeout" + this.quote + ":" + this.timeout + "," +
                this.quote + "is_err" + this.quote + ":" + this.isError +
                "}");
    }
}
