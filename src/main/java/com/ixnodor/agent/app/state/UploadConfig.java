/*
 * Upload settings: off by default, with an empty label and a 2000 ms timeout.
 */
package com.ixnodor.agent.app.state;

public class UploadConfig {
	public boolean enabled = false;
	public String label = "";
	public int timeoutMillis = 2000;
}
