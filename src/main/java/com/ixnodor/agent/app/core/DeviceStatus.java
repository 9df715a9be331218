/*
 * Answers two device-state questions: whether the sampled CPU usage in CpuMemMonitor.cpuUsage is
 * at or below 50 percent, and whether the active network is Wi-Fi. Both methods log their verdict
 * through Logger2.
 */
package com.ixnodor.agent.app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnodor.agent.app.log.Logger2;
import com.ixnodor.agent.app.mobile.CpuMemMonitor;

/**
 * 利用CPU判断是否闲时
 */
public class DeviceStatus {
	/**
	 * 当前应用是否空闲
	 */
	public static boolean isIdle() {
		// Starts true, so an exception while reading the sample reports the app as idle.
		boolean is_idle = true;
		try {
			Logger2.error("[IXNODOR]", "CPU Percent : " + CpuMemMonitor.cpuUsage.get() + "%");
			if (CpuMemMonitor.cpuUsage.get() <= 50) {	// 不超过50认为空闲
				Logger2.info("[IXNODOR]","Current application is idle.");//当前应用是空闲的。
				return true;
			} else {
				Logger2.info("[IXNODOR]","Current application is not idle.");
				is_idle = false;
			}
		} catch (Exception e) {
		}
		return is_idle;
	}
	
	public static boolean isWifiConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	    		Logger2.info("[IXNODOR]","The current network state is WIFI.");
			    return true;
			}else {
	    		Logger2.info("[IXNODOR]","The current network state is not WIFI.");
				return false;
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		// Reached only when an exception is caught, such as from a null context, so a failed check
		// reports Wi-Fi as connected.
		return true;
	}
}
