/*
 * Mutable record of expiry, reporting and upload flags, plus a data period in milliseconds and a
 * retry counter held in atomics.
 */
package com.ixnodor.agent.app.state;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ExpiryStatus {
	public boolean expired;
	public boolean active;
	public boolean reported;
	// 数据周期，毫秒
	public AtomicLong dataPeriodMillis;
	public boolean sent;
	public boolean uploading;
	public AtomicInteger retryCount;
	public boolean anrEnabled;
	public boolean h5Enabled;

	@Override
	public String toString() {
		// Prints expired as 1 or 0, e.g. "isExpired : 1----- dataPeriod : 5000(毫秒)".
		return "isExpired : " + (expired ? 1 : 0) + "----- dataPeriod : "
				+ dataPeriodMillis.get() + "(毫秒)";
	}

}
