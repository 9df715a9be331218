package com.welvilio.agent.member;

/** The user's identity: member id and user info (a JSON object), sent with the next upload. */
public final class MemberManager {

	private static volatile String memberId;
	private static volatile String userInfo;

	private MemberManager() {
	}

	public static String getMemberId() {
		return memberId;
	}

	public static void setMemberId(String id) {
		memberId = id;
	}

	public static String getUserInfo() {
		return userInfo;
	}

	public static void setUserInfo(String json) {
		userInfo = json;
	}
}
