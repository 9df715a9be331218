package com.welvilio.agent.network;

import com.welvilio.agent.event.MethodEvent;

/** The response side of a network call, matched to its start by url (or load url) and uuid. */
public class NetworkRequest extends MethodEvent {

	public String loadUrl;
	public String url;
	public String uuid;
	public int statusCode;
	public long bytesSent;
	public long endTimeMs;
}
