/*
 * Turns a user's identity and a map of extra attributes into a JSON-style string: app_key and
 * uid_raw first, then a nested user_info object.
 */
package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.core.JsonEscaper;

import java.util.Iterator;
import java.util.Map;

/**
 * Event carrying the user identity and additional user attributes.
 */
public class UserInfoEvent extends DelayedEvent {
	public String cwsaUserId;
	public String appKey;
	public String uidRaw;
	public boolean posted;

	public Map<String, String> extras;

	private String buildUserInfo() {
		String userInfoJson = quote + "user_info" + quote + ":" + "{";
		// cwsaUserId
		userInfoJson += quote + "cwsa_user_id" + quote + ":" + quote + JsonEscaper.escape(cwsaUserId) + quote;

		// non-fixed fields
		if (extras != null) {
			// Each entry gets a leading comma, which works because cwsa_user_id is always written
			// first; entries come out in the map's own iteration order.
			Iterator<String> iter = extras.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				userInfoJson += "," + quote + JsonEscaper.escape(key) + quote + ":" + quote + JsonEscaper.escape(extras.get(key)) + quote;
			}
		}
		userInfoJson += "}";
		return userInfoJson;
	}

	@Override
	public String toString() {
		// buildUserInfo returns its key and braces, so it goes in as the last member with no
		// trailing comma.
		return "{" + quote + "app_key" + quote + ":" + quote + appKey + quote + ","
				+ quote + "uid_raw" + quote + ":" + quote + uidRaw + quote + ","
				+ buildUserInfo()
				+ "}";
	}
}
