package com.welvilio.agent.metrics;

/** One network request's record as measured: what was asked, the answer and when it ended. */
public interface MetricsListener {

	String getLoadUrl();

	String getUrl();

	String getUuid();

	int getStatusCode();

	long getBytesSent();

	long getEndTimeMs();
}
