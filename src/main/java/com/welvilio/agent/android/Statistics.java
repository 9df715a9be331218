/*
 * Records identity and custom events for the upload. The member id and user info go straight to
 * MemberManager, while events, page starts and page ends wait in one shared list until drainEvents
 * hands them over and empties it.
 */
package com.welvilio.agent.android;

import com.welvilio.agent.member.MemberManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Identity and custom statistics; all of it goes into the agent's next upload. */
public final class Statistics {

	/**
	 * Shared by all caller threads; add and drainEvents both lock on it, so no event is lost or
	 * drained twice.
	 */
	private static final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

	private Statistics() {
	}

	public static void setMemberId(String memberId) {
		MemberManager.setMemberId(memberId);
	}

	public static void setUserInfo(Map<String, Object> userInfo) {
		// The map is sent as its JSON text, such as {"vip":true}; a null map is passed on as null.
		MemberManager.setUserInfo(userInfo == null ? null : new JSONObject(userInfo).toString());
	}

	public static void onEvent(String eventId, String eventName) {
		add("event", eventId, eventName);
	}

	public static void onPageStart(String pageId, String pageName) {
		add("pageStart", pageId, pageName);
	}

	public static void onPageEnd(String pageId, String pageName) {
		add("pageEnd", pageId, pageName);
	}

	private static void add(String type, String id, String name) {
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("type", type);
		event.put("id", id);
		event.put("name", name);
		// Wall-clock epoch ms at the moment of the call.
		event.put("time", System.currentTimeMillis());
		synchronized (events) {
			events.add(event);
		}
	}

	/** The custom events recorded since the last call; the uploader takes them. */
	public static List<Map<String, Object>> drainEvents() {
		synchronized (events) {
			// The copy is made before the clear, so the returned list belongs to the caller and
			// later adds cannot change it.
			List<Map<String, Object>> drained = new ArrayList<Map<String, Object>>(events);
			events.clear();
			return drained;
		}
	}
}
