/*
 * Turns JSON messages posted by page scripts into monitoring events and hands each one to
 * UploadManager.submitData under a category name. The entry points send, ajaxsend, ressend and
 * errsend first check UploadManager.config.h5Enabled, then call their parser. The parsers are
 * reportClick, parseAjax, parseResource and parseError, and each catches and logs its own
 * exceptions, so nothing is thrown back to the script. Two fields hold shared state. pageUrl is
 * copied into every event built here. pageLoadId is replaced each time parseResource reads
 * navigation timing, and it becomes the id of later resource reports. A resource-only message
 * therefore carries the id of the last navigation-timing message received before it.
 */
package com.ixnodor.agent.app.mobile.delegate;

import com.ixnodor.agent.app.core.TimeSync;
import com.ixnodor.agent.app.core.UuidUtils;
import com.ixnodor.agent.app.log.Logger2;
import com.ixnodor.agent.app.mobile.events.AgentContext;
import com.ixnodor.agent.app.mobile.events.AjaxEvent;
import com.ixnodor.agent.app.mobile.events.HttpRequestEvent;
import com.ixnodor.agent.app.mobile.events.JsErrorEvent;
import com.ixnodor.agent.app.mobile.events.NavigationTimingEvent;
import com.ixnodor.agent.app.mobile.events.PageLoadEvent;
import com.ixnodor.agent.app.mobile.events.UploadManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebViewMonitor
{
    /**
     * Null until parseResource reads a non-empty navigationTiming object, then a fresh UUID on
     * each such read; it is reused as the id of resource events, including resource-only ones that
     * arrive later.
     */
    public String pageLoadId = null;

    /**
     * Copied into click, ajax, resource and error events; this class never assigns it, so it stays
     * "" unless set from outside.
     */
    public String pageUrl = "";

    /**
     * Reports the page navigation itself as a successful HTTP request from a WebView; all error
     * fields are zero and any exception is dropped without logging.
     */
    private void reportRequest(final String url, long startTime, long doneTime)
    {
        try
        {
            HttpRequestEvent event = new HttpRequestEvent();
            event.url = url;
            // The trace id comes from the anr package's UuidUtils, while the request id and host
            // come from the imported core UuidUtils.
            event.traceId = com.ixnodor.agent.app.mobile.anr.UuidUtils.newUuid();
            event.domain = UuidUtils.extractHost(url);
            event.requestId = UuidUtils.generateUuid();
            event.remark = "";
            event.executeTime = startTime;
            // The duration is the end time minus the start time, narrowed to int; for example,
            // navigationStart 1000 and pageTime 1850 give 850.
            event.responseTime = (int)(doneTime - startTime);
            event.errorType = "0";
            event.errorCode = "0";
            event.isError = 0;
            event.fromWebView = true;

            Logger2.info("[IXNODOR]", "HTTP H5 Data : " + event.toString());
            UploadManager.submitData(event.toString(), "requests", event, 0);
        }
        catch (Exception e) {

        }
    }
    
    public WebViewMonitor()
    {
        super();
    }
    
    /**
     * Replaces the two-character sequence backslash-n, not real newline characters, with "<br>". A
     * null message becomes "", which the org.json parsers reject, so the caller's catch logs it.
     */
    private String escapeNewlines(final String s) {
        if (s != null) {
            return s.replace("\\n", "<br>");
        }

        return "";
    }

    public void send(String msg)
    {
        // Does nothing until UploadManager.config is loaded and H5 monitoring is switched on.
        if (UploadManager.config == null || !UploadManager.config.h5Enabled) return;

        Logger2.info("[IXNODOR]", "WebView onClick --------- JS Callback Data:" + msg);

        reportClick(msg);
    }

    /**
     * Expects {"payload":{"linkText":...,"linkUrl":...}} and records it as one "web_click" event
     * under the "nest_event_tracking" category.
     */
    public void reportClick(String msg)
    {
        try {
            msg = escapeNewlines(msg);

            JSONTokener jsonParser = new JSONTokener(msg);
            // If the top-level value is not an object, the cast throws ClassCastException, which
            // the outer catch logs.
            JSONObject object = (JSONObject)jsonParser.nextValue();
            JSONObject payload = object.getJSONObject("payload");

            String linkText = null;
            String linkUrl = null;

            // Both reads share one try block: getString throws on a missing key, so a missing
            // linkText also leaves linkUrl null even when linkUrl is present.
            try {
                linkText = payload.getString("linkText");
                linkUrl = payload.getString("linkUrl");
            } catch (Exception e) {
                Logger2.error("[IXNODOR]", e.getMessage());
            }

            if (linkText != null) {
                // Real newline characters become spaces here; escaped ones were already turned
                // into "<br>" before parsing.
                linkText = linkText.replace('\n', ' ');
            }

            if (linkUrl != null) {
                linkUrl = linkUrl.replace('\n', ' ');
            }

            AgentContext event = new AgentContext();

            String text = "web_click";
            event.eventType = text;
            event.timestamp = TimeSync.getCorrectedTime();
            event.eventCategory = text;
            // For example, linkText "Buy" gives label "Buy" and id "web_Buy"; without linkText,
            // both are "web_click".
            event.eventLabel = linkText == null ? text : linkText;
            event.eventId = linkText == null ? text : "web_" + linkText;
            event.pageUrl = pageUrl;
            event.extra = "";
            event.appKey = UploadManager.appKey;

            // A missing link URL is sent as "N".
            if (linkUrl == null) {
                text = "N";
            }
            else {
                text = linkUrl;
            }
            event.linkUrl = text;

            UploadManager.submitData(event.toString(), "nest_event_tracking", event, 0);

            // The static lastEvent is updated only after submitData returns without throwing.
            AgentContext.lastEvent = event;

        }catch (Exception e) {
            e.printStackTrace();
            Logger2.error("[IXNODOR]", "WebView onClick Error : " + e.getMessage());
        }
    }

    public void ajaxsend(String msg)
    {
        // Same gate as send: no config or H5 disabled means the message is ignored.
        if (UploadManager.config == null || !UploadManager.config.h5Enabled) return;

        Logger2.info("[IXNODOR]", "WebView Ajax ---------- JS Callback Data:" + msg);
        
        parseAjax(msg);
    }

    /**
     * Accepts only type "ixnodor_monitor_ajax". Every entry in payload.events becomes its own
     * AjaxEvent.
     */
    public void parseAjax(String msg) {
        try {
            msg = escapeNewlines(msg);

            JSONObject json = new JSONObject(msg);
            // isNull is true both for a missing key and for JSON null, so either case ends parsing
            // quietly.
            if (json.isNull("type")) {
                return;
            }

            String type = json.optString("type", null);
            if (type == null || !type.equals("ixnodor_monitor_ajax")) {
                return;
            }

            JSONObject payload = json.getJSONObject("payload");

            String url = payload.optString("url", "");
            String domain = payload.optString("domain", "");
            String uri = payload.optString("uri", "");

            if (domain.equals("") && !url.equals("")) {
                domain = url;
            }

            if (payload.isNull("events")) {
                return;
            }
            JSONArray entries = payload.getJSONArray("events");
            if (entries.length() <= 0) {
                return;
            }

            // Each entry has its own try block, so a malformed entry is logged and skipped while
            // the rest are still sent. All entries share url, domain, uri and pageUrl, but each
            // gets its own id and timestamp.
            for (int i = 0; i < entries.length(); i++) {
                try {
                    JSONObject item = entries.getJSONObject(i);

                    AjaxEvent event = new AjaxEvent();
                    event.id = UuidUtils.generateUuid();
                    event.pageUrl = pageUrl;
                    event.url = url;
                    event.domain = domain;
                    event.uri = uri;

                    event.timestamp = TimeSync.getCorrectedTime();

                    event.eventType = item.optString("eve_type", "");
                    event.requestUrl = item.optString("req_url", "");
                    event.requestMethod= item.optString("req_method", "");
                    event.isAsync = item.optBoolean("is_asyn", false);
                    // Missing timestamps default to 0 before being passed through
                    // TimeSync.correctTime; sizes, codes and timeout are stored as received.
                    event.requestTime = TimeSync.correctTime(item.optLong("req_time", 0));
                    event.requestSize = item.optLong("req_size", 0);
                    event.firstByteTime = TimeSync.correctTime(item.optLong("firstbyte_time", 0));
                    event.lastByteTime = TimeSync.correctTime(item.optLong("lastbyte_time", 0));
                    event.callbackStartTime = TimeSync.correctTime(item.optLong("cb_start_time", 0));
                    event.callbackEndTime = TimeSync.correctTime(item.optLong("cb_end_time", 0));
                    event.responseTime = TimeSync.correctTime(item.optLong("res_time", 0));
                    event.responseCode = item.optInt("rep_code", 0);
                    event.codeText = item.optString("code_text", "");
                    event.responseSize= item.optLong("rep_size", 0);
                    event.timeout = item.optLong("timeout", 0);
                    event.isError = item.optInt("is_err", 0);

                    Logger2.info("[IXNODOR]", "H5 Ajax Data : " + event.toString());
                    UploadManager.submitData(event.toString(), "nest_ajax_tracking", event, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.error("[IXNODOR]", "WebView Ajax Parse Events Error : " + e.getMessage());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("[IXNODOR]", "WebView Ajax Parse Error : " + e.getMessage());
        }
    }
    
    /**
     * Drops resource entries with no name and any entry whose name ends with "Event4Android.js".
     */
    private boolean isIgnoredResource(String name) {
        return name == null || name.equals("") || name.endsWith("Event4Android.js");
    }

    public void ressend(String msg) {
        // Same gate as the other entry points.
        if (UploadManager.config == null || !UploadManager.config.h5Enabled) return;

        Logger2.info("[IXNODOR]", "WebView Resource -------- JS Callback Data : " + msg);

        parseResource(msg);
    }

    /**
     * Accepts type "ixnodor_monitor", the same type the error parser uses. Which parser runs
     * depends only on the bridge method called.
     */
    public void parseResource(String msg) {
        try {
            msg = escapeNewlines(msg);

            JSONObject json = new JSONObject(msg);

            if (json.isNull("type")) {
                return;
            }

            String type = json.optString("type", null);
            if (type == null || !type.equals("ixnodor_monitor")) {
                return;
            }

            JSONObject payload = json.getJSONObject("payload");
            String url = payload.optString("url", "");
            String domain = payload.optString("domain", "");
            String uri = payload.optString("uri", "");

            // A blank or about:blank URL stops everything, including the resource timings in the
            // same message.
            if (url.equals("about:blank") || url.equals("")) {
                return;
            }

            if (domain.equals("")) {
                if (url.equals("")) {
                    return;
                }
                // With no domain in the payload, the host is taken from the URL.
                domain = UuidUtils.extractHost(url);
            }

            // If no host can be extracted, nothing is reported.
            if (domain.equals("")) {
                return;
            }

            // Set to 1 only after the whole navigation-timing block has run; it selects the full
            // page report over the resource-only one.
            int pageloadValid = 0;
            PageLoadEvent page = new PageLoadEvent();

            if (!payload.isNull("navigationTiming")) {
                try {
                    JSONObject navigationTiming = payload.getJSONObject("navigationTiming");
                    // An empty navigationTiming object counts as absent, so no request is reported
                    // and pageLoadId is not replaced.
                    if (navigationTiming.length() > 0) {
                        page.pageTime = TimeSync.correctTime(navigationTiming.optLong("pageTime", 0));
                        page.navigationStart = TimeSync.correctTime(navigationTiming.optLong("navigationStart", 0));
                        page.redirectStart = TimeSync.correctTime(navigationTiming.optLong("redirectStart", 0));
                        page.redirectEnd = TimeSync.correctTime(navigationTiming.optLong("redirectEnd", 0));
                        page.fetchStart = TimeSync.correctTime(navigationTiming.optLong("fetchStart", 0));
                        page.domainLookupStart = TimeSync.correctTime(navigationTiming.optLong("domainLookupStart", 0));
                        page.domainLookupEnd = TimeSync.correctTime(navigationTiming.optLong("domainLookupEnd", 0));
                        page.connectStart = TimeSync.correctTime(navigationTiming.optLong("connectStart", 0));
                        page.connectEnd = TimeSync.correctTime(navigationTiming.optLong("connectEnd", 0));
                        page.secureConnectionStart = TimeSync.correctTime(navigationTiming.optLong("secureConnectionStart", 0));
                        page.requestStart = TimeSync.correctTime(navigationTiming.optLong("requestStart", 0));
                        page.responseStart = TimeSync.correctTime(navigationTiming.optLong("responseStart", 0));
                        page.responseEnd = TimeSync.correctTime(navigationTiming.optLong("responseEnd", 0));
                        page.unloadEventStart = TimeSync.correctTime(navigationTiming.optLong("unloadEventStart", 0));
                        page.unloadEventEnd = TimeSync.correctTime(navigationTiming.optLong("unloadEventEnd", 0));
                        page.domLoading = TimeSync.correctTime(navigationTiming.optLong("domLoading", 0));
                        page.domInteractive = TimeSync.correctTime(navigationTiming.optLong("domInteractive", 0));
                        page.domContentLoadedEventStart = TimeSync.correctTime(navigationTiming.optLong("domContentLoadedEventStart", 0));
                        page.domContentLoadedEventEnd = TimeSync.correctTime(navigationTiming.optLong("domContentLoadedEventEnd", 0));
                        page.domComplete = TimeSync.correctTime(navigationTiming.optLong("domComplete", 0));
                        page.loadEventStart = TimeSync.correctTime(navigationTiming.optLong("loadEventStart", 0));
                        page.loadEventEnd = TimeSync.correctTime(navigationTiming.optLong("loadEventEnd", 0));

                        // Missing response end: take the first later DOM milestone
                        if (page.responseEnd == 0 && page.responseStart != 0) {
                            // The branches are checked in page-load order and the first milestone
                            // after responseStart wins; for example, responseStart 500, domLoading
                            // 0 and domInteractive 620 give responseEnd 620.
                            if (page.domLoading > page.responseStart) {
                                page.responseEnd = page.domLoading;
                            } else if (page.domInteractive > page.responseStart) {
                                page.responseEnd = page.domInteractive;
                            } else if (page.domContentLoadedEventStart > page.responseStart) {
                                page.responseEnd = page.domContentLoadedEventStart;
                            } else if (page.domContentLoadedEventEnd > page.responseStart) {
                                page.responseEnd = page.domContentLoadedEventEnd;
                            } else if (page.domComplete > page.responseStart) {
                                page.responseEnd = page.domComplete;
                            }
                        }

                        // domComplete is copied over even when it is also 0.
                        if (page.domContentLoadedEventEnd == 0) {
                            page.domContentLoadedEventEnd = page.domComplete;
                        }

                        // Time on screen is measured from navigation start; for example, a
                        // corrected sc_time of 2300 and a navigationStart of 1000 give 1300. A
                        // corrected sc_time earlier than navigationStart is clamped to 0.
                        page.scElapsed = TimeSync.correctTime(payload.optLong("sc_time", 0)) - page.navigationStart;
                        if (page.scElapsed < 0) {
                            page.scElapsed = 0;
                        }

                        // The screen size is read only inside this branch, so it stays at the
                        // PageLoadEvent defaults when there is no navigation timing.
                        page.scWidth = payload.optLong("sc_width", 0);
                        page.scHeight = payload.optLong("sc_height", 0);

                        // The id is assigned before the request is reported and before
                        // pageloadValid is set, so every navigation-timing message starts a new
                        // page-load id.
                        pageLoadId = UuidUtils.generateUuid();
                        reportRequest(url, page.navigationStart, page.pageTime);

                        pageloadValid = 1;
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    Logger2.error("[IXNODOR]", "WebView Resource Parse NavigationTiming Error : " + e.getMessage());
                }
            }

            int resourceValid = 0;

            // Unlike the navigation timings, these values are stored as received, without
            // TimeSync.correctTime.
            if (!payload.isNull("resourceTiming")) {
                try {
                    JSONArray list = payload.getJSONArray("resourceTiming");
                    if (list.length() > 0) {
                        for (int i = 0; i < list.length(); i++) {
                            try {
                                JSONObject object = list.getJSONObject(i);

                                NavigationTimingEvent timing = new NavigationTimingEvent();

                                timing.connectStart = object.optLong("connectStart", 0);
                                timing.connectEnd = object.optLong("connectEnd", 0);
                                timing.domainLookupStart = object.optLong("domainLookupStart", 0);
                                timing.domainLookupEnd = object.optLong("domainLookupEnd", 0);

                                timing.duration = object.optLong("duration", 0);

                                // Entries with a negative duration are skipped before their
                                // remaining fields are read.
                                if (timing.duration < 0) {
                                    continue;
                                }

                                timing.entryType = object.optString("entryType", "");
                                timing.fetchStart = object.optLong("fetchStart", 0);

                                // Missing DNS times fall back along the chain: with fetchStart 40
                                // and no lookup times, both domainLookupStart and domainLookupEnd
                                // become 40.
                                if (timing.domainLookupStart == 0) {
                                    timing.domainLookupStart = timing.fetchStart;
                                }

                                if (timing.domainLookupEnd == 0) {
                                    timing.domainLookupEnd = timing.domainLookupStart;
                                }

                                timing.initiatorType = object.optString("initiatorType", "");
                                timing.entryName = object.optString("name", "");

                                // Ignored names are checked only after the timings above are read,
                                // and such entries are not counted.
                                if (isIgnoredResource(timing.entryName)) {
                                    continue;
                                }

                                timing.redirectStart = object.optLong("redirectStart", 0);
                                timing.redirectEnd = object.optLong("redirectEnd", 0);
                                timing.requestStart = object.optLong("requestStart", 0);
                                timing.responseStart = object.optLong("responseStart", 0);
                                timing.responseEnd = object.optLong("responseEnd", 0);
                                timing.secureConnectionStart = object.optLong("secureConnectionStart", 0);
                                timing.startTime = object.optLong("startTime", 0);

                                // Each missing phase takes the previous one's value; an entry with
                                // only startTime 120 ends with requestStart, responseStart and
                                // responseEnd all at 120.
                                if (timing.requestStart == 0) {
                                    timing.requestStart = timing.startTime;
                                }

                                if (timing.responseStart == 0) {
                                    timing.responseStart = timing.requestStart;
                                }

                                if (timing.responseEnd == 0) {
                                    timing.responseEnd = timing.responseStart;
                                }

                                // Only the string form of each timing is kept on the page event.
                                page.resourceList.add(timing.toString());

                                resourceValid++;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger2.error("[IXNODOR]", "WebView Resource Parse ResourceTiming Error : " + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the list itself cannot be read, the count is reset so that no
                    // resource-only report is sent for it.
                    resourceValid = 0;
                }
            }

            // Navigation timing takes precedence: when it was parsed, page.toString() is sent;
            // otherwise the resource entries alone go out through toResourceTimingString. Both go
            // under the same "nest_resource_tracking" category.
            if (pageloadValid > 0) {
                page.id = pageLoadId == null ? UuidUtils.generateUuid() : pageLoadId;
                page.timestamp = TimeSync.getCorrectedTime();
                page.pageUrl = pageUrl;
                page.url = url;
                page.domain = domain;
                page.uri = uri;

                Logger2.info("[IXNODOR]", "H5 Resource Data : " + page.toString());
                UploadManager.submitData(page.toString(), "nest_resource_tracking", page, 0);
            }
            else if (resourceValid > 0){
                // In this branch pageLoadId may come from an earlier message; a fresh UUID is used
                // only if no navigation timing has been seen yet.
                page.id = pageLoadId == null ? UuidUtils.generateUuid() : pageLoadId;
                page.timestamp = TimeSync.getCorrectedTime();
                page.pageUrl = pageUrl;
                page.url = url;
                page.domain = domain;
                page.uri = uri;

                Logger2.info("[IXNODOR]", "H5 ResourceTiming Data : " + page.toResourceTimingString());
                UploadManager.submitData(page.toResourceTimingString(), "nest_resource_tracking", page, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("[IXNODOR]", "WebView Resource Parse Error : " + e.getMessage());
        }
    }

    public void errsend(String msg)
    {
        // Same gate as the other entry points.
        if (UploadManager.config == null || !UploadManager.config.h5Enabled) return;

        Logger2.info("[IXNODOR]", "WebView Error ----------- JS Callback Data : " + msg);
        parseError(msg);
    }

    /**
     * All valid entries of payload.error_list are batched into one PageLoadEvent with a fresh id,
     * not the page-load id.
     */
    public void parseError(String msg) {
        try {
            // Errors use the same "ixnodor_monitor" type as resources; only the bridge method
            // called decides that this parser runs.
            msg = escapeNewlines(msg);
            JSONObject json = new JSONObject(msg);

            if (json.isNull("type")) {
                return;
            }
            String type = json.optString("type", null);
            if (type == null || !type.equals("ixnodor_monitor")) {
                return;
            }

            JSONObject payload = json.getJSONObject("payload");
            String url = payload.optString("url", "");
            String domain = payload.optString("domain", "");
            String uri = payload.optString("uri", "");

            // As in parseAjax, a missing domain falls back to the whole URL rather than its host.
            if (domain.equals("") && !url.equals("")) {
                domain = url;
            }

            if (payload.isNull("error_list")) {
                return;
            }
            JSONArray entries = payload.getJSONArray("error_list");
            if (entries.length() <= 0) {
                return;
            }

            // One event is built before the loop and collects every entry that parses.
            PageLoadEvent event = new PageLoadEvent();
            event.id =  UuidUtils.generateUuid();
            event.pageUrl = pageUrl;
            event.timestamp = TimeSync.getCorrectedTime();
            event.url = url;
            event.domain = domain;
            event.uri = uri;

            int valid = 0;

            for (int i = 0; i < entries.length(); i++) {
                try {
                    JSONObject item = entries.getJSONObject(i);

                    JsErrorEvent error = new JsErrorEvent();
                    error.requestId =  UuidUtils.generateUuid();

                    // An error time that UuidUtils.isMillisTimestamp rejects after correction is
                    // replaced with the current corrected time.
                    long errTime = TimeSync.correctTime(item.optLong("time", 0));
                    if (!UuidUtils.isMillisTimestamp(errTime)) {
                        errTime = TimeSync.getCorrectedTime();
                    }

                    error.time = errTime;
                    error.url = item.optString("url", "");
                    error.message = item.optString("msg", "");
                    error.line = item.optLong("line", 0);
                    error.column = item.optLong("column", 0);
                    error.errorType = item.optString("type", "");
                    error.stack = item.optString("stack", "");

                    // Each error is stored only in string form; valid counts the entries that
                    // reached this point.
                    event.errorList.add(error.toString());

                    valid++;

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.error("[IXNODOR]", "WebView Parse Error info : " + e.getMessage());
                }
            }

            // Nothing is sent if every entry failed to parse.
            if (valid > 0) {
                Logger2.info("[IXNODOR]", "H5 Error Data : " + event.toErrorListString());
                // Error batches use the same upload category as resource reports.
                UploadManager.submitData(event.toErrorListString(), "nest_resource_tracking", event, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("[IXNODOR]", "WebView Error info : " + e.getMessage());
        }
    }
}
