package com.welvilio.agent.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvilio.agent.android.business.entity.DeviceStateBean;
import com.welvilio.agent.config.AgentContext;

/** The device's state at a moment: memory, and the network the app is on. */
public final class DeviceStateManager {

	private static final DeviceStateManager INSTANCE = new DeviceStateManager();

	private DeviceStateManager() {
	}

	public static DeviceStateManager getInstance() {
		return INSTANCE;
	}

	/** "WIFI", "MOBILE" (or another type name), or "NONE" when offline or unknown. */
	@SuppressWarnings("deprecation")
	public String getNetworkStandard() {
		Context context = AgentContext.getInstance().context;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return info.getTypeName().toUpperCase();
			}
		} catch (Exception e) {
			// no context yet or no permission: unknown
		}
		return "NONE";
	}

	public DeviceStateBean getDeviceState() {
		Runtime runtime = Runtime.getRuntime();
		DeviceStateBean bean = new DeviceStateBean();
		bean.mTotalMemoryKb = runtime.totalMemory() / 1024;
		bean.mFreeMemoryKb = runtime.freeMemory() / 1024;
		bean.mMaxMemoryKb = runtime.maxMemory() / 1024;
		bean.mThreadCount = Thread.activeCount();
		return bean;
	}
}
