/*
 * Holds the application context and the agent's "welvilio_agent" preferences and editor, which
 * init sets when the agent starts.
 */
package com.welvilio.agent.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The application context and the agent's preferences; all null until the agent starts. */
public final class AgentContext {

	private static final AgentContext INSTANCE = new AgentContext();

	/**
	 * These fields are volatile so that other threads see the values init writes.
	 */
	public volatile Context context;
	public volatile SharedPreferences preferences;
	public volatile SharedPreferences.Editor editor;

	private AgentContext() {
	}

	public static AgentContext getInstance() {
		return INSTANCE;
	}

	synchronized void init(Context appContext) {
		// A repeated init with the same context keeps the existing preferences and editor; a
		// different context replaces all three.
		if (context != appContext) {
			context = appContext;
			preferences = appContext.getSharedPreferences("welvilio_agent", Context.MODE_PRIVATE);
			editor = preferences.edit();
		}
	}
}
