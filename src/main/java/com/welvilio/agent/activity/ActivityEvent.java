/*
 * Event type for lifecycle calls; it adds named method constants and an activity-name lookup to
 * the base method event.
 */
package com.welvilio.agent.activity;

import com.welvilio.agent.event.MethodEvent;

/** A lifecycle call of an activity or of the application, begin (0) or end (1). */
public class ActivityEvent extends MethodEvent {

	public static final String APP_LIFECYCLE = "applicationOnCreate";
	public static final String LAUNCH_START_METHOD = "launchStart";
	public static final String LAUNCH_END_METHOD = "launchEnd";
	public static final String ON_CREATE = "onCreate";
	public static final String ON_RESTART = "onRestart";
	public static final String ON_START = "onStart";
	public static final String ON_RESUME = "onResume";
	public static final String ON_PAUSE = "onPause";

	public ActivityEvent() {
	}

	/**
	 * Passes 0 as the base event's third value, so every event built here carries it.
	 */
	public ActivityEvent(String activityName, String methodName, int eventType) {
		super(activityName, methodName, 0, eventType);
	}

	/**
	 * Prefers the class name and falls back to the object name when the class name is null.
	 */
	public String getActivityName() {
		return getClassName() != null ? getClassName() : getObjectName();
	}
}
