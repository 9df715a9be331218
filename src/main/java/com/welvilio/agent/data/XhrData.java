package com.welvilio.agent.data;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** One XHR record from a page's JS probe (its JSON as sent, or the text when it is not JSON). */
public class XhrData {

	public final Object data;
	public final long time = System.currentTimeMillis();

	public XhrData(String json) {
		this.data = parse(json);
	}

	/** A JSON object or array as itself; anything else as the text. */
	public static Object parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			Object value = new JSONTokener(json).nextValue();
			return value instanceof JSONObject || value instanceof org.json.JSONArray ? value : json;
		} catch (JSONException e) {
			return json;
		}
	}
}
