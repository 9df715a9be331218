package com.welvilio.agent.android.business.entity;

import java.util.List;

/** One page (activity or fragment) of the user's trail, with what was done on it. */
public class UserTrackBean {
	public String mActivityName;
	public String mFragmentName;
	public String mMemberId;
	public long mStartTime;
	public long mStayingTime;
	public List<FunctionBean> mFunctions;
}
