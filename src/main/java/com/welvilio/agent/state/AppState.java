/*
 * The app's two visibility states, passed to AppStartUpService on each change.
 */
package com.welvilio.agent.state;

public enum AppState {
	FOREGROUND,
	BACKGROUND
}
