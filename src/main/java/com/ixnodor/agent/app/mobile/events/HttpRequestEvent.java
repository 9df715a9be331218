/*
 * Records one HTTP exchange and serializes it as a JSON object string. At serialization it
 * combines the event's own fields with the app key or current context (target_name) and the
 * context's event tag (event_tag). Fields that can hold arbitrary text, such as bodies, headers
 * and the URL, are passed through JsonEscaper.
 */
package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.core.JsonEscaper;

public class HttpRequestEvent extends DelayedEvent {
	public int sent;
	public int received;
	public String url;
	/**
	 * Written quoted as "domain":"N" unless overwritten.
	 */
	public String domain = "N";
	public int responseTime;
	public long executeTime;
	public long firstPacketTime;
	public int isError = 0;
	/**
	 * errorType and errorCode are strings, so their default output is "error_type":"0" rather than
	 * a bare number.
	 */
	public String errorType = "0";
	public String errorCode = "0";
	public String httpBody = "";
	/**
	 * No default value. Left unset it serializes as the text "null" inside quotes, and the same
	 * goes for url and ixnodorRequestInfo.
	 */
	public String httpMethod;
	public int requestTrace = 0;
	public String requestId = "";
	public float dnsDuration = 0;
	public float tcpDuration = 0;
	public float sslDuration = 0;
	public String sessionId = "";
	public String responseHeaders = "";
	public String exceptionBody = "";
	public String responseBody = "";
	public String ixnodorRequestInfo;
	public long memFree = 0;
	public long memUsed = 0;
	/** Set for page loads reported by a web view; not serialized. */
	public String traceId;
	/**
	 * remark and fromWebView, like traceId, are not part of the serialized output.
	 */
	public String remark;
	public boolean fromWebView;
	public HttpRequestEvent() {
	}

    /**
     * Key order is fixed: url first and ixnodor_request_info last. sent and received map to the
     * keys send and receive.
     */
    @Override
    public String toString()
    {
    	// A non-empty UploadManager.appKey is written as target_name as is. Only an empty key
    	// falls back to the current context's targetName, or to "StartupPage" with no context. For
    	// example, appKey "" with no context gives "target_name":"StartupPage".
    	String appkey = UploadManager.appKey;
    	if (appkey.equals("")){
    		if(AgentContext.currentContext==null){
    			appkey = "StartupPage";
    		}else{
    			appkey=AgentContext.currentContext.targetName;
    		}
    	}
    	// The event tag does not depend on appKey: it is "Startup" without a context and the
    	// context's eventTag otherwise.
    	String eventTag = "Startup";
    	if(AgentContext.currentContext != null){
    		eventTag =AgentContext.currentContext.eventTag;
    	}
        // url, http_body, resh, excs and resb pass through JsonEscaper. Every other string is
        // inserted raw.
        // ses_id uses the stored sessionId, not the current one. Floats print through Java's
        // default formatting, so 0 becomes 0.0.
        return ("{" +
                     this.quote + "url" + this.quote + ":" + this.quote + JsonEscaper.escape(this.url) + this.quote + "," +
                     this.quote + "target_name" + this.quote + ":" + this.quote + appkey + this.quote + ","+
	    		     this.quote + "event_tag"+ this.quote + ":" + this.quote + eventTag + this.quote + ","+
	                 this.quote + "send" + this.quote + ":" + this.sent + "," +
                     this.quote + "ses_id" + this.quote + ":" + this.quote + this.sessionId + this.quote + "," +
                     this.quote + "receive" + this.quote + ":" + this.received + "," +
                     this.quote + "response_time" + this.quote + ":" + this.responseTime + "," +
                     this.quote + "execute_time" + this.quote + ":" + this.executeTime + "," +
                     this.quote + "first_packet_time" + this.quote + ":" + this.firstPacketTime + "," +
                     this.quote + "is_error" + this.quote + ":" + this.isError + "," +
                     this.quote + "http_body" + this.quote + ":" + this.quote + JsonEscaper.escape(this.httpBody) + this.quote + "," +
                     this.quote + "error_type" + this.quote + ":" + this.quote + this.errorType + this.quote + "," +
                     this.quote + "error_code" + this.quote + ":" + this.quote + this.errorCode + this.quote + "," +
                     this.quote + "domain" + this.quote + ":" + this.quote + this.domain + this.quote + "," +
                     this.quote + "request_trace" + this.quote + ":" + this.requestTrace + "," +
                     this.quote + "request_id" + this.quote + ":" + this.quote + this.requestId + this.quote + "," +
                     this.quote + "http_method" + this.quote + ":" + this.quote + this.httpMethod + this.quote + "," +
                     this.quote + "dns_dur" + this.quote + ":" + this.dnsDuration + "," +
                     this.quote + "tcp_dur" + this.quote + ":" + this.tcpDuration + "," +
                     this.quote + "ssl_dur" + this.quote + ":" + this.sslDuration + "," +
                     this.quote + "m_f" + this.quote + ":" + this.memFree + "," +
                     this.quote + "m_u" + this.quote + ":" + this.memUsed + "," +
                     this.quote + "resh" + this.quote + ":" + this.quote + JsonEscaper.escape(this.responseHeaders) + this.quote +"," +
                     this.quote + "excs" + this.quote + ":" + this.quote + JsonEscaper.escape(this.exceptionBody) + this.quote +"," +
                     this.quote + "resb" + this.quote + ":" + this.quote + JsonEscaper.escape(this.responseBody) + this.quote +"," +
                     this.quote + "ixnodor_request_info" + this.quote + ":" + this.quote + this.ixnodorRequestInfo + this.quote +
               "}" );
    }
}
