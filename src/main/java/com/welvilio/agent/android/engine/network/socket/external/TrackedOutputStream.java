/*
 * Wraps a socket's output stream and adds each byte written to its SocketStats.
 */
package com.welvilio.agent.android.engine.network.socket.external;

import com.welvilio.agent.socketstats.SocketStats;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Counts the bytes written to a socket into its stats. */
public final class TrackedOutputStream extends FilterOutputStream {

	private final SocketStats stats;

	public TrackedOutputStream(SocketStats stats, OutputStream out) {
		super(out);
		this.stats = stats;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		// The count comes after the write, so a write that throws adds nothing.
		stats.addBytesSent(1);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		// The slice goes to out in a single call; calling super would route it byte by byte
		// through write(int) and count it twice.
		out.write(buffer, offset, length);
		stats.addBytesSent(length);
	}
}
