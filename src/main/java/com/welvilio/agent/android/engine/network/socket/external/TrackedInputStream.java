/*
 * Wraps a socket's input stream and adds each byte read or skipped to its SocketStats.
 */
package com.welvilio.agent.android.engine.network.socket.external;

import com.welvilio.agent.socketstats.SocketStats;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Counts the bytes read from a socket into its stats. */
public final class TrackedInputStream extends FilterInputStream {

	private final SocketStats stats;

	public TrackedInputStream(SocketStats stats, InputStream in) {
		super(in);
		this.stats = stats;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// A result of -1 marks the end of the stream and is not counted.
		if (b >= 0) {
			stats.addBytesReceived(1);
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = super.read(buffer, offset, length);
		// n is -1 at the end of the stream and 0 for a zero-length read; neither adds anything.
		if (n > 0) {
			stats.addBytesReceived(n);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		// Skipped bytes were taken off the stream, so they count as received.
		if (skipped > 0) {
			stats.addBytesReceived(skipped);
		}
		return skipped;
	}
}
