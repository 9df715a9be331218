/*
 * Receives each fragment event that CustomEventDispatcher hands out, on the dispatching thread.
 */
package com.welvilio.agent.custom;

public interface CustomEventListener {

	void onCustomEvent(CustomEvent event);
}
