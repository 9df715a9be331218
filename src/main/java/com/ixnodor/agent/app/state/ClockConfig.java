/*
 * Holds the clock sync settings: the server time address, the minimum and current sync intervals
 * in seconds (60 and 600), and whether a sync has finished.
 */
package com.ixnodor.agent.app.state;

import java.util.concurrent.atomic.AtomicInteger;

public class ClockConfig extends BaseConfig {
	public String clockUrl = "http://portal.apm.example/server_clock";
	private AtomicInteger minIntervalSeconds = new AtomicInteger(1 * 60);
	private AtomicInteger intervalSeconds = new AtomicInteger(10 * 60);
	public boolean synced = false;

	/**
	 * For example, a stored 1500 or -5 yields 600, while 0 and 1200 are returned unchanged.
	 */
	public int getIntervalSeconds() {
		// 同步时间超出 0~1200 秒时，使用默认值
		if (intervalSeconds.get() > 1200 || intervalSeconds.get() < 0) {
			return 10 * 60;
		}
		return intervalSeconds.get();
	}
}
