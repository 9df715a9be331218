package com.welvilio.agent.config;

import android.os.Build;

import com.welvilio.agent.member.MemberManager;
import com.welvilio.agent.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends what the agent's parts produced to the config's upload URL: one JSON object holding the
 * app, the identity, and one entry per registered source (each source's beans, field by field).
 */
public final class Uploader {

	/** A part of the agent that has something to upload; collect() hands it over (or null). */
	public interface Source {
		Object collect();
	}

	private final AgentCore core;
	private final Map<String, Source> sources = new LinkedHashMap<String, Source>();

	Uploader(AgentCore core) {
		this.core = core;
	}

	public synchronized void addSource(String name, Source source) {
		sources.put(name, source);
	}

	/**
	 * Collects one payload and posts it, trying up to attempts times. Returns the last HTTP
	 * status, or -1 when there is no upload URL or nothing could be sent.
	 */
	public synchronized int upload(int attempts) {
		String url = ConfigPrefs.getString(ConfigPrefs.uploadUrlKey);
		if (StringUtils.isEmpty(url)) {
			return -1;
		}
		String body;
		try {
			body = buildPayload().toString();
		} catch (JSONException e) {
			core.logger.error("upload payload failed", e);
			return -1;
		}
		int status = -1;
		for (int i = 0; i < attempts && (status < 200 || status > 299); i++) {
			status = post(url, body);
		}
		core.logger.info("upload to %s: %s", url, status);
		return status;
	}

	JSONObject buildPayload() throws JSONException {
		JSONObject payload = new JSONObject();
		payload.put("token", core.getToken());
		payload.put("appVersion", core.getAppVersion());
		payload.put("model", Build.MODEL);
		payload.put("osVersion", Build.VERSION.SDK_INT);
		payload.put("time", System.currentTimeMillis());
		payload.put("memberId", MemberManager.getMemberId());
		String userInfo = MemberManager.getUserInfo();
		if (userInfo != null) {
			try {
				payload.put("userInfo", new JSONObject(userInfo));
			} catch (JSONException e) {
				payload.put("userInfo", userInfo);
			}
		}
		for (Map.Entry<String, Source> source : sources.entrySet()) {
			payload.put(source.getKey(), toJson(source.getValue().collect()));
		}
		return payload;
	}

	/** Maps, collections and arrays as themselves; any other object as its fields (beans, events). */
	static Object toJson(Object value) throws JSONException {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof JSONObject || value instanceof JSONArray) {
			return value;
		}
		if (value instanceof Enum || value instanceof Character) {
			return value.toString();
		}
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				object.put(String.valueOf(e.getKey()), toJson(e.getValue()));
			}
			return object;
		}
		JSONArray array = new JSONArray();
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				array.put(toJson(item));
			}
			return array;
		}
		if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				array.put(toJson(Array.get(value, i)));
			}
			return array;
		}
		JSONObject object = new JSONObject();
		for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic() || object.has(field.getName())) {
					continue;
				}
				field.setAccessible(true);
				try {
					object.put(field.getName(), toJson(field.get(value)));
				} catch (IllegalAccessException e) {
					// setAccessible made every field readable
				}
			}
		}
		return object;
	}

	private int post(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			return status;
		} catch (Exception e) {
			core.logger.error("upload to %s failed: %s", url, e);
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
