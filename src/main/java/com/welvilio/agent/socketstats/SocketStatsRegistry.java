package com.welvilio.agent.socketstats;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The stats of each measured socket, so a layer over a socket adds to that socket's record, and the
 * agent's network records (sockets that have shaken hands) until the upload takes them.
 */
public final class SocketStatsRegistry {

	private static final Map<Socket, SocketStats> SOCKETS = Collections.synchronizedMap(new WeakHashMap<Socket, SocketStats>());
	private static final List<SocketStats> RECORDS = new ArrayList<SocketStats>();

	private SocketStatsRegistry() {
	}

	public static SocketStats lookup(Socket socket) {
		return SOCKETS.get(socket);
	}

	public static void register(Socket socket, SocketStats stats) {
		SOCKETS.put(socket, stats);
	}

	static void addRecord(SocketStats stats) {
		synchronized (RECORDS) {
			if (!RECORDS.contains(stats)) {
				RECORDS.add(stats);
			}
		}
	}

	/** The network records since the last call, as uploaded. */
	public static List<Map<String, Object>> drainRecords() {
		synchronized (RECORDS) {
			List<Map<String, Object>> drained = new ArrayList<Map<String, Object>>();
			for (SocketStats stats : RECORDS) {
				drained.add(stats.toRecord());
			}
			RECORDS.clear();
			return drained;
		}
	}
}
