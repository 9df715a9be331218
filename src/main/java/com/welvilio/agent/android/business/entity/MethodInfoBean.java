/*
 * One timed method call in a snapshot, with µs times, its thread, and request URL and ids.
 */
package com.welvilio.agent.android.business.entity;

public class MethodInfoBean {
	public long mStartTimeUs;
	public long mEndTimeUs;
	public long mThreadId;
	public String mName;
	public String mRequestUrl;
	public String mRequestGuid;
	public String mResponseGuid;
	public int mMethodType;
}
