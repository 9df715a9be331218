/*
 * Holds one fragment callback as a traced method event. Its method name is one of the six
 * constants below, and the fragment's hash code, fragment and activity names, and visible-to-user
 * and hidden flags travel with it to the listeners that CustomEventDispatcher calls.
 */
package com.welvilio.agent.custom;

import com.welvilio.agent.event.MethodEvent;

/** A fragment lifecycle or visibility event, begin (0) or end (1). */
public class CustomEvent extends MethodEvent {

	public static final String ON_CREATE = "onCreate";
	public static final String ON_CREATE_VIEW = "onCreateView";
	public static final String ON_RESUME = "onResume";
	public static final String ON_PAUSE = "onPause";
	public static final String SET_USER_VISIBLE_HINT = "setUserVisibleHint";
	public static final String ON_HIDDEN_CHANGED = "onHiddenChanged";

	private int fragmentHashCode;
	private String fragmentName;
	private String activityName;
	private boolean visibleToUser;
	private boolean hidden;

	public int getFragmentHashCode() {
		return fragmentHashCode;
	}

	/**
	 * Returns the same field as getFragmentHashCode.
	 */
	public int getFragmentHash() {
		return fragmentHashCode;
	}

	public String getFragmentName() {
		return fragmentName;
	}

	public String getActivityName() {
		return activityName;
	}

	public boolean isVisibleToUser() {
		return visibleToUser;
	}

	public boolean isHidden() {
		return hidden;
	}
}
