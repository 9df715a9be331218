/*
 * Estimates the offset between the local clock and a server clock and subtracts it from
 * timestamps. startSync launches a background thread, unless one is already marked as running, and
 * that thread calls syncTime until it succeeds. Success stores the offset, sets synced and flushes
 * the session upload. Until then the offset is 0, so corrected times equal local ones.
 */
package com.ixnodor.agent.app.core;

import android.util.Log;

import com.welvilio.agent.android.engine.external.HttpInstrumentation;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.ixnodor.agent.app.log.Logger2;
import com.ixnodor.agent.app.mobile.events.UploadManager;
import com.ixnodor.agent.app.state.AgentState;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.conn.ConnectTimeoutException;

@Instrumented
public class TimeSync {
	private static AtomicLong timeOffset = new AtomicLong(0);
	private static boolean synced = false;
	private static boolean syncing = false;
	private static int retryCount = 3;
	
	public static long correctTime(long timestamp) {
        // Non-positive timestamps are treated as unset and returned unchanged.
        if(timestamp > 0) {
            return timestamp - timeOffset.get();
        }
        return timestamp;
    }
	
	
	public static void startSync() {
		try {
			if(synced) {
				return;
			}
			
			if(!syncing) {
				syncing = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// 每分钟检查是否同步
							while (true) {
								if (synced)
									break;
								syncTime();
								if (!synced) {
									// With retryCount starting at 3, the first two failures retry
									// immediately (3 to 2, then 2 to 1). The third failure drops
									// it to 0 and sleeps, and from then on each failure waits 60
									// seconds.
									if (retryCount > 0) {
										retryCount--;
										if (retryCount > 0)
											continue;
									}
									Thread.sleep(60 * 1000);
								} else {
									syncing = false;
									break;
								}
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
						catch(Error e) {
							e.printStackTrace();
						}
						
					}
				}).start();
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		// Reached only when starting the thread throws, so a later startSync call can try again.
		syncing = false;
	}

	public static void setSynced(boolean synced) {
		TimeSync.synced = synced;
	}

	public static boolean isSynced() {
		return synced;
	}

	public static long getCorrectedTime() {
		return System.currentTimeMillis() - timeOffset.get();
	}

	public static long getTimeOffset() {
		return timeOffset.get();
	}

	private static void syncTime() {
		String errorReason = "Time check SocketTimeout.";
		HttpURLConnection httpUrlCon = null;
		try {
			long pre = System.currentTimeMillis();
			URL url = new URL(AgentState.clockConfig.clockUrl);
			URLConnection con = url.openConnection();
			con = HttpInstrumentation.openConnection(con);
			con.setDoInput(true);
			con.setDoOutput(false);

			httpUrlCon = (HttpURLConnection) con;
			httpUrlCon.setConnectTimeout(8000);
			httpUrlCon.setReadTimeout(8000);
			InputStream is = httpUrlCon.getInputStream();
			byte[] bs = new byte[128];
			int length = 0;
			StringBuilder buffer = new StringBuilder();
			while (true) {
				length = is.read(bs);
				if (length == -1)
					break;
				buffer.append(new String(bs, 0, length));
			}
			is.close();
			httpUrlCon.disconnect();

			long now = System.currentTimeMillis();

			// The body must be a bare integer once whitespace is stripped; anything else throws
			// and counts as a failure.
			long serverTime = Long.parseLong(buffer.toString().replaceAll("\\s+",""));
			Logger2.info("[IXNODOR]", "IxnodorTime : "+serverTime);
			// Half the round trip is subtracted, so the server reading is treated as taken
			// mid-request. With pre 1000, now 1200 and server 5000, the offset is 1200 - 5000 -
			// 100 = -3900, so local time 1200 corrects to 5100.
			long offset = System.currentTimeMillis() - serverTime - (now - pre)/2;
			
			timeOffset.set(offset);
			
			synced = true;
			UploadManager.flushSession();
			return;
		} catch (ConnectTimeoutException  e) {
			errorReason = "Time check ConnectTimeout.";
		} catch (SocketTimeoutException  e) {
			errorReason = "Time check SocketTimeout.";
		} catch (Exception e) {
			errorReason = "Time check Exception : " + e.toString();
		}catch(Error e) {
			errorReason = "Time check Error : " + e.toString();
		} finally {
			if (httpUrlCon != null) {
				httpUrlCon.disconnect();
			}
		}
		
		// Failures go straight to the platform log, whatever the Logger2 switches are set to.
		Log.e("[IXNODOR]", errorReason);
	}
}
