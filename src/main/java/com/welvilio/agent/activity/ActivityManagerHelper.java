/*
 * Process-wide hub: dispatch records the activity named by each onResume event, then calls every
 * registered listener in turn on the caller's thread.
 */
package com.welvilio.agent.activity;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each activity event to the registered listeners and keeps the current activity. */
public final class ActivityManagerHelper {

	private static final ActivityManagerHelper INSTANCE = new ActivityManagerHelper();

	/**
	 * Copy-on-write, so dispatch can iterate while other threads register or unregister;
	 * addIfAbsent keeps one entry per listener.
	 */
	private final CopyOnWriteArrayList<ActivityEventListener> listeners = new CopyOnWriteArrayList<ActivityEventListener>();
	private volatile String currentActivity;

	private ActivityManagerHelper() {
	}

	public static ActivityManagerHelper getInstance() {
		return INSTANCE;
	}

	public void register(ActivityEventListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void unregister(ActivityEventListener listener) {
		listeners.remove(listener);
	}

	public String getCurrentActivity() {
		return currentActivity;
	}

	public void dispatch(ActivityEvent event) {
		// Both begin and end onResume events update it, and before the listeners run, so they
		// already see the new value.
		if (ActivityEvent.ON_RESUME.equals(event.getMethodName())) {
			currentActivity = event.getActivityName();
		}
		for (ActivityEventListener listener : listeners) {
			listener.onActivityEvent(event);
		}
	}
}
