/*
 * Holds one H5 page load: its identifying fields, navigation timings, screen fields, and the
 * probe's resource and error lists. head and list build the shared pieces, so the full rendering,
 * the resource-only rendering and the error-only rendering all start with the same id, session and
 * page fields and differ only in what follows.
 */
package com.ixnodor.agent.app.mobile.events;

import android.text.TextUtils;

import com.ixnodor.agent.app.core.JsonEscaper;

import java.util.ArrayList;
import java.util.List;

/**
 * A page load of an H5 page ("nest_resource_tracking"), with its navigation timings, and the
 * resource timings and script errors the probe reported. List items are JSON objects already.
 */
public class PageLoadEvent extends DelayedEvent {
    /**
     * String fields start empty, so unset ones render as empty quoted values.
     */
    public String id = "";
    public String pageUrl = "";
    public String url = "";
    public String domain = "";
    public String uri = "";
    public long timestamp;
    /**
     * Written bare under keys equal to their field names, except scElapsed, which goes out as
     * sc_time.
     */
    public long pageTime, navigationStart, redirectStart, redirectEnd, fetchStart, domainLookupStart,
            domainLookupEnd, connectStart, connectEnd, secureConnectionStart, requestStart, responseStart,
            responseEnd, unloadEventStart, unloadEventEnd, domLoading, domInteractive,
            domContentLoadedEventStart, domContentLoadedEventEnd, domComplete, loadEventStart, loadEventEnd,
            scElapsed;
    /**
     * Screen width and height, rendered bare as sc_width and sc_height.
     */
    public long scWidth;
    public long scHeight;
    /**
     * Items are joined into the output without change, so each must already be a JSON object.
     */
    public List<String> resourceList = new ArrayList<String>();
    public List<String> errorList = new ArrayList<String>();

    /**
     * Ends with a comma, so every caller appends at least one more member after it. Only url,
     * domain and uri go through JsonEscaper.escape, and ses_id is read from SessionEvent at render
     * time.
     */
    private String head() {
        return this.quote + "id" + this.quote + ":" + this.quote + this.id + this.quote + "," +
                this.quote + "ses_id" + this.quote + ":" + this.quote + SessionEvent.currentSessionId() + this.quote + "," +
                this.quote + "page_url" + this.quote + ":" + this.quote + this.pageUrl + this.quote + "," +
                this.quote + "url" + this.quote + ":" + this.quote + JsonEscaper.escape(this.url) + this.quote + "," +
                this.quote + "domain" + this.quote + ":" + this.quote + JsonEscaper.escape(this.domain) + this.quote + "," +
                this.quote + "uri" + this.quote + ":" + this.quote + JsonEscaper.escape(this.uri) + this.quote + "," +
                this.quote + "timestamp" + this.quote + ":" + this.timestamp + ",";
    }

    /**
     * An empty list gives an empty array. Two items {"a":1} and {"b":2} under resourceTiming give
     * "resourceTiming":[{"a":1},{"b":2}].
     */
    private String list(String key, List<String> items) {
        return this.quote + key + this.quote + ":[" + TextUtils.join(",", items) + "]";
    }

    @Override
    public String toString() {
        // The full rendering carries resourceList but not errorList; errors go out only through
        // toErrorListString.
        return "{" + head() +
                this.quote + "pageTime" + this.quote + ":" + this.pageTime + "," +
                this.quote + "navigationStart" + this.quote + ":" + this.navigationStart + "," +
                this.quote + "redirectStart" + this.quote + ":" + this.redirectStart + "," +
                this.quote + "redirectEnd" + this.quote + ":" + this.redirectEnd + "," +
                this.quote + "fetchStart" + this.quote + ":" + this.fetchStart + "," +
                this.quote + "domainLookupStart" + this.quote + ":" + this.domainLookupStart + "," +
                this.quote + "domainLookupEnd" + this.quote + ":" + this.domainLookupEnd + "," +
                this.quote + "connectStart" + this.quote + ":" + this.connectStart + "," +
                this.quote + "connectEnd" + this.quote + ":" + this.connectEnd + "," +
                this.quote + "secureConnectionStart" + this.quote + ":" + this.secureConnectionStart + "," +
                this.quote + "requestStart" + this.quote + ":" + this.requestStart + "," +
                this.quote + "responseStart" + this.quote + ":" + this.responseStart + "," +
                this.quote + "responseEnd" + this.quote + ":" + this.responseEnd + "," +
                this.quote + "unloadEventStart" + this.quote + ":" + this.unloadEventStart + "," +
                this.quote + "unloadEventEnd" + this.quote + ":" + this.unloadEventEnd + "," +
                this.quote + "domLoading" + this.quote + ":" + this.domLoading + "," +
                this.quote + "domInteractive" + this.quote + ":" + this.domInteractive + "," +
                this.quote + "domContentLoadedEventStart" + this.quote + ":" + this.domContentLoadedEventStart + "," +
                this.quote + "domContentLoadedEventEnd" + this.quote + ":" + this.domContentLoadedEventEnd + "," +
                this.quote + "domComplete" + this.quote + ":" + this.domComplete + "," +
                this.quote + "loadEventStart" + this.quote + ":" + this.loadEventStart + "," +
                this.quote + "loadEventEnd" + this.quote + ":" + this.loadEventEnd + "," +
                this.quote + "sc_time" + this.quote + ":" + this.scElapsed + "," +
                this.quote + "sc_width" + this.quote + ":" + this.scWidth + "," +
                this.quote + "sc_height" + this.quote + ":" + this.scHeight + "," +
                list("resourceTiming", resourceList) + "}";
    }

    /**
     * Same head and resource array as toString, without the timing and screen fields.
     */
    public String toResourceTimingString() {
        return "{" + head() + list("resourceTiming", resourceList) + "}";
    }

    /**
     * Same head with errorList under error_list, so errors can be rendered apart from the timings.
     */
    public String toErrorListString() {
        return "{" + head() + list("error_list", errorList) + "}";
    }
}
