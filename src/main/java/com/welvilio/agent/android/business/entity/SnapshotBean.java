package com.welvilio.agent.android.business.entity;

import java.util.List;

/** What the app was doing during a slow launch or view load. */
public class SnapshotBean {
	public List<MethodInfoBean> mMethodInfo;
	public List<NetworkInfoBean> mNetworkInfo;
	public List<ThreadInfoBean> mThreadInfo;
	public DeviceStateBean mDeviceStateInfo;
	public String mNetworkStandard;
}
