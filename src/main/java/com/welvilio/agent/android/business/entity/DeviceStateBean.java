package com.welvilio.agent.android.business.entity;

/** The app process's memory and thread count at the moment of a snapshot. */
public class DeviceStateBean {
	public long mTotalMemoryKb;
	public long mFreeMemoryKb;
	public long mMaxMemoryKb;
	public int mThreadCount;
}
