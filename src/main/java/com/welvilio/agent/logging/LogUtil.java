package com.welvilio.agent.logging;

import com.welvilio.agent.log.AgentLog;

/** Static shortcuts to the agent's log. */
public final class LogUtil {

	private LogUtil() {
	}

	public static void error(String message) {
		AgentLog.getInstance().error(message);
	}
}
