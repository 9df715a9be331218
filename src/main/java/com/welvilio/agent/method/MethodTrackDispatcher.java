/*
 * Keeps one process-wide list of method-track listeners and calls each with every click or
 * network-call event, in registration order, on the caller's thread.
 */
package com.welvilio.agent.method;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each traced method (click, network call) to the registered listeners. */
public final class MethodTrackDispatcher {

	private static final MethodTrackDispatcher INSTANCE = new MethodTrackDispatcher();

	/**
	 * Copy-on-write lets dispatch loop over a snapshot while listeners register or unregister,
	 * even from inside a callback. addIfAbsent stops duplicate calls.
	 */
	private final CopyOnWriteArrayList<MethodTrackListener> listeners = new CopyOnWriteArrayList<MethodTrackListener>();

	private MethodTrackDispatcher() {
	}

	public static MethodTrackDispatcher getInstance() {
		return INSTANCE;
	}

	public void register(MethodTrackListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void unregister(MethodTrackListener listener) {
		listeners.remove(listener);
	}

	public void dispatch(MethodTrackData event) {
		for (MethodTrackListener listener : listeners) {
			listener.onMethodTrack(event);
		}
	}
}
