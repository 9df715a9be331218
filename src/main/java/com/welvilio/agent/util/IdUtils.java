package com.welvilio.agent.util;

import java.util.UUID;

public final class IdUtils {

	private IdUtils() {
	}

	/** A new id for one occurrence of the named view: the same name gives a different id each time. */
	public static String generateId(String name) {
		return UUID.nameUUIDFromBytes((name + "@" + System.nanoTime()).getBytes()).toString();
	}
}
