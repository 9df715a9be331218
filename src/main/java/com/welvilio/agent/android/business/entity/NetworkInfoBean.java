/*
 * One network request in a snapshot: its µs times, URLs and id.
 */
package com.welvilio.agent.android.business.entity;

public class NetworkInfoBean {
	public long startTimeUs;
	public long endTimeUs;
	public String loadUrl;
	public String url;
	public String uuid;
	public boolean isResponse;
}
