package com.welvilio.agent.socketstats;

import com.welvilio.agent.metrics.MetricsListener;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One socket's measures: the host and time (ms) of its TLS handshake and the bytes its streams
 * carried, attributed to the network request record set as its listener. A socket that has
 * shaken hands becomes one of the agent's network records.
 */
public class SocketStats {

	private volatile String host;
	private volatile int handshakeMs = -1;
	private final AtomicLong bytesSent = new AtomicLong();
	private final AtomicLong bytesReceived = new AtomicLong();
	private volatile MetricsListener listener;

	public void recordHandshake(String host, int ms) {
		this.host = host;
		this.handshakeMs = ms;
		SocketStatsRegistry.addRecord(this);
	}

	public void setListener(MetricsListener listener) {
		this.listener = listener;
	}

	public void addBytesSent(long count) {
		bytesSent.addAndGet(count);
	}

	public void addBytesReceived(long count) {
		bytesReceived.addAndGet(count);
	}

	/** The network record as uploaded: the socket's measures and the request it carried. */
	Map<String, Object> toRecord() {
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		record.put("host", host);
		record.put("handshakeMs", handshakeMs);
		record.put("bytesSent", bytesSent.get());
		record.put("bytesReceived", bytesReceived.get());
		MetricsListener request = listener;
		if (request != null) {
			record.put("url", request.getUrl());
			record.put("uuid", request.getUuid());
			record.put("statusCode", request.getStatusCode());
		}
		return record;
	}
}
