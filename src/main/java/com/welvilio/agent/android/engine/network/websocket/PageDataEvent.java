package com.welvilio.agent.android.engine.network.websocket;

import android.os.SystemClock;

import com.welvilio.agent.android.business.entity.ReceivedData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page's timing from the JS probe, as received: a JSON object with the page's {@code url} and
 * its navigation timing {@code ns} (navigationStart) and {@code lee} (loadEventEnd), epoch ms.
 */
public class PageDataEvent {

	private final String json;
	private final String webViewName;
	private final long receivedAt = System.currentTimeMillis();
	private final long receivedUptime = SystemClock.uptimeMillis();

	public PageDataEvent(String json, String webViewName) {
		this.json = json;
		this.webViewName = webViewName;
	}

	public String getWebViewName() {
		return webViewName;
	}

	/** The page's timing on the agent's uptime clock, or null when the data is not a page's timing. */
	public ReceivedData.PDBean toPDBean() {
		try {
			JSONObject page = new JSONObject(json);
			long offset = receivedAt - receivedUptime;
			return new ReceivedData.PDBean(page.getLong("ns") - offset, page.getLong("lee") - offset, page.getString("url"));
		} catch (JSONException e) {
			return null;
		}
	}
}
