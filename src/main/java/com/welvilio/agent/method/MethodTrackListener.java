/*
 * Receives each traced click or network call from MethodTrackDispatcher, on the dispatching
 * thread.
 */
package com.welvilio.agent.method;

public interface MethodTrackListener {

	void onMethodTrack(MethodTrackData data);
}
