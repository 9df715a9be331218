/*
 * Tracks one session for the native crash library and reports it once. Entry timestamps are stored
 * raw until TimeSync has synced, then corrected by the clock offset in flushEntries, which also
 * hands the session start to LoadLibNativeCrash. reportSession builds a SessionEvent, submits it
 * through UploadManager and calls reset, which clears enabled, so a further report waits until
 * enabled is set again.
 */
package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.core.TimeSync;
import com.ixnodor.agent.app.core.UuidUtils;

import java.util.HashMap;
import java.util.Map;

public class NativeCrashRecorder {
    private int state;
    private long startTime;
    private Map<String, Entry> entries = new HashMap<String, Entry>();
    public static boolean idle = true;
    private static Object lock = new Object();
    private static String sessionIdCache = "";
    public static boolean enabled;

    static class Entry {
        long time;
        boolean flushed = false;

        /**
         * Stores the corrected time at once when the clock is synced; otherwise keeps local time
         * and leaves flushed false so flushEntries subtracts the offset later.
         */
        public Entry() {
            if (TimeSync.isSynced()) {
                flushed = true;
                time = System.currentTimeMillis() - TimeSync.getTimeOffset();
            } else {
                time = System.currentTimeMillis();
                flushed = false;
            }
        }
    }

    /**
     * Returns 1 until the first report and 0 after it, since reportSession sets state to 1.
     */
    public int getStatus() {
        if (state == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * The cache is static, so every recorder in the process shares one generated ID.
     */
    public String getSessionId() {
        if (sessionIdCache.isEmpty()) {
            sessionIdCache = UuidUtils.generateUuid();
        }
        return sessionIdCache;
    }

    public void reportSession() {
        if (!enabled) {
            return;
        }
        SessionEvent session = new SessionEvent();
        session.type = getStatus();
        state = 1;
        session.startTime = startTime;
        session.endTime = TimeSync.getCorrectedTime();
        // Without a start time the earliest entry time is used, e.g. entries at 1000 and 700 give
        // 700; an empty map leaves Long.MAX_VALUE, which the end-time check below clamps to
        // endTime.
        if (session.startTime <= 0) {
            long earliest = Long.MAX_VALUE;
            synchronized (entries) {
                for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                    if (entry.getValue().time < earliest) {
                        earliest = entry.getValue().time;
                    }
                }
            }
            session.startTime = earliest;
            if (session.startTime <= 0) {
                session.startTime = session.endTime;
            }
        }
        if (session.endTime < session.startTime) {
            session.startTime = session.endTime;
        }
        session.durationMicro = Math.abs(session.endTime - session.startTime);
        UploadManager.submitData(session.toString(), "nest_sessions", session, 0);
        reset();
    }

    public void reset() {
        synchronized (entries) {
            entries.clear();
        }
        enabled = false;
        startTime = 0;
    }

    public void flushEntries() {
        // Runs only while idle is false: sets it back, corrects startTime by the offset and passes
        // status, start and session ID to the native side.
        if (!idle && startTime > 0) {
            idle = true;
            startTime = startTime - TimeSync.getTimeOffset();
            LoadLibNativeCrash.setJavaSession(getStatus(), startTime, getSessionId());
        }
        if (entries.isEmpty()) {
            return;
        }
        synchronized (entries) {
            for (String key : entries.keySet()) {
                Entry entry = entries.get(key);
                if (!entry.flushed) {
                    synchronized (lock) {
                        entry.flushed = true;
                        entry.time = entry.time - TimeSync.getTimeOffset();
                        entries.put(key, entry);
                    }
                }
            }
        }
    }
}
