package com.welvilio.agent.log;

import com.welvilio.agent.logging.AgentLogger;

/** The agent's one log, reached as AgentLog.getInstance() or AgentLog.getLogger(). */
public final class AgentLog extends AgentLogger {

	private static final AgentLog INSTANCE = new AgentLog();

	private AgentLog() {
	}

	public static AgentLog getInstance() {
		return INSTANCE;
	}

	public static AgentLogger getLogger() {
		return INSTANCE;
	}
}
