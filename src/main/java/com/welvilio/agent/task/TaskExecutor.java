/*
 * Runs a Task either posted to the agent's HandlerThread or in a shutdown-hook thread. Both paths
 * go through call, which logs any Throwable instead of letting it end that thread.
 */
package com.welvilio.agent.task;

import com.welvilio.agent.log.AgentLog;
import com.welvilio.agent.thread.AgentThreadManager;

/** Runs the agent's tasks on its own thread, or once when the process exits. */
public final class TaskExecutor {

	public interface Task {
		Object call();
	}

	private TaskExecutor() {
	}

	public static void execute(final Task task) {
		AgentThreadManager.getInstance().getThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				call(task);
			}
		});
	}

	public static void executeAtExit(final Task task) {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				call(task);
			}
		}, "Welvilio-Exit"));
	}

	private static void call(Task task) {
		try {
			task.call();
		} catch (Throwable t) {
			// The Throwable is passed last so that AgentLogger.error attaches its stack trace.
			AgentLog.getInstance().error("task %s failed", task, t);
		}
	}
}
