package com.welvilio.agent.android.engine.external;

/** Activity lifecycle hooks: each begin/end pair brackets the activity's super.onX() call. */
public final class ActivityInfo {

	private ActivityInfo() {
	}

	public static void startTraceActivity(String cls) {
	}

	public static void endTraceActivity(String cls) {
	}

	public static void onStartTrace(String cls) {
	}

	public static void endStartTrace(String cls) {
	}

	public static void resumeActivity(String cls) {
	}

	public static void endResumeTrace(String cls) {
	}

	public static void pauseActivity(String cls) {
	}

	public static void endPauseActivity(String cls) {
	}

	public static void onReStartTrace(String cls) {
	}

	public static void endReStartTrace(String cls) {
	}

	public static void finishActivity(String cls) {
	}

	public static void stopActivity() {
	}
}
