package com.welvilio.agent.config;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The agent's clock and switches. Times are relative to the agent's start reference, fixed at the
 * first hook (attachBaseContext) or else at the first use.
 */
public final class TimeUtils {

	private static final TimeUtils INSTANCE = new TimeUtils();

	public final AtomicBoolean debugLogEnabled = new AtomicBoolean(false);
	private long agentStartTime = -1;
	private volatile boolean reportSwitch;
	private volatile boolean userInfoEnabled = true;

	private TimeUtils() {
	}

	public static TimeUtils getInstance() {
		return INSTANCE;
	}

	/** The uptime (ms) the agent's times count from; fixed by the first call. */
	public synchronized long getAgentStartTime() {
		if (agentStartTime < 0) {
			agentStartTime = SystemClock.uptimeMillis();
		}
		return agentStartTime;
	}

	/** A new process starts (attachBaseContext): its times count from now. */
	public synchronized void fixAgentStartTime() {
		agentStartTime = SystemClock.uptimeMillis();
	}

	/** Uptime ms to µs since the agent's start reference. */
	public static long toUs(long uptimeMs) {
		return (uptimeMs - INSTANCE.getAgentStartTime()) * 1000;
	}

	/** Uptime ms to uptime µs; only differences of these are used. */
	public static long uptimeMicro(long uptimeMs) {
		return uptimeMs * 1000;
	}

	/** An event time (uptime ms) in the trail's time base: µs since the agent's start reference. */
	public static long convertTime(long uptimeMs) {
		return toUs(uptimeMs);
	}

	/** On once a config with an upload URL has been loaded: there is somewhere to report to. */
	public boolean isReportSwitchOn() {
		return reportSwitch;
	}

	public boolean isUserInfoEnabled() {
		return userInfoEnabled;
	}

	void setSwitches(boolean report, boolean userInfo) {
		reportSwitch = report;
		userInfoEnabled = userInfo;
	}
}
