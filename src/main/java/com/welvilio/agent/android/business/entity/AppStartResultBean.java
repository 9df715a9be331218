package com.welvilio.agent.android.business.entity;

/** One launch: start and load time (µs), cold or warm, and a snapshot when it was slow. */
public class AppStartResultBean {
	public long mStartTimeUs;
	public long mLoadTimeUs;
	public boolean isColdStart;
	public boolean isWarnStart;
	public SnapshotBean mSnapshotBean;
}
