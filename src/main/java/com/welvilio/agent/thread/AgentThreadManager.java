package com.welvilio.agent.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/** The agent's own HandlerThread, started at first use (again if it has ended), and a handler on the main thread. */
public final class AgentThreadManager {

	private static final AgentThreadManager INSTANCE = new AgentThreadManager();

	private Handler threadHandler;
	private Handler mainHandler;

	private AgentThreadManager() {
	}

	public static AgentThreadManager getInstance() {
		return INSTANCE;
	}

	public synchronized Handler getThreadHandler() {
		if (threadHandler == null || !threadHandler.getLooper().getThread().isAlive()) {
			HandlerThread thread = new HandlerThread("Welvilio-Agent");
			thread.start();
			threadHandler = new Handler(thread.getLooper());
		}
		return threadHandler;
	}

	public synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
