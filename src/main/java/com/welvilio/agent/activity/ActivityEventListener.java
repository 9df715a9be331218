/*
 * Callback for the lifecycle events that ActivityManagerHelper.dispatch hands to each registered
 * listener.
 */
package com.welvilio.agent.activity;

public interface ActivityEventListener {

	void onActivityEvent(ActivityEvent event);
}
