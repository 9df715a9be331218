package com.welvilio.agent.android.business.entity;

/** What the web views' JS probe reports. */
public class ReceivedData {

	/** One H5 page's navigation timing: navigationStart (ns) and loadEventEnd (lee), uptime ms. */
	public static class PDBean {
		private final long ns;
		private final long lee;
		private final String url;

		public PDBean(long ns, long lee, String url) {
			this.ns = ns;
			this.lee = lee;
			this.url = url;
		}

		public long getNs() {
			return ns;
		}

		public long getLee() {
			return lee;
		}

		public String getUrl() {
			return url;
		}
	}
}
