/*
 * Holds one user action and renders it as a single JSON object, with three static slots shared
 * across the process for the current context, the current event and the last one.
 */
package com.ixnodor.agent.app.mobile.events;

/**
 * A user action (an H5 click) and the holder of the current page context.
 */
public class AgentContext extends DelayedEvent {
    public static AgentContext currentContext;
    public static AgentContext currentEvent;
    public static AgentContext lastEvent;

    /**
     * Each string field starts empty, so an unset one renders as an empty quoted value rather than
     * null.
     */
    public String targetName = "";
    public String eventTag = "";
    public long timestamp;
    public String eventType = "";
    public String eventCategory = "";
    public String eventLabel = "";
    public String eventId = "";
    public String pageUrl = "";
    public String extra = "";
    public String appKey = "";
    public String linkUrl = "";

    @Override
    public String toString() {
        // Keys come in a fixed order, and every value but timestamp is quoted. ses_id is read from
        // SessionEvent at render time, so an event rendered after the session changes carries the
        // new id.
        return ("{" +
                this.quote + "event_type" + this.quote + ":" + this.quote + this.eventType + this.quote + "," +
                this.quote + "event_category" + this.quote + ":" + this.quote + this.eventCategory + this.quote + "," +
                this.quote + "event_label" + this.quote + ":" + this.quote + this.eventLabel + this.quote + "," +
                this.quote + "event_id" + this.quote + ":" + this.quote + this.eventId + this.quote + "," +
                this.quote + "ses_id" + this.quote + ":" + this.quote + SessionEvent.currentSessionId() + this.quote + "," +
                this.quote + "page_url" + this.quote + ":" + this.quote + this.pageUrl + this.quote + "," +
                this.quote + "link_url" + this.quote + ":" + this.quote + this.linkUrl + this.quote + "," +
                this.quote + "extra" + this.quote + ":" + this.quote + this.extra + this.quote + "," +
                this.quote + "app_key" + this.quote + ":" + this.quote + this.appKey + this.quote + "," +
                this.quote + "timestamp" + this.quote + ":" + this.timestamp +
                "}");
    }
}
