/*
 * Builder that collects the token, config URL and app version, then hands them to AgentCore on
 * start; any value not set is passed on as null.
 */
package com.welvilio.agent.android;

import android.content.Context;

import com.welvilio.agent.config.AgentCore;

/**
 * Starts the Welvilio agent:
 * {@code Welvilio.withApplicationToken(token).withConfigUrl(url).defineAppVersion(v).start(ctx)}.
 */
public final class Welvilio {

	private final String token;
	private String configUrl;
	private String appVersion;

	private Welvilio(String token) {
		this.token = token;
	}

	public static Welvilio withApplicationToken(String token) {
		return new Welvilio(token);
	}

	public Welvilio withConfigUrl(String configUrl) {
		this.configUrl = configUrl;
		return this;
	}

	public Welvilio defineAppVersion(String appVersion) {
		this.appVersion = appVersion;
		return this;
	}

	public void start(Context context) {
		// Passing the application context means repeated starts from different activities reach
		// AgentCore with the same context, which it ignores.
		Context app = context.getApplicationContext();
		AgentCore.getInstance().start(app != null ? app : context, token, configUrl, appVersion);
	}
}
