/*
 * Buffers monitoring events in a local store and uploads them as gzip-compressed form posts.
 * submitData saves each event, or sends it at once on a thread pool when internal storage is low
 * but memory is not, and the thread started by start wakes every config.retryCount seconds to call
 * uploadStoredData. That method prunes old rows, chooses how many 20-row batches to send from WiFi
 * state and table size, and sendPending groups rows of one minute into a single DeviceEvent per
 * post, deleting them on success. start must run first, since it sets the static context, config,
 * store and crash recorder that the rest reads. After a successful post the new-user flag is
 * cleared and user info is posted once.
 */
package com.ixnodor.agent.app.mobile.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.welvilio.agent.android.engine.external.HttpInstrumentation;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.ixnodor.agent.app.core.DeviceStatus;
import com.ixnodor.agent.app.core.EventJsonParser;
import com.ixnodor.agent.app.core.EventUtils;
import com.ixnodor.agent.app.core.TimeSync;
import com.ixnodor.agent.app.log.Logger2;
import com.ixnodor.agent.app.mobile.CpuMemMonitor;
import com.ixnodor.agent.app.mobile.DeviceInfo;
import com.ixnodor.agent.app.mobile.anr.AnrObserver;
import com.ixnodor.agent.app.mobile.storage.EventRecord;
import com.ixnodor.agent.app.mobile.storage.EventsDatasource;
import com.ixnodor.agent.app.state.AgentState;
import com.ixnodor.agent.app.state.ExpiryStatus;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

@Instrumented
public class UploadManager extends Thread {
    public static boolean freeSendEnabled;
    /**
     * True during an upload pass when the store holds a crash or ANR row; cleared at the start of
     * every thread cycle and at the end of the pass.
     */
    public static boolean batchRunning;
    public static NativeCrashRecorder crashRecorder;
    public static Context context;
    /**
     * Pool for immediate single-event sends from submitData.
     */
    public static ExecutorService sendExecutor = Executors.newFixedThreadPool(20);
    public static ExecutorService workerExecutor = Executors.newFixedThreadPool(4);
    public static String packageKey;
    public static boolean wifiSupported;
    public static boolean wifiAvailable;
    public static ExpiryStatus config; // 配置信息
    public static CpuMemMonitor cpuMonitor = null;
    /**
     * 1 until the first successful post; loaded from and saved to the "newUser" preferences.
     */
    public static int newUserFlag = 1;

    /**
     * Set by start; submitData drops every event while it is null.
     */
    public static UploadManager instance;
    private static boolean initialized;
    private static PageViewEvent pendingSession;
    public static EventsDatasource store;
    public static List<Object> pendingRecords = new ArrayList<>();
    public static Object lock = new Object();
    private static String sessionKey = "";
    private static UserInfoEvent userInfo;


    public static String appKey = ""; // 应用Key
    public static String userId = "";
    public static String appVersion; // 应用版本
    public static boolean liveLoaded;
    public static boolean nativeLoaded;

    private static long lastSubmitTime;

    private static AnrObserver anrObserver;

    static {
        try {
            // The main library is loaded only on API levels from ECLAIR through N; on any other
            // level nativeLoaded stays false and only an error is logged.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR
                    && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N) {
                System.loadLibrary("Ixnodor");
                nativeLoaded = true;
                Log.i("[NIMBUS]", "Load libIxnodor.so successfully");
            } else {
                Log.e("[NIMBUS]",
                        "Does not support the NDK in API "
                                + android.os.Build.VERSION.SDK_INT);
            }
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
            e.printStackTrace();
            Log.e("[NIMBUS]", "Load libIxnodor.so unsuccessfully");
        } catch (Exception e) {
            nativeLoaded = false;
            e.printStackTrace();
            Log.e("[NIMBUS]", "Load libIxnodor.so unsuccessfully");
        }catch (Error e) {
            nativeLoaded = false;
            e.printStackTrace();
            Log.e("[NIMBUS]", "Load libIxnodor.so unsuccessfully");
        }

        // The live library is tried on every API level, independent of the first load.
        try {
            System.loadLibrary("IxnodorLive");
            liveLoaded = true;
            Log.i("[NIMBUS]", "Load libIxnodorLive.so successfully");
        } catch (Exception e) {
            liveLoaded = false;
            Log.e("[NIMBUS]", "Load libIxnodorLive.so unsuccessfully");
        }catch (Error e) {
            liveLoaded = false;
            Log.e("[NIMBUS]", "Load libIxnodorLive.so unsuccessfully");
        }
    }

    /**
     * Runnable for the low-storage path of submitData; swallows every exception and error so a
     * failed send never ends the pool thread.
     */
    private static class UploadTask implements Runnable {
        private String type;
        private String content;
        private long timestamp;

        public UploadTask(String type, String content, long timestamp) {
            this.type = type;
            this.content = content;
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            try {
                sendSingle(type, content, timestamp);
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    /**
     * Starts the agent: identity, config, store, crash recorder, user-info record, upload thread,
     * clock sync, ANR observer, CPU monitor and device receiver. The upload interval in seconds is
     * the setting ixnodor.uploadInterval (60 unless set).
     */
    public static void start(Context ctx, String key) {
        // The application context is stored rather than ctx, so the static field does not hold the
        // caller's component.
        context = ctx.getApplicationContext();
        appKey = key;
        AgentState.userConfig.appKey = key;
        try {
            // If the lookup fails appVersion stays null and is later copied as-is into the user
            // info.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Defaults to 1 (new user) when the preference was never written.
        newUserFlag = context.getSharedPreferences("newUser", Context.MODE_PRIVATE).getInt("newUser", 1);
        config = new ExpiryStatus();
        // Rows older than 24 hours (86,400,000 ms) are pruned before uploads and skipped by
        // sendPending.
        config.dataPeriodMillis = new AtomicLong(24 * 60 * 60 * 1000L);
        // run() reads retryCount as its sleep interval in seconds; the value comes from the system
        // property and defaults to 60.
        config.retryCount = new AtomicInteger(Integer.getInteger("ixnodor.uploadInterval", 60));
        config.anrEnabled = true;
        config.h5Enabled = true;
        store = new EventsDatasource(context);
        crashRecorder = new NativeCrashRecorder();
        userInfo = new UserInfoEvent();
        DeviceInfo.registerSystemReceiver();
        cpuMonitor = new CpuMemMonitor();
        cpuMonitor.start();
        anrObserver = new AnrObserver(context);
        anrObserver.startWatching();
        // The thread starts after store and config exist, since its loop reads both; the first
        // upload happens one interval after start.
        instance = new UploadManager();
        instance.start();
        TimeSync.startSync();
    }

    /**
     * Moves the waiting crash/ANR payloads into the table and uploads the stored events now, on the
     * caller's thread (the ANR observer's).
     */
    public void flush() {
        // Pending crash/ANR payloads go into the table first so the crash/ANR check in
        // uploadStoredData sees them and also sends all click events.
        store.movePendingCrashAnr();
        uploadStoredData();
    }

    public static void submitData(String content, String type, Object obj,
                                  int dataIndex) {
        // 判断是否过期
        if (EventJsonParser.isEnabled(config)) {
            // 已过期退出
            Logger2.warn("[NIMBUS]",
                    "-------- License已过期，终止数据采集 --------");
            return;
        }

        // Events are dropped while start has not run or the store is missing.
        if (instance != null) {
            if (store == null) {
                return;
            }
            try {
                // Thresholds are 5,242,880 bytes (5 MiB) of storage and 1,048,576 bytes (1 MiB) of
                // memory: low storage with enough memory sends at once, low memory drops the event
                // with a warning, and otherwise it is saved for the next batch.
                long availableSize = DeviceInfo.getInternalAvailableSize();
                long freeMemSize = DeviceInfo.getFreeMemory();
                if (availableSize < 5242880) {
                    if (freeMemSize >= 1048576) {
                        Logger2.warn("[NIMBUS]",
                                "There is not enough available internal storage.");
                        Logger2.debug("[NIMBUS]",
                                "Send data immediately.");

                        try {
                            ensureExecutor();
                            // The timestamp is taken from the event object and becomes the
                            // DeviceEvent start time in sendSingle.
                            sendExecutor.execute(new UploadTask(type, content, EventUtils.getEventTimestamp(obj, dataIndex)));
                        } catch (Exception ee){
                            ee.printStackTrace();
                        } catch (Error ee){
                            ee.printStackTrace();
                        }

                        return;
                    }
                    Logger2.warn("[NIMBUS]",
                            "There is not enough available memory and not enough available storage.");
                } else if (freeMemSize < 1048576) {
                    Logger2.warn("[NIMBUS]",
                            "There is not enough available memory.");
                } else {
                    store.saveEvent(content, type, EventUtils
                            .getEventTimestamp(obj, dataIndex));
                    Logger2.debug("[NIMBUS]",
                            "Data is collected successfully.");
                }
            } catch (Exception e) {

            } catch (Error e) {

            }

        }
    }

    /**
     * Sends 20-row rounds until the table is empty, a round fails, or fewer than 20 rows were
     * counted before the round. With sendAll false it stops after limit rounds, e.g. limit 5
     * allows at most five reads of up to 20 rows.
     */
    private static void sendBatch(boolean sendAll, int limit){
        boolean needMore = true;
        int batchCount = 0;
        while (needMore) {
            int eventCount = store.countEvents();
            if (eventCount > 0) {
                if (!sendStoredBatch()) {
                    break;
                }
                if (eventCount < 20) {
                    break;
                }
                if (!sendAll) {
                    batchCount++;
                    if (batchCount >= limit) {
                        break;
                    }
                }
                continue;
            }
            break;
        }
    }

    /**
     * Calls postGzipData up to three times back to back with no delay, stopping at the first
     * success.
     */
    private static boolean sendRecord(DeviceEvent deviceEvent) {
        int retryCount = 1;
        boolean sent = false;
        while (retryCount <= 3 && !sent) {
            sent = postGzipData(deviceEvent);
            retryCount++;
        }
        return sent;
    }

    private static boolean postUserInfo(String userInfoJson) {
        // Posts the user-info string as raw bytes in the platform default charset; the response
        // body is read fully and discarded.
        HttpURLConnection conn = openPostConnection(AgentState.userConfig.portalHost + AgentState.userConfig.modifyUserPath);
        if (conn == null) {
            return false;
        }
        try {
            OutputStream os = conn.getOutputStream();
            BufferedOutputStream writer = new BufferedOutputStream(os);
            byte[] data = userInfoJson.getBytes();
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();
            InputStream is = conn.getInputStream();
            while (is.read() != -1) {
            }
            is.close();
            conn.disconnect();

            Logger2.debug("[NIMBUS]", "User info is submitted successfu.\r\n"
                    + userInfoJson + "===>>");
            return true;
        }  catch (Exception e) {
            e.printStackTrace();
        }  catch (Error e) {
            e.printStackTrace();
        } finally {
            // disconnect also runs in finally, so the connection is closed on the failure path
            // too.
            conn.disconnect();
        }
        return false;
    }

    /**
     * Consumes rows from the front of the list. Each pass gathers rows from the same wall-clock
     * minute as the first in-window row; e.g. rows at 120,500 ms and 179,999 ms share minute 2,
     * while one at 180,000 ms ends the batch and stays in the table. The method returns after the
     * first post, success or not, and loops on only when a pass collected nothing.
     */
    private static boolean sendPending(List<EventRecord> events, boolean fromEventsTable) {
        if (events.size() <= 0) {
            return false;
        }
        while (events.size() > 0) {
            DeviceEvent deviceEvent = DeviceInfo.collectDeviceInfo();
            deviceEvent.newUser = newUserFlag;

            long maxRowId = 0;
            long windowStart = 0;
            int collected = 0;
            // Rows older than cutoff (corrected now minus dataPeriodMillis) are not sent, but
            // their row IDs still raise maxRowId so they are deleted with the batch.
            long cutoff = TimeSync.getCorrectedTime() - config.dataPeriodMillis.get();

            while (events.size() > 0) {
                EventRecord record = events.get(0);
                if (record.getTimestamp() >= cutoff) {
                    if (windowStart != 0) {
                        // 每批只发送同一分钟内的事件
                        if ((windowStart / 60000L)
                                != (record.getTimestamp() / 60000L)) {
                            break;
                        }
                        // windowStart ends at the latest timestamp in the group and becomes the
                        // batch start time.
                        if (windowStart < record.getTimestamp()) {
                            windowStart = record.getTimestamp();
                        }
                    } else {
                        windowStart = record.getTimestamp();
                    }
                    if (record.getRowId() > maxRowId) {
                        maxRowId = record.getRowId();
                    }
                    String eventKey = record.getType();
                    // From the events table, tracking rows are moved into the click-event table
                    // instead of being sent, and do not raise collected.
                    if (fromEventsTable && "nest_event_tracking".equals(eventKey)) {
                        store.insertClickEvent(record.getEvent(), eventKey,
                                record.getTimestamp());
                        store.deleteEvent(record.getRowId());
                    } else {
                        deviceEvent.addEvent(deviceEvent, eventKey,
                                record.getEvent());
                        collected++;
                    }
                } else if (record.getRowId() > maxRowId) {
                    maxRowId = record.getRowId();
                }
                events.remove(0);
            }

            if (collected > 0) {
                // A positive row ID is needed to delete what gets sent, so without one nothing is
                // posted.
                if (maxRowId <= 0) {
                    return false;
                }
                deviceEvent.batched = true;
                deviceEvent.startTime = windowStart;
                // When EventJsonParser.isEnabled is true, everything up to now is deleted from
                // both tables and nothing is posted, as the warning says.
                if (EventJsonParser.isEnabled(config)) {
                    Logger2.warn("[NIMBUS]",
                            "-------- License已过期，终止数据发送 --------");
                    EventUtils.deleteEventsOlderThan(store, TimeSync.getCorrectedTime());
                    // clear click event
                    store.clearClickEvents();
                    return false;
                } else if (sendRecord(deviceEvent)) {
                    // 发送成功,删除历史数据
                    if (fromEventsTable) {
                        // Success deletes every row up to maxRowId from the table the rows came
                        // from, including skipped out-of-window rows.
                        EventUtils.deleteEventsUpTo(store, maxRowId);
                    } else {
                        store.deleteClickEventsUpTo(maxRowId);
                    }
                    clearNewUserFlag();
                    postUserInfoOnce();
                    return true;
                } else {
                    // On failure, rows older than the clock interval (getIntervalSeconds times
                    // 1000 ms) are deleted from both tables; newer rows stay for the next try.
                    Logger2.warn("[NIMBUS]", "Failed to send data.");
                    // 发送失败,删除历史数据
                    EventUtils.deleteEventsOlderThan(store, TimeSync.getCorrectedTime()
                            - AgentState.clockConfig.getIntervalSeconds() * 1000);

                    store.deleteClickEventsOlderThan(
                            TimeSync.getCorrectedTime() - AgentState.clockConfig.getIntervalSeconds() * 1000);
                    return false;
                }
            } else {
                // Nothing sendable in this pass: its rows were stale or moved, so they are deleted
                // and the loop goes on with what is left.
                if (maxRowId > 0) {
                    if (fromEventsTable) {
                        EventUtils.deleteEventsUpTo(store, maxRowId);
                    } else {
                        store.deleteClickEventsUpTo(maxRowId);
                    }
                }
            }
        }
        // Reached only when no pass collected anything, so true lets callers keep sending.
        return true;
    }
    // ========== HTTP networking ==========

    // Creates a POST connection with standard headers
    private static HttpURLConnection openPostConnection(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            // The connection is wrapped by HttpInstrumentation.openConnection before use; only an
            // 8-second connect timeout is set here, with no read timeout.
            conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(8000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return conn;
    }

    // ========== Thread pool management ==========

    public static void ensureExecutor() {
        // Recreates the pool only when the field is null; a shut-down pool is not replaced.
        if (sendExecutor == null) {
            sendExecutor = Executors.newFixedThreadPool(20);
        }
    }

    // ========== Compressed upload ==========

    private static boolean postGzipData(DeviceEvent deviceEvent) {
        HttpURLConnection conn = openPostConnection(AgentState.userConfig.dataHost + AgentState.userConfig.dataPath);
        if (conn == null) {
            return false;
        }
        try {
            // Body is type=android&version=v2&rumData= followed by the DeviceEvent's toString
            // text, not URL-encoded, and the whole body is gzip-compressed.
            String typeParam = "type=android";
            String versionParam = "&version=v2";
            String dataParam = "&rumData=" + deviceEvent.toString();
            String body = typeParam + versionParam + dataParam;

            conn.setRequestProperty("Content-Encoding", "gzip");
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new GZIPOutputStream(os)));
            writer.write(body);
            writer.flush();
            writer.close();
            os.close();

            InputStream is = conn.getInputStream();
            // The response is kept only for the debug log; HttpURLConnection.getInputStream throws
            // for HTTP error statuses, so reaching here counts as success.
            byte[] buf = new byte[128];
            int len;
            StringBuilder respBuf = new StringBuilder();
            while (true) {
                len = is.read(buf);
                if (len != -1) {
                    respBuf.append(new String(buf, 0, len));
                } else {
                    break;
                }
            }
            is.close();
            conn.disconnect();
            Logger2.debug("[NIMBUS]", "Data is submitted successfully.");
            Logger2.debug("[NIMBUS]", "Data Info : " + deviceEvent.toString());
            Logger2.debug("[NIMBUS]", "Data Response : " + respBuf.toString());
            return true;
        }  catch (Exception e) {
            e.printStackTrace();
        }  catch (Error e) {
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }
        return false;
    }

    // ========== Single event send ==========

    private static boolean sendSingle(String key, String body, long timestamp) {
        // An empty or null body returns true so it is not retried; a missing app key or failed
        // post falls through to pruning rows older than the clock interval and returns false.
        if (body != null && !body.equals("")) {
            String appKey = AgentState.userConfig.getAppKey();
            if (appKey == null || appKey.equals("")) {
                Logger2.warn("[NIMBUS]",
                    "Nimbus Appkey is null and data is not sent.");
            } else {
                // 采集设备信息
                DeviceEvent deviceEvent = DeviceInfo.collectDeviceInfo();
                deviceEvent.newUser = newUserFlag;
                // One event per post, stamped with the timestamp passed in from submitData.
                deviceEvent.startTime = timestamp;
                deviceEvent.addEvent(deviceEvent, key, body);
                deviceEvent.batched = true;
                if (sendRecord(deviceEvent)) {
                    // 发送成功
                    clearNewUserFlag();
                    postUserInfoOnce();
                    return true;
                } else {
                    Logger2.warn("[NIMBUS]",
                            "Failed to send data.");
                }
            }
            // 发送失败,删除历史数据
            store.deleteEventsOlderThan(
                TimeSync.getCorrectedTime()
                        - AgentState.clockConfig.getIntervalSeconds()
                        * 1000);
            return false;
        } else {
            Logger2.warn("[NIMBUS]", "Data content is empty.");
        }
        return true;
    }

    // ========== NDK crash recorder session ==========

    public static void flushSession() {
        // Null until start has run.
        if (crashRecorder != null) {
            crashRecorder.flushEntries();
        }
    }

    // ========== Upload logic ==========

    // 上传采集到的数据到服务器
    private static synchronized void uploadStoredData() {
        try {
            // Session rows are kept past dataPeriodMillis here, while older rows of every other
            // type and older click events are deleted.
            if (null != config) {
                // 根据规则删除旧的会话数据
                EventUtils.deleteEventsOlderThanExcludingType(
                    store,
                    TimeSync.getCorrectedTime()
                            - config.dataPeriodMillis.get(),
                    "nest_sessions");

                // 根据规则删除旧的数据
                store.deleteClickEventsOlderThan(
                    TimeSync.getCorrectedTime()
                            - config.dataPeriodMillis.get());
            }

            // Below 1 MiB of free memory the whole pass is skipped.
            long freeMem = DeviceInfo.getFreeMemory();
            if (freeMem >= 1048576) {
                int num = 1;
                boolean sendAll = false;
                // With config.sent true and no WiFi, rounds are limited: above 10,000 rows,
                // ceil((total - 4000) / 20), e.g. 12,000 gives 400; from 101 to 10,000,
                // ceil(ceil(total * 0.6) / 20) when 60% exceeds 100, e.g. 1,000 gives 600 then 30,
                // else 5; 100 or fewer gives 5. Otherwise every row is sent.
                if (config.sent) {
                    Logger2.debug("[NIMBUS]", "Support WIFI.");
                    if (!DeviceStatus.isWifiConnected(context)) {
                        Logger2.debug("[NIMBUS]",
                                "Non WiFi environment, send some data.");
                        // 非Wifi环境 开启批量发送策略
                        // 分解数据
                        // 首先获取总数
                        int total = store.countEvents();
                        Logger2.debug("[NIMBUS]", "sqlite total number = "
                            + total);
                        // 求出每次应该批量发送的数据条数

                        if (total > 10000) {
                            num = (int) Math.ceil((total + 6000 - 10000) / 20d);
                        } else if (total > 100) {
                            int n = (int) Math.ceil(total * 0.6);
                            if (n > 100) {
                                n = (int) Math.ceil(n / 20d);
                                num = n;
                            } else {
                                num = 5;
                            }
                        } else {
                            num = 5;
                        }
                        Logger2.debug("[NIMBUS]", "num = " + num);
                    } else {
                        Logger2.debug("[NIMBUS]",
                                "WiFi environment, send all data.");
                        sendAll = true;
                    }
                } else {
                    Logger2.debug("[NIMBUS]", "do not support WIFI.");
                    sendAll = true;
                }

                boolean hasCrashOrAnr = false;

                // A stored thread_breakdowns or nest_anr row marks the pass, so after the batches
                // all click events are also sent.
                boolean hasBreakdowns = store.hasEventOfType("thread_breakdowns");
                boolean hasAnr = store.hasEventOfType("nest_anr");
                if (hasBreakdowns || hasAnr) {
                    hasCrashOrAnr = true;
                }

                // Static and read outside this method; it stays true only for the rest of this
                // pass.
                batchRunning = hasCrashOrAnr;
                // 批量发送数据
                sendBatch(sendAll, num);

                // Click events go 20 rows at a time until the table is empty or a post fails or
                // sends nothing.
                if (batchRunning) {
                    // 存在崩溃或 ANR 事件时，发送全部点击事件
                    while (store.countClickEvents() > 0) {
                        // fromEventsTable is false here, so click rows are deleted by row id instead of
                        // being moved again.
                        if (!sendPending(store.queryClickEvents(20), false)) {
                            break;
                        }
                    }
                }
                batchRunning = false;
            } else {
                Logger2.warn("[NIMBUS]",
                        "There is not enough available memory.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }  catch (Error e) {
            e.printStackTrace();
        }
    }

    // 发送数据
    private static boolean sendStoredBatch() {
        // Without an app key nothing is sent, and rows older than the clock interval are pruned so
        // they do not pile up.
        String appKey = AgentState.userConfig
                .getAppKey();
        if (appKey == null || appKey.equals("")) {
            Logger2.warn("[NIMBUS]",
                    "Nimbus Appkey is null and data is not sent.");
            // 发送失败,删除历史数据
            store.deleteEventsOlderThan(TimeSync.getCorrectedTime()
                    - AgentState.clockConfig.getIntervalSeconds() * 1000);
            return false;
        } else {
            List<EventRecord> pendingEvents = store
                    .queryEvents(20);
            return sendPending(pendingEvents, true);
        }
    }

    // 清除 NewUser 标识符
    private static void clearNewUserFlag() {
        // Runs only while the flag is 1: if <package>.txt exists at the external storage root the
        // preference stays at 1, yet the in-memory flag is still cleared, so later posts in this
        // process report 0.
        if (newUserFlag == 1) {
            File sdDir = Environment.getExternalStorageDirectory();
            if (sdDir.exists()) {
                File file = new File(sdDir + "/" + context.getPackageName()
                        + ".txt");
                if (!file.exists()) {
                    SharedPreferences prefs = context
                            .getSharedPreferences("newUser",
                                    Context.MODE_PRIVATE);
                    prefs.edit().putInt("newUser", 0).commit();
                }
            } else {
                SharedPreferences prefs = context.getSharedPreferences(
                        "newUser", Context.MODE_PRIVATE);
                prefs.edit().putInt("newUser", 0).commit();
            }
            newUserFlag = 0;
        }
    }

    // 设置 AppKey，发送用户信息
    private static void postUserInfoOnce() {
        // appKey and uidRaw are refreshed on every call, but the post repeats only until one
        // succeeds; a failed post is retried after the next successful data send.
        if (userInfo != null) {
            String appKey = AgentState.userConfig.getAppKey();
            if (appKey == null || appKey.equals("")) {
                return;
            }
            userInfo.appKey = appKey;
            userInfo.uidRaw = appVersion;
            if (!userInfo.posted) {
                userInfo.posted = postUserInfo(userInfo.toString());
            }
        }
    }

    /** Unregisters the device receiver and ends the upload thread (run() returns on the interrupt). */
    public void destroy() {
        DeviceInfo.unregisterSystemReceiver();
        interrupt();
    }

    @Override
    public void run() {
        // Counts non-idle cycles since the last upload; reset only after uploadStoredData runs.
        int idleCount = 0;
        while (true) {
            try {
                long interval = 60;
                if (null != config) {
                    interval = config.retryCount.get();
                }
                Logger2.debug("[NIMBUS]", "submitInterval : " + interval);

                batchRunning = false;
                // sleep is static and pauses this upload thread; the interval is read fresh each
                // cycle, so a change to retryCount applies from the next cycle.
                Thread.currentThread().sleep(interval * 1000);

                // 判断是否过期
                if (EventJsonParser.isEnabled(config)) {
                    // 已过期退出
                    Logger2.warn("[NIMBUS]",
                            "-------- License已过期，终止数据发送 --------");

                    // While isEnabled is true every cycle clears both tables instead of sending.
                    EventUtils.deleteEventsOlderThan(store, TimeSync.getCorrectedTime());
                    store.clearClickEvents();
                    continue;
                }

                // 免费发送判断
                if (config.uploading) {
                    Logger2.debug("[NIMBUS]", "Support FreeSend.");
                    // With config.uploading set, uploads wait for DeviceStatus.isIdle, but at most
                    // two cycles are skipped: the third non-idle cycle uploads anyway, e.g. at 60
                    // s intervals data waits up to 180 s.
                    boolean isIdle = DeviceStatus.isIdle();
                    if (!isIdle) {
                        idleCount++;
                        Logger2.debug("[NIMBUS]", "Current is not FreeSend.");
                        if (idleCount < 3) {
                            continue;
                        }
                    } else {
                        Logger2.debug("[NIMBUS]", "Current is FreeSend.");
                    }
                } else {
                    Logger2.debug("[NIMBUS]", "do not support FreeSend.");
                }
                uploadStoredData();
                idleCount = 0;
            } catch (InterruptedException e) {
                // An interrupt from destroy ends the thread; every other throwable is logged and
                // the loop continues.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }  catch (Error e) {
                e.printStackTrace();
            }
        }
    }
}
