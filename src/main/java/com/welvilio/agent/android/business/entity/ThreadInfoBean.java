/*
 * One thread in a snapshot: its µs start and end, id, name and type.
 */
package com.welvilio.agent.android.business.entity;

public class ThreadInfoBean {
	public long mStartTimeUs;
	public long mEndTimeUs;
	public long mId;
	public String mName;
	public int mType;
}
