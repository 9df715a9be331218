/*
 * Holds the user's identity fields, app key, and the hosts and paths of the data and portal
 * endpoints.
 */
package com.ixnodor.agent.app.state;

public class UserConfig extends BaseConfig {
	public String userId;
	public String email = null;
	public String phone = null;
	public String nickname = null;
	public String userToken = null;
	public String appKey;
	private String defaultAppKey;

	public String dataHost = "https://data.apm.example";
	public String dataPath = "/mobile_rum/agentApi";

	public String portalHost = "https://portal.apm.example";
	public String modifyUserPath = "/sdk/tsb/modify_user_info";

	// 未设置 appKey 时返回默认值
	public String getAppKey() {
		// Null and "" are both treated as unset, so appKey "abc" returns "abc" while "" returns
		// defaultAppKey.
		if (appKey == null || appKey.equals("")) {
			return defaultAppKey;
		}
		return appKey;
	}
}
