/*
 * Keeps one process-wide list of fragment-event listeners and calls each, in registration order,
 * on the dispatching thread.
 */
package com.welvilio.agent.custom;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each custom (fragment) event to the registered listeners. */
public final class CustomEventDispatcher {

	private static final CustomEventDispatcher INSTANCE = new CustomEventDispatcher();

	/**
	 * Copy-on-write lets dispatch loop over a snapshot while any thread registers or unregisters.
	 * addIfAbsent keeps a listener from being called twice.
	 */
	private final CopyOnWriteArrayList<CustomEventListener> listeners = new CopyOnWriteArrayList<CustomEventListener>();

	private CustomEventDispatcher() {
	}

	public static CustomEventDispatcher getInstance() {
		return INSTANCE;
	}

	public void register(CustomEventListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void unregister(CustomEventListener listener) {
		listeners.remove(listener);
	}

	public void dispatch(CustomEvent event) {
		for (CustomEventListener listener : listeners) {
			listener.onCustomEvent(event);
		}
	}
}
