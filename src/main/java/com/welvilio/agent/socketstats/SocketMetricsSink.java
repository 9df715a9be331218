package com.welvilio.agent.socketstats;

import com.welvilio.agent.metrics.MetricsListener;

/** A socket whose measures are attributed to the network request record it is given. */
public interface SocketMetricsSink {

	void setEventListener(MetricsListener listener);
}
