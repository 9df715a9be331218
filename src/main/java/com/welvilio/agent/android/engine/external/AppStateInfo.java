package com.welvilio.agent.android.engine.external;

import android.app.Application;
import android.content.Context;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.config.TimeUtils;
import com.welvilio.agent.startup.AppStartUpHub;
import com.welvilio.agent.thread.AgentThreadManager;

/**
 * Application start-up hooks, called from attachBaseContext and onCreate, before Welvilio.start:
 * the first (a new process) fixes the agent's time base, starts its thread and begins timing a cold
 * start. Each call goes to the start-up timing and becomes an app start-up event (attachBaseContext,
 * then the application's onCreate) for the agent's activity listeners.
 */
public final class AppStateInfo {

	static final String ATTACH_BASE_CONTEXT = "attachBaseContext";

	private AppStateInfo() {
	}

	public static void attachBaseContextBegin(Application app, Context base) {
		TimeUtils.getInstance().fixAgentStartTime();
		AgentThreadManager.getInstance().getThreadHandler();
		AppStartUpHub.getInstance().onColdStart(app);
		ActivityInfo.dispatch(app.getClass().getName(), ATTACH_BASE_CONTEXT, 0);
	}

	public static void attachBaseContextEnd(Application app) {
		AppStartUpHub.getInstance().onAttachBaseContext();
		ActivityInfo.dispatch(app.getClass().getName(), ATTACH_BASE_CONTEXT, 1);
	}

	public static void onCreateAppBegin(String cls) {
		AppStartUpHub.getInstance().onLaunchStart(cls);
		ActivityInfo.dispatch(cls, ActivityEvent.APP_LIFECYCLE, 0);
	}

	public static void onCreateAppEnd(String cls) {
		AppStartUpHub.getInstance().onAppCreate(cls);
		ActivityInfo.dispatch(cls, ActivityEvent.APP_LIFECYCLE, 1);
	}
}
