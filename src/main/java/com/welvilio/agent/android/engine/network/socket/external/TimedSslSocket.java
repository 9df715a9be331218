/*
 * Wraps an OpenSSL-backed TLS socket so that its handshake time and stream traffic are recorded in
 * a SocketStats object. The constructor reuses the stats that SocketStatsRegistry holds for the
 * underlying socket when there are any, and otherwise creates new ones. That lets the plain and
 * TLS layers report into one counter set. The handshake timing, both tracked stream wrappers and
 * any listener set through setEventListener all use that same object.
 */
package com.welvilio.agent.android.engine.network.socket.external;

import android.os.SystemClock;

import com.welvilio.agent.logging.LogUtil;
import com.welvilio.agent.metrics.MetricsListener;
import com.welvilio.agent.socketstats.SocketMetricsSink;
import com.welvilio.agent.socketstats.SocketStats;
import com.welvilio.agent.socketstats.SocketStatsRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImplWrapper;
import org.apache.harmony.xnet.provider.jsse.SSLParametersImpl;

public final class TimedSslSocket extends OpenSSLSocketImplWrapper implements SocketMetricsSink
{
  /**
   * Set in the constructor to a non-null value and shared by the handshake timing, both stream
   * wrappers and the listener.
   */
  private SocketStats stats;
  private String host;

  protected TimedSslSocket(Socket socket, String host, int port, boolean autoClose, SSLParametersImpl sslParameters)
    throws IOException
  {
    super(socket, host, port, autoClose, sslParameters);
    SocketStats socketStats = SocketStatsRegistry.lookup(socket);
    if (socketStats == null)
      socketStats = new SocketStats();
    this.stats = socketStats;
    this.host = host;
  }

  // Times the TLS handshake and records the duration for the host.
  @Override
  public void startHandshake()
    throws IOException
  {
    try
    {
      long start = SystemClock.uptimeMillis();
      super.startHandshake();
      // Uses the uptime clock, which wall-clock changes do not move, so a 150 ms handshake is
      // stored as 150. If super.startHandshake throws, this line is skipped and nothing is
      // recorded.
      this.stats.recordHandshake(this.host, (int)(SystemClock.uptimeMillis() - start));
      return;
    }
    catch (IOException exception)
    {
      throw exception;
    }
  }

  private void initStats(Socket socket)
  {
    SocketStats socketStats = SocketStatsRegistry.lookup(socket);
    if (socketStats != null)
    {
      this.stats = socketStats;
      return;
    }
    this.stats = new SocketStats();
  }

  @Override
  public InputStream getInputStream()
    throws IOException
  {
    try
    {
      InputStream inputStream = super.getInputStream();
      if (inputStream == null)
        return null;
      // A stream that is already tracked is returned as is, so it is not wrapped a second time.
      if (inputStream instanceof TrackedInputStream)
        return inputStream;
      return new TrackedInputStream(this.stats, inputStream);
    }
    catch (Throwable throwable)
    {
      LogUtil.error("bopenSSLSocketImplWrapper error:" + throwable);
    }
    // After any failure in the block above, the error is logged and the result of a second call to
    // super is returned unwrapped. The caller still gets a stream, but its traffic is not tracked.
    // An exception from this second call propagates to the caller.
    return super.getInputStream();
  }

  @Override
  public OutputStream getOutputStream()
    throws IOException
  {
    try
    {
      OutputStream outputStream = super.getOutputStream();
      if (outputStream == null)
        return null;
      if (outputStream instanceof TrackedOutputStream)
        return outputStream;
      return new TrackedOutputStream(this.stats, outputStream);
    }
    catch (Throwable throwable)
    {
      LogUtil.error("bopenSSLSocketImplWrapper error:" + throwable);
    }
    // Same fallback as getInputStream: the error is logged and the untracked stream from super is
    // returned.
    return super.getOutputStream();
  }

  @Override
  public final void setEventListener(MetricsListener listener)
  {
    this.stats.setListener(listener);
  }
}
