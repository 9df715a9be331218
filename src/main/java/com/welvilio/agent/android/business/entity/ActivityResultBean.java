package com.welvilio.agent.android.business.entity;

import java.util.List;

/** One view load: a native activity or an H5 page, its fragments, and a snapshot when slow. */
public class ActivityResultBean {

	public static final int TYPE_NATIVE = 1;
	public static final int TYPE_PAGE = 2;

	public long mCreateTimeUs;
	public long mStartTimeUs;
	public long mLaunchTimeUs;
	public long mEndTimeUs;
	public String mActivityName;
	public String mActivityId;
	public int mType;
	public boolean mIsQuit;
	public List<FragmentResultBean> mFragmentResults;
	public SnapshotBean mSnapshotBean;

	/** No activity has been recorded into this bean since it was made or cleared. */
	public boolean isEmpty() {
		return mActivityName == null && mCreateTimeUs == 0;
	}

	public void clear() {
		mCreateTimeUs = 0;
		mStartTimeUs = 0;
		mLaunchTimeUs = 0;
		mEndTimeUs = 0;
		mActivityName = null;
		mActivityId = null;
		mType = 0;
		mIsQuit = false;
		mFragmentResults = null;
		mSnapshotBean = null;
	}

	public static class FragmentResultBean {
		public int hashCode;
		public long mStartTimeUs;
		public long mLoadTimeUs;
		public long mEndTimeUs;
		public long mCreateTimeUs;
		public String mFragmentName;
		public boolean mVisible;
		public boolean mHasUserVisibleHint;
	}
}
