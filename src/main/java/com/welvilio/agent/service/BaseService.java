/*
 * Gives each agent service the shared AgentCore and a volatile state. The default start and stop
 * only record and log STARTED or STOPPED, and isStarted reads only that state.
 */
package com.welvilio.agent.service;

import com.welvilio.agent.config.AgentCore;
import com.welvilio.agent.log.AgentLog;

/** A part of the agent that the config's switches start and stop. */
public abstract class BaseService {

	public enum State {
		STARTING, STARTED, START_FAILED, STOPPING, STOPPED
	}

	protected final AgentCore agentCore;
	private volatile State state = State.STOPPED;

	public BaseService(AgentCore agentCore) {
		this.agentCore = agentCore;
	}

	protected void logState(String name, State state) {
		this.state = state;
		AgentLog.getInstance().info("%s service %s", name, state);
	}

	public abstract void init();

	/**
	 * An override must call this, or logState, for isStarted to turn true.
	 */
	public boolean start() {
		logState(getClass().getSimpleName(), State.STARTED);
		return true;
	}

	public boolean stop() {
		logState(getClass().getSimpleName(), State.STOPPED);
		return true;
	}

	public boolean isStarted() {
		return state == State.STARTED;
	}
}
