package com.welvilio.agent.android.engine.external;

import java.net.URLConnection;

/** Pass-through hook for URL connections: returns the connection itself, so casts keep working. */
public final class HttpInstrumentation {

	private HttpInstrumentation() {
	}

	public static URLConnection openConnection(URLConnection connection) {
		return connection;
	}
}
