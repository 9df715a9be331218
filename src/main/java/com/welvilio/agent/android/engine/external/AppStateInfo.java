package com.welvilio.agent.android.engine.external;

import android.app.Application;
import android.content.Context;

/** Application start-up hooks, called from attachBaseContext and onCreate. */
public final class AppStateInfo {

	private AppStateInfo() {
	}

	public static void attachBaseContextBegin(Application app, Context base) {
	}

	public static void attachBaseContextEnd(Application app) {
	}

	public static void onCreateAppBegin(String cls) {
	}

	public static void onCreateAppEnd(String cls) {
	}
}
