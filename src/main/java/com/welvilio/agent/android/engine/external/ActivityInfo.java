package com.welvilio.agent.android.engine.external;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.activity.ActivityManagerHelper;
import com.welvilio.agent.startup.AppStartUpHub;

/**
 * Activity lifecycle hooks: each begin/end pair brackets the activity's super.onX() call and
 * becomes an ActivityEvent (phase 0 begin, 1 end) handed to the agent's activity listeners.
 */
public final class ActivityInfo {

	private ActivityInfo() {
	}

	public static void startTraceActivity(String cls) {
		dispatch(cls, ActivityEvent.ON_CREATE, 0);
	}

	public static void endTraceActivity(String cls) {
		dispatch(cls, ActivityEvent.ON_CREATE, 1);
	}

	public static void onStartTrace(String cls) {
		dispatch(cls, ActivityEvent.ON_START, 0);
	}

	public static void endStartTrace(String cls) {
		dispatch(cls, ActivityEvent.ON_START, 1);
	}

	public static void resumeActivity(String cls) {
		dispatch(cls, ActivityEvent.ON_RESUME, 0);
	}

	public static void endResumeTrace(String cls) {
		dispatch(cls, ActivityEvent.ON_RESUME, 1);
	}

	public static void pauseActivity(String cls) {
		dispatch(cls, ActivityEvent.ON_PAUSE, 0);
	}

	public static void endPauseActivity(String cls) {
		dispatch(cls, ActivityEvent.ON_PAUSE, 1);
	}

	public static void onReStartTrace(String cls) {
		dispatch(cls, ActivityEvent.ON_RESTART, 0);
	}

	public static void endReStartTrace(String cls) {
		dispatch(cls, ActivityEvent.ON_RESTART, 1);
	}

	/** The agent's events have no finish phase: a page's trail and view load close on its pause. */
	public static void finishActivity(String cls) {
	}

	/** An activity's onStop: the start-up timing counts the started activities to tell foreground from background. */
	public static void stopActivity() {
		try {
			AppStartUpHub.getInstance().onActivityStopped();
		} catch (Throwable t) {
			// a hook never breaks the activity it is called from
		}
	}

	static void dispatch(String cls, String method, int phase) {
		try {
			ActivityManagerHelper.getInstance().dispatch(new ActivityEvent(cls, method, phase));
		} catch (Throwable t) {
			// a hook never breaks the activity it is called from
		}
	}
}
