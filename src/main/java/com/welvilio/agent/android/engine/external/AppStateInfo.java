package com.welvilio.agent.android.engine.external;

import android.app.Application;
import android.content.Context;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.config.TimeUtils;
import com.welvilio.agent.thread.AgentThreadManager;

/**
 * Application start-up hooks, called from attachBaseContext and onCreate, before Welvilio.start:
 * the first fixes the agent's time base and starts its thread. Each call becomes an app start-up
 * event (attachBaseContext, then the application's onCreate) for the agent's activity listeners.
 */
public final class AppStateInfo {

	static final String ATTACH_BASE_CONTEXT = "attachBaseContext";

	private AppStateInfo() {
	}

	public static void attachBaseContextBegin(Application app, Context base) {
		TimeUtils.getInstance().getAgentStartTime();
		AgentThreadManager.getInstance().getThreadHandler();
		ActivityInfo.dispatch(app.getClass().getName(), ATTACH_BASE_CONTEXT, 0);
	}

	public static void attachBaseContextEnd(Application app) {
		ActivityInfo.dispatch(app.getClass().getName(), ATTACH_BASE_CONTEXT, 1);
	}

	public static void onCreateAppBegin(String cls) {
		ActivityInfo.dispatch(cls, ActivityEvent.APP_LIFECYCLE, 0);
	}

	public static void onCreateAppEnd(String cls) {
		ActivityInfo.dispatch(cls, ActivityEvent.APP_LIFECYCLE, 1);
	}
}
