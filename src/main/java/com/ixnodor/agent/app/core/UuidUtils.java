/*
 * Builds random-looking UUID strings from clock readings and the device id, extracts the host part
 * of a URL, and tests a long for thirteen digits.
 */
package com.ixnodor.agent.app.core;

import com.ixnodor.agent.app.mobile.DeviceInfo;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UUID生成类
 */
public class UuidUtils {
	/**
	 * 生成UUID
	 */
	public static String generateUuid() {
		String deviceId = DeviceInfo.getDeviceUuid();
		String uuid = "";
		if (deviceId == null) {
			uuid = new UUID(System.currentTimeMillis(), System.nanoTime())
					.toString();
		} else {
			String s1 = String.valueOf(System.nanoTime())
					+ String.valueOf(System.currentTimeMillis());
			String s2 = deviceId + System.currentTimeMillis();

			uuid = new UUID(s1.hashCode(), s2.hashCode()).toString();
		}

		String newid = String.valueOf(System.currentTimeMillis())
				+ String.valueOf(System.nanoTime());
		// Each half is a sign-extended 32-bit hash; the second half ORs the first with a hash of
		// fresh clock readings.
		uuid = new UUID(uuid.hashCode(), uuid.hashCode() | newid.hashCode())
				.toString();
		return uuid;
	}

	/**
	 * 提取主机信息, 去掉url信息
	 */
	public static String extractHost(String url) {
		String host = "";
		if (url != null) {
			if (!url.toLowerCase().startsWith("http://")
					&& !url.toLowerCase().startsWith("https://")) {
				url = "http://" + url;
			}
			
			// Takes the text after the first :// up to the next slash, keeping any port, so
			// "host:8080/path?q=1" becomes "host:8080". An input such as "host?q=1", which has no
			// slash, is cut at the question mark below.
			Pattern p = Pattern.compile("://[^/]+");
			Matcher m = p.matcher(url);
			if (m.find()) {
				host = m.group().substring(3);
			}
			if (host.trim().indexOf("?") > -1) {
				host = host.substring(0, host.indexOf("?"));
			}
		}

		return host;
	}
	/**
	 * 判断是否为13位时间戳
	 */
	public static boolean isMillisTimestamp(long time) {
		boolean flag = false;
		String timestamp="";
		try {
			timestamp=String.valueOf(time);
			// This counts characters of the decimal form, so 1000000000000 through 9999999999999
			// pass; a minus sign counts as a character too.
			if (timestamp.length() == 13) {
				flag = true;
			}
		} catch (Exception e) {
		}
		return flag;
	}
}
