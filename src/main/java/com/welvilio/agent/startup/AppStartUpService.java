/*
 * Measures how long an app launch takes and, when a cold or warm launch reaches its threshold,
 * attaches a snapshot of the method calls, network requests and threads seen during the launch
 * window. The hook methods (onColdStart, onLaunchStart, onAppCreate, onNetworkStart and the like)
 * only wrap their data in events and post them to a handler bound to the agent thread's looper.
 * The static process methods apply events to a service: they pair opening events (event type 0)
 * with closing ones (event type 1) through the pending maps, and turn matched pairs into records
 * held in lists and caches capped at 100. The LAUNCH_END_METHOD closing event stops recording and
 * fixes the load time; getStartUpBean then reads the result, builds the snapshot and calls reset.
 * State is shared across threads through concurrent maps and synchronized lists, and the code also
 * takes explicit locks on them.
 */
package com.welvilio.agent.startup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.activity.ActivityManagerHelper;
import com.welvilio.agent.android.business.entity.AppStartResultBean;
import com.welvilio.agent.android.business.entity.MethodInfoBean;
import com.welvilio.agent.android.business.entity.NetworkInfoBean;
import com.welvilio.agent.android.business.entity.SnapshotBean;
import com.welvilio.agent.android.business.entity.ThreadInfoBean;
import com.welvilio.agent.config.TimeUtils;
import com.welvilio.agent.custom.CustomEvent;
import com.welvilio.agent.device.DeviceStateManager;
import com.welvilio.agent.event.MethodEvent;
import com.welvilio.agent.log.AgentLog;
import com.welvilio.agent.metrics.MetricsListener;
import com.welvilio.agent.network.NetworkRequest;
import com.welvilio.agent.state.AppState;
import com.welvilio.agent.thread.AgentThreadManager;
import com.welvilio.agent.method.MethodTrackData;
import com.welvilio.agent.util.ConcurrentHashMapCompat;
import com.welvilio.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class AppStartUpService {

    /**
     * Thresholds are in milliseconds, while getStartUpBean compares them with mLoadTimeUs / 1000.
     * A cold launch needs at least 5,000 ms and a warm launch at least 2,000 ms to get a snapshot,
     * unless the setters replace these values.
     */
    private final AtomicInteger         coldStartThreshold = new AtomicInteger(5000);
    private final AtomicInteger         warmStartThreshold = new AtomicInteger(2000);
    /**
     * Used as the prefix for nameless or "Launcher" method records. getMethodInfoList also swaps
     * it in for "Launcher" inside record names when they are read.
     */
    private String                      launcherName   = "Launcher";
    /**
     * Network start events waiting for their response, keyed by url plus uuid with null parts left
     * out. processNetworkResponse and flushPendingNetworks remove entries; a network closing event
     * only reads them.
     */
    final Map<String, MethodTrackData>  pendingNetworks;
    private Handler                     handler;
    /**
     * Set when the LAUNCH_END_METHOD closing event arrives and cleared when the app goes to the
     * background. While set, closing events and responses consume their pending starts but add no
     * records.
     */
    volatile boolean                    ignoreRecording;
    /**
     * Makes finishLoadTime compute the load time only once per launch; the LAUNCH_START_METHOD
     * opening event clears it again.
     */
    final AtomicBoolean                 loadTimeCalculated;
    private long                        backgroundTime;
    /**
     * Method records of network starts that got a closing event, keyed by url plus uuid as built
     * by StringBuilder. getNetworkMethodInfo takes each one out when its request lands in a
     * snapshot.
     */
    final Map<String, MethodInfoBean>   networkMethodCache;
    /**
     * Open method events keyed by object name, class name, method name and thread id, waiting for
     * their closing event.
     */
    private final Map<String,MethodEvent> pendingMethods;
    private final Map<Long, ThreadInfoBean> threadInfoCache;
    /**
     * Uptime in µs when onAppCreate ran. It is the base for the background shift in
     * processActivityEvent and is zeroed when no shift is needed.
     */
    long                                appStartToCreateUs;
    AppStartResultBean                  appStartResult;
    /**
     * Start of the shifted cold-launch window. Together with bgRunningTimeUs it tells
     * getStartUpBean which window to snapshot.
     */
    long                                newColdStartTimeUs;
    /**
     * Both lists keep at most 100 entries; adding to a full list first drops index 0, the earliest
     * added.
     */
    final List<MethodInfoBean>          methodInfoList;
    final List<NetworkInfoBean>         networkInfoList;
    long bgRunningTimeUs;

    /**
     * Network standard read from DeviceStateManager when the load time is fixed, and copied into
     * the snapshot.
     */
    private String networkStandard;

    AppStartUpService() {
        loadTimeCalculated = new AtomicBoolean(false);
        try {
            // If the agent thread or its handler is not available, the exception is swallowed and
            // handler stays null. isHandlerReady then reports false, and every posted event is
            // dropped.
            handler = new AppStartHandler(this, AgentThreadManager.getInstance().getThreadHandler().getLooper());

        } catch (Exception e) {
        }

        pendingMethods = new ConcurrentHashMapCompat<>();
        pendingNetworks = new ConcurrentHashMapCompat<>();
        networkMethodCache = new ConcurrentHashMapCompat<>();
        threadInfoCache = new ConcurrentHashMapCompat<>();
        methodInfoList = Collections.synchronizedList(new ArrayList<MethodInfoBean>());
        networkInfoList = Collections.synchronizedList(new ArrayList<NetworkInfoBean>());
    }

    /**
     * Builds one method record. The end comes from endEvent, or failing that from endUptimeMs in
     * milliseconds. A name with no class name and no object name, or the "Launcher" object, gets
     * launcherName as its prefix.
     */
    private MethodInfoBean createMethodInfo(MethodEvent methodEvent, MethodEvent endEvent, long endUptimeMs) {
        MethodInfoBean methodInfoBean = new MethodInfoBean();
        // All record times are kept in µs via TimeUtils.toUs, so windows, thresholds and shifts
        // share one unit.
        methodInfoBean.mStartTimeUs = TimeUtils.toUs(methodEvent.getTimestamp());

        if (!StringUtils.isEmpty(methodEvent.getClassName())) {
            methodInfoBean.mName = new StringBuilder()
                    .append(StringUtils.getShortName(methodEvent.getClassName()))
                    .append("/")
                    .append(methodEvent.getMethodName())
                    .toString();
        }else {
            if (StringUtils.isEmpty(methodEvent.getObjectName()) || "Launcher".equals(methodEvent.getObjectName())) {
                methodInfoBean.mName = new StringBuilder().append(this.launcherName).append("/").append(methodEvent.getMethodName()).toString();
            } else {
                methodInfoBean.mName = new StringBuilder()
                        .append(StringUtils.getShortName(methodEvent.getObjectName()))
                        .append("/")
                        .append(methodEvent.getMethodName())
                        .toString();
            }
        }


        methodInfoBean.mThreadId = methodEvent.getThreadId();
        // Method type 1 marks a network track; such events are always MethodTrackData, and the
        // cast takes the URL from them.
        if (methodEvent.getMethodType() == 1) {
            methodInfoBean.mRequestUrl = ((MethodTrackData) methodEvent).getUrl();
        }


        methodInfoBean.mRequestGuid = "";
        methodInfoBean.mResponseGuid = "";
        methodInfoBean.mMethodType = methodEvent.getMethodType();
        // With neither an end event nor a nonzero endUptimeMs, the end time is left as the bean
        // sets it.
        if (endEvent != null) {
            methodInfoBean.mEndTimeUs = TimeUtils.toUs(endEvent.getTimestamp());
        } else if (endUptimeMs != 0) {
            methodInfoBean.mEndTimeUs =TimeUtils.toUs(endUptimeMs);
        }

        // A record of zero length is widened so it can still overlap a window. Start 5,000 and end
        // 5,000 become 4,000..6,000. Start 800 and end 800 become 800..1,800, because the start
        // only moves when it is above 1,000.
        if (methodInfoBean.mStartTimeUs == methodInfoBean.mEndTimeUs) {
            if (methodInfoBean.mStartTimeUs > 1000) {
                methodInfoBean.mStartTimeUs -= 1000;
            }

            methodInfoBean.mEndTimeUs += 1000;
        }
        return methodInfoBean;
    }

    /**
     * Copies the records that fall in the window into a new list, holding the list lock so that
     * concurrent adds and shifts wait. Renaming "Launcher" changes the stored bean itself, not a
     * copy.
     */
    private List<MethodInfoBean> getMethodInfoList(long windowStartUs, long windowEndUs) {
        List<MethodInfoBean> arrayList = new ArrayList<>();
        synchronized (this.methodInfoList) {
            for (MethodInfoBean methodInfoBean : this.methodInfoList) {
                // Keeps entries that straddle the window start, lie fully inside it, or straddle
                // its end while starting at or after windowStartUs. An entry that begins before
                // the window and ends after it matches none of the three and is dropped. For a
                // window of 1,000..5,000 µs, 500..2,000 and 4,000..6,000 are kept, and 500..6,000
                // is not.
                if (((methodInfoBean.mStartTimeUs <= windowStartUs && methodInfoBean.mEndTimeUs >= windowStartUs && methodInfoBean.mEndTimeUs <= windowEndUs) || ((methodInfoBean.mStartTimeUs >= windowStartUs && methodInfoBean.mEndTimeUs <= windowEndUs) || (methodInfoBean.mStartTimeUs <= windowEndUs && methodInfoBean.mEndTimeUs >= windowEndUs && methodInfoBean.mStartTimeUs >= windowStartUs)))) {
                    if (methodInfoBean.mName.contains("Launcher")) {
                        methodInfoBean.mName = methodInfoBean.mName.replace("Launcher", this.launcherName);
                    }
                    arrayList.add(methodInfoBean);
                } else {
                    AgentLog.getInstance().info("AppStartUpService getMethodInfoList filter ct %s st %s ni %s.", windowStartUs, windowEndUs, methodInfoBean);
                }
            }
        }
        return arrayList;
    }

    private List<NetworkInfoBean> getNetworkInfoList(long windowStartUs, long windowEndUs, List<MethodInfoBean> list) {
        List<NetworkInfoBean> arrayList = new ArrayList<>();
        // An empty list returns at once without taking the lock.
        if (this.networkInfoList.isEmpty()) {
            return arrayList;
        }
        synchronized (this.networkInfoList) {
            Iterator<NetworkInfoBean> iterator = this.networkInfoList.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }

                NetworkInfoBean networkInfoBean = iterator.next();
                // This test is looser than the one for method records. An entry that covers the
                // whole window matches the first clause, so for a window of 1,000..5,000 the entry
                // 500..6,000 is kept, while 500..1,000 is dropped because its end must be past the
                // window start.
                if ((networkInfoBean.startTimeUs <= windowStartUs && networkInfoBean.endTimeUs > windowStartUs) || ((networkInfoBean.startTimeUs >= windowStartUs && networkInfoBean.endTimeUs <= windowEndUs) || (networkInfoBean.startTimeUs < windowEndUs && networkInfoBean.endTimeUs >= windowEndUs))) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(networkInfoBean.loadUrl);
                    stringBuilder.append(networkInfoBean.uuid);
                    // A request is reported only if its own method record, under the same url plus
                    // uuid key, also falls in the window. That record is then appended to the
                    // caller's method list. Without a response, loadUrl is the tracked URL, so the
                    // key matches the one addNetworkMethod built.
                    if (getNetworkMethodInfo(stringBuilder.toString(), windowStartUs, windowEndUs, list)) {
                        if (networkInfoBean.isResponse) {
                            arrayList.add(networkInfoBean);
                        } else  {
                            // Requests without a response are cut off at the end of the window
                            NetworkInfoBean clipped = new NetworkInfoBean();
                            clipped.startTimeUs = networkInfoBean.startTimeUs;
                            clipped.loadUrl =networkInfoBean.loadUrl;
                            clipped.url = networkInfoBean.url;
                            clipped.endTimeUs = windowEndUs;
                            clipped.uuid = networkInfoBean.uuid;
                            clipped.isResponse =networkInfoBean.isResponse;
                            arrayList.add(clipped);
                        }
                    }
                } else {
                    AgentLog.getInstance().info("AppStartUpService getNetworkInfoList filter ct %s st %s ni %s.", windowStartUs, windowEndUs, networkInfoBean);
                }
            }
        }
        return arrayList;
    }

    /**
     * Collects the cached thread info of each thread the given records ran on. Each thread appears
     * once, in the order its records are met, and threads missing from the cache are skipped.
     */
    private List<ThreadInfoBean> getThreadInfoList(List<MethodInfoBean> list) {
        List<ThreadInfoBean> arrayList = new ArrayList<>();
        synchronized (this.threadInfoCache) {
            for (MethodInfoBean methodInfoBean : list) {
                ThreadInfoBean threadInfoBean = this.threadInfoCache.get(Long.valueOf(methodInfoBean.mThreadId));
                if (threadInfoBean != null && !arrayList.contains(threadInfoBean)) {
                    arrayList.add(threadInfoBean);
                }
            }
        }
        return arrayList;
    }

    /**
     * Hands the event to the agent thread's handler with the given what code. When the handler is
     * not ready, or sending throws, the event is lost without notice.
     */
    private void postEvent(int what, MethodEvent methodEvent) {
        try {
            if (isHandlerReady()) {
                Message obtainMessage = this.handler.obtainMessage(what);
                obtainMessage.obj = methodEvent;
                this.handler.sendMessage(obtainMessage);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Double-checked under the flag's lock, so concurrent callers fix the load time once.
     * mLoadTimeUs is toUs(uptimeMs) minus mStartTimeUs; after onColdStart the start is 0, so the
     * load time is the whole uptime in µs unless a background shift moved the start. Any network
     * start still pending is then recorded as unanswered, ending at uptimeMs. With no result bean
     * the flag stays false, so a later call can still compute it.
     */
    private void finishLoadTime(long uptimeMs) {
        try {
            if (!this.loadTimeCalculated.get()) {
                synchronized (this.loadTimeCalculated) {
                    if (this.loadTimeCalculated.get()) {
                        return;
                    }

                    if (this.appStartResult != null) {
                        this.appStartResult.mLoadTimeUs = TimeUtils.toUs(uptimeMs) - this.appStartResult.mStartTimeUs;
                        networkStandard =DeviceStateManager.getInstance().getNetworkStandard();
                        flushPendingNetworks(uptimeMs);
                        loadTimeCalculated.set(true);
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Pairs events by key. Event type 0 stores the opening event in a pending map, and event type
     * 1 looks up its opening partner and records the pair. Types other than 0 and 1 are ignored.
     */
    private void handleMethodEvent(MethodEvent methodEvent) {
        switch (methodEvent.getEventType()) {
            case 0:
                if (methodEvent != null) {
                    try {
                        // recordLaunchTime is recorded at once as a zero-length record ending at
                        // its own timestamp, with no closing event needed and regardless of
                        // ignoreRecording.
                        if ("recordLaunchTime".equals(methodEvent.getMethodName())) {
                            addThreadInfo(methodEvent);
                            addMethodInfo(methodEvent, methodEvent.getTimestamp());
                            break;
                        }
                        if (methodEvent.getMethodType() == 1) {
                            MethodTrackData methodTrackData = (MethodTrackData) methodEvent;
                            String key = "";
                            if (methodTrackData.getUrl() != null) {
                                key = "" + methodTrackData.getUrl();
                            }
                            if (methodTrackData.getUuid() != null) {
                                key = key + methodTrackData.getUuid();
                            }
                            // For a duplicate key the first start is kept and later ones are
                            // dropped.
                            if (!this.pendingNetworks.containsKey(key)) {
                                this.pendingNetworks.put(key, methodTrackData);
                            }
                            break;
                        }
                        // Example key: object "Main", no class, method "onCreate", thread 2 gives
                        // "MainonCreate2". Including the thread id lets the same method run open
                        // on two threads at once.
                        String key = "";
                        if (methodEvent.getObjectName() != null) {
                            key = "" + methodEvent.getObjectName();
                        }
                        if (methodEvent.getClassName() != null) {
                            key = key + methodEvent.getClassName();
                        }
                        String methodKey = (methodEvent.getMethodName() != null ? key + methodEvent.getMethodName() : key) + methodEvent.getThreadId();
                        if (!this.pendingMethods.containsKey(methodKey)) {
                            this.pendingMethods.put(methodKey, methodEvent);
                        }
                    } catch (Throwable th) {
                        AgentLog.getInstance().error("AppStartUpService is error %s.", th.getMessage());
                    }
                }
                break;
            case 1:
                if (methodEvent != null) {
                    try {
                        if (methodEvent.getMethodType() == 1) {
                            MethodTrackData methodTrackData = (MethodTrackData) methodEvent;
                            String key = "";
                            if (methodTrackData.getUrl() != null) {
                                key = "" + methodTrackData.getUrl();
                            }
                            String networkKey = methodTrackData.getUuid() != null ? key + methodTrackData.getUuid() : key;
                            // The network start is only read, not removed, so
                            // processNetworkResponse can still match it or flushPendingNetworks
                            // can record it as unanswered.
                            MethodTrackData startData = this.pendingNetworks.get(networkKey);
                            if (startData == null) {
                                // A closing event with no known opening event is ignored.
                                return;
                            }
                            if (!this.ignoreRecording) {
                                addThreadInfo(startData);
                                addNetworkMethod(startData, methodTrackData);
                            }
                            break;
                        }
                        String key = "";
                        if (methodEvent.getObjectName() != null) {
                            key = "" + methodEvent.getObjectName();
                        }
                        if (methodEvent.getClassName() != null) {
                            key = key + methodEvent.getClassName();
                        }
                        String methodKey = (methodEvent.getMethodName() != null ? key + methodEvent.getMethodName() : key) + methodEvent.getThreadId();
                        MethodEvent startEvent = this.pendingMethods.get(methodKey);
                        if (startEvent == null) {
                            return;
                        }
                        // The opening event is removed even while recording is ignored, so it is
                        // not closed later by buildSnapshot.
                        this.pendingMethods.remove(methodKey);
                        if (!this.ignoreRecording) {
                            addThreadInfo(startEvent);
                            addLaunchMethod(startEvent, methodEvent);
                        }
                        return;
                    } catch (Throwable th) {
                        AgentLog.getInstance().error("AppStartUpService is error %s.", th.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records a method whose end is the given uptime in ms, as used for recordLaunchTime and for
     * events still open when a snapshot is built.
     */
    private void addMethodInfo(MethodEvent methodEvent, long endUptimeMs) {
        if (methodEvent == null) {
            return;
        }

        MethodInfoBean methodInfoBean = createMethodInfo(methodEvent, null, endUptimeMs);
        synchronized (this.methodInfoList) {
            if (this.methodInfoList.size() >= 100) {
                this.methodInfoList.remove(0);
            }
            this.methodInfoList.add(methodInfoBean);
        }
    }

    /**
     * Records a completed pair, taking the end from the closing event; a missing half records
     * nothing.
     */
    private void addLaunchMethod(MethodEvent methodEvent, MethodEvent endEvent) {
        if (methodEvent != null && endEvent != null) {
            MethodInfoBean methodInfoBean = createMethodInfo(methodEvent, endEvent, 0L);
            synchronized (this.methodInfoList) {
                if (this.methodInfoList.size() >= 100) {
                    this.methodInfoList.remove(0);
                }
                this.methodInfoList.add(methodInfoBean);
            }
        }
    }

    /**
     * Stores the method record of a network start and its closing event. When the cache already
     * holds 100 entries, it evicts whichever key the key-set iterator yields first.
     */
    private void addNetworkMethod(MethodTrackData methodTrackData, MethodTrackData endData) {
        if (methodTrackData != null && endData != null) {
            MethodInfoBean methodInfoBean = createMethodInfo(methodTrackData, endData, 0L);
            synchronized (this.networkMethodCache) {
                if (this.networkMethodCache.size() >= 100) {
                    String oldestKey = this.networkMethodCache.keySet().iterator().next();
                    this.networkMethodCache.remove(oldestKey);
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(methodTrackData.getUrl());
                stringBuilder.append(methodTrackData.getUuid());
                this.networkMethodCache.put(stringBuilder.toString(), methodInfoBean);
            }
        }
    }

    static void processNetworkResponse(AppStartUpService service, NetworkRequest networkRequest) {
        if (networkRequest != null) {
            // The response is matched by loadUrl plus uuid first, then by url plus uuid; a missing
            // uuid adds nothing, as in the start's key. Whichever key was tried last is removed, so
            // a response consumes its pending start even while recording is ignored.
            String uuid = networkRequest.uuid != null ? networkRequest.uuid : "";
            String key = networkRequest.loadUrl + uuid;
            MethodTrackData methodTrackData = service.pendingNetworks.get(key);
            if (methodTrackData == null) {
                key = networkRequest.url + uuid;
                methodTrackData = service.pendingNetworks.get(key);
            }
            service.pendingNetworks.remove(key);
            // On a match the request is stored with the response's end time, so the 0 passed as
            // endUptimeMs is not used.
            if (methodTrackData != null && !service.ignoreRecording) {
                AgentLog.getInstance().info("AppStartUpService NetworkInfo match success. url is %s.", methodTrackData.getUrl());
                service.addNetworkInfo(methodTrackData, networkRequest, 0L);
                return;
            }
            AgentLog.getInstance().info("AppStartUpService NetworkInfo match fail, beforeNet %s. afterNet %s", methodTrackData, networkRequest);
        }
    }

    /**
     * Applies a plain method event to the given service through the same pairing as all other
     * events.
     */
    static void processMethodEvent(AppStartUpService service, MethodEvent methodEvent) {
        service.handleMethodEvent(methodEvent);
    }

    /**
     * Handles launch milestones around the shared pairing. The cold-launch APP_LIFECYCLE opening
     * event may shift all times recorded so far. The LAUNCH_START_METHOD opening event starts a
     * new measurement. The LAUNCH_END_METHOD closing event stops recording and fixes the load
     * time. Any throwable is swallowed.
     */
    static void processActivityEvent(AppStartUpService service, ActivityEvent activityEvent) {
        try {
            if (service.appStartResult != null && service.appStartResult.isColdStart && ActivityEvent.APP_LIFECYCLE.equals(activityEvent.getMethodName()) && activityEvent.getEventType() == 0) {
                long launchTimeUs = TimeUtils.toUs(activityEvent.getTimestamp());
                // An APP_LIFECYCLE opening event at 20,000,000 µs of uptime or later means the
                // process ran before the launch. Example: onAppCreate at 1,500,000 µs and this
                // event at 30,000,000 µs give a running time of 28,500,000 µs. That value becomes
                // the start, and every method, network and cached network-method record moves
                // forward by it.
                if (launchTimeUs >= 20000000L) {
                    // The process ran in the background before the launch; shift the start and all recorded times
                    AppStartResultBean result = service.appStartResult;
                    long runningTimeUs = launchTimeUs - service.appStartToCreateUs;
                    service.bgRunningTimeUs = runningTimeUs;
                    service.newColdStartTimeUs = runningTimeUs;
                    result.mStartTimeUs = runningTimeUs;
                    AgentLog.getInstance().info("AppStartUpService loadTime max is %s, brBgRunningTime %s. appStartToCreateUs %s. newColdStartTimeUs %s",
                            launchTimeUs, service.bgRunningTimeUs, service.appStartToCreateUs, service.newColdStartTimeUs);
                    // Records move only for a positive running time. If appStartToCreateUs is
                    // larger than the launch time, the start is still set but the records keep
                    // their times.
                    if (service.bgRunningTimeUs > 0L) {
                        if (!service.networkInfoList.isEmpty()) {
                            synchronized (service.networkInfoList) {
                                for (NetworkInfoBean networkInfoBean : service.networkInfoList) {
                                    if (networkInfoBean != null) {
                                        networkInfoBean.startTimeUs += service.bgRunningTimeUs;
                                        networkInfoBean.endTimeUs += service.bgRunningTimeUs;
                                    }
                                }
                            }
                        }
                        if (!service.methodInfoList.isEmpty()) {
                            synchronized (service.methodInfoList) {
                                for (MethodInfoBean methodInfoBean : service.methodInfoList) {
                                    if (methodInfoBean != null) {
                                        methodInfoBean.mStartTimeUs += service.bgRunningTimeUs;
                                        methodInfoBean.mEndTimeUs += service.bgRunningTimeUs;
                                    }
                                }
                            }
                        }
                        if (!service.networkMethodCache.isEmpty()) {
                            synchronized (service.networkMethodCache) {
                                for (MethodInfoBean methodInfoBean : service.networkMethodCache.values()) {
                                    if (methodInfoBean != null) {
                                        methodInfoBean.mStartTimeUs += service.bgRunningTimeUs;
                                        methodInfoBean.mEndTimeUs += service.bgRunningTimeUs;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    service.bgRunningTimeUs = 0L;
                    service.appStartToCreateUs = 0L;
                }
            }
            if (ActivityEvent.LAUNCH_START_METHOD.equals(activityEvent.getMethodName()) && activityEvent.getEventType() == 0) {
                // This replaces any earlier result with a new bean whose cold and warm flags are
                // not set here, and re-arms finishLoadTime.
                service.appStartResult = new AppStartResultBean();
                service.appStartResult.mStartTimeUs = TimeUtils.toUs(activityEvent.getTimestamp());
                service.loadTimeCalculated.set(false);
            }
            // Pairing runs before the end check, so the LAUNCH_END_METHOD closing event is still
            // recorded before ignoreRecording is set.
            service.handleMethodEvent(activityEvent);
            if (ActivityEvent.LAUNCH_END_METHOD.equals(activityEvent.getMethodName()) && 1 == activityEvent.getEventType()) {
                service.ignoreRecording = true;
                service.finishLoadTime(activityEvent.getTimestamp());
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Builds an activity event stamped with the calling thread's name and id, with thread type 0
     * on the main looper and 1 elsewhere, and posts it with what code 1.
     */
    private void sendStartEvent(String currentActivityName, String methodName, int eventType, long uptimeMili) {
        ActivityEvent activityEvent = new ActivityEvent();
        activityEvent.setName(currentActivityName);
        activityEvent.setTimestamp(uptimeMili);
        activityEvent.setMethodName(methodName);
        activityEvent.setEventType(eventType);
        activityEvent.setThreadName(Thread.currentThread().getName());
        activityEvent.setThreadId(Thread.currentThread().getId());
        activityEvent.setStatus(0);
        activityEvent.setThreadType(Looper.myLooper() != Looper.getMainLooper() ? 1 : 0);
        postEvent(1, activityEvent);
    }

    /**
     * Returns true only if the cached record for key overlaps the window, using the same test as
     * getNetworkInfoList. On a match the record is removed from the cache and appended to
     * methodList. A second request under the same key in the same snapshot therefore finds nothing
     * and is left out.
     */
    private boolean getNetworkMethodInfo(String key, long startTimeUs, long endTimeUs, List<MethodInfoBean> methodList) {
        MethodInfoBean methodInfoBean = this.networkMethodCache.get(key);
        if (methodInfoBean == null || methodList == null) {
            return false;
        }

        if (!((methodInfoBean.mStartTimeUs <= startTimeUs && methodInfoBean.mEndTimeUs > startTimeUs) || ((methodInfoBean.mStartTimeUs >= startTimeUs && methodInfoBean.mEndTimeUs <= endTimeUs) || (methodInfoBean.mStartTimeUs < endTimeUs && methodInfoBean.mEndTimeUs >= endTimeUs)))) {
            AgentLog.getInstance().info("AppStartUpService getNetworkMethodInfo filter ct %s st %s mib %s.", startTimeUs, endTimeUs, methodInfoBean);
            return false;
        }


        synchronized (this.networkMethodCache) {
            this.networkMethodCache.remove(key);
            methodList.add(methodInfoBean);
        }

        return true;
    }

    /**
     * Order matters here. Open methods are first closed at the current uptime and pending network
     * starts flushed as unanswered, so in-flight work appears. The method list is built before the
     * network list, because the network list appends network method records to it. The thread list
     * comes last, so it also covers the threads of those records.
     */
    private SnapshotBean buildSnapshot(long windowStartUs, long windowEndUs) {
        SnapshotBean snapshotBean = new SnapshotBean();
        long uptimeMillis = SystemClock.uptimeMillis();
        if (!this.pendingMethods.isEmpty()) {
            synchronized (this.pendingMethods) {
                Iterator<Map.Entry<String, MethodEvent>> it = this.pendingMethods.entrySet().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    MethodEvent methodEvent = it.next().getValue();
                    if (methodEvent != null) {
                        addThreadInfo(methodEvent);
                        addMethodInfo( methodEvent, uptimeMillis);
                    }
                    // Each pending method is removed after it is recorded, so the pending map is
                    // empty afterwards.
                    it.remove();
                }
            }
        }
        flushPendingNetworks(SystemClock.uptimeMillis());
        snapshotBean.mMethodInfo =getMethodInfoList(windowStartUs, windowEndUs);
        snapshotBean.mNetworkInfo =getNetworkInfoList(windowStartUs, windowEndUs, snapshotBean.mMethodInfo);
        snapshotBean.mThreadInfo =getThreadInfoList(snapshotBean.mMethodInfo);
        snapshotBean.mDeviceStateInfo =DeviceStateManager.getInstance().getDeviceState();
        snapshotBean.mNetworkStandard = networkStandard;
        return snapshotBean;
    }

    /**
     * Turns every pending network start into an unanswered request entry ending at endTimeMs and
     * empties the map. Any throwable is swallowed.
     */
    private void flushPendingNetworks(long endTimeMs) {
        if (this.pendingNetworks.isEmpty()) {
            return;
        }
        try {
            synchronized (this.pendingNetworks) {
                Iterator<Map.Entry<String, MethodTrackData>> it = this.pendingNetworks.entrySet().iterator();
                while (it.hasNext()) {
                    MethodTrackData methodTrackData = it.next().getValue();
                    if (methodTrackData != null) {
                        AgentLog.getInstance().info("AppStartUpService addNetworkCache need add beforemi %s. ast %s", methodTrackData, TimeUtils.getInstance().getAgentStartTime());
                        addNetworkInfo( methodTrackData, null, endTimeMs);
                    } else {
                        AgentLog.getInstance().info("AppStartUpService addNetworkCache no need add beforemi %s. ast %s", methodTrackData, TimeUtils.getInstance().getAgentStartTime());
                    }
                    it.remove();
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Keeps the first thread info seen for each thread id, with both times 0. When the cache
     * already holds 100 entries, the first key from its iterator is evicted.
     */
    private void addThreadInfo(MethodEvent methodEvent) {
        if (methodEvent == null) {
            return;
        }
        try {
            long threadId = methodEvent.getThreadId();
            if (threadInfoCache.containsKey(threadId)) {
                return;
            }
            ThreadInfoBean threadInfoBean = new ThreadInfoBean();
            threadInfoBean.mStartTimeUs = 0;
            threadInfoBean.mEndTimeUs = 0;
            threadInfoBean.mName = methodEvent.getThreadName();
            threadInfoBean.mId = methodEvent.getThreadId();
            threadInfoBean.mType = methodEvent.getThreadType();
            synchronized (threadInfoCache) {
                if (threadInfoCache.size() >= 100) {
                    long oldestThreadId = threadInfoCache.keySet().iterator().next();
                    threadInfoCache.remove(Long.valueOf(oldestThreadId));
                }
                threadInfoCache.put(methodEvent.getThreadId(), threadInfoBean);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only network tracks (method type 1) are stored, and a full list first drops its earliest
     * entry.
     */
    final void addNetworkInfo(MethodEvent methodEvent, MethodEvent response, long endUptimeMs) {
        if (methodEvent != null && methodEvent.getMethodType() == 1) {
            String uuid;
            NetworkInfoBean networkInfoBean = new NetworkInfoBean();
            // With a response, the end is the response's endTimeMs. Without one, the end is endUptimeMs, or
            // the current uptime when endUptimeMs is 0, and isResponse is false.
            if (response != null && (response instanceof NetworkRequest)) {
                NetworkRequest networkRequest = (NetworkRequest) response;
                networkInfoBean.loadUrl = networkRequest.loadUrl;
                networkInfoBean.url =  networkRequest.url;
                networkInfoBean.startTimeUs = TimeUtils.toUs(methodEvent.getTimestamp());
                networkInfoBean.endTimeUs = TimeUtils.toUs(networkRequest.endTimeMs);
                networkInfoBean.isResponse = true;
                // The uuid always comes from the tracked start, not from the response.
                uuid = ((MethodTrackData) methodEvent).getUuid();
            } else {
                MethodTrackData methodTrackData = (MethodTrackData) methodEvent;
                networkInfoBean.loadUrl = methodTrackData.getUrl();
                networkInfoBean.url = methodTrackData.getUrl();
                networkInfoBean.startTimeUs = TimeUtils.toUs(methodEvent.getTimestamp());

                if (endUptimeMs == 0) {
                    endUptimeMs = SystemClock.uptimeMillis();
                }

                networkInfoBean.endTimeUs = TimeUtils.toUs(endUptimeMs);
                networkInfoBean.isResponse = false;
                uuid = methodTrackData.getUuid();
            }

            networkInfoBean.uuid = uuid;
            synchronized (this.networkInfoList) {
                if (this.networkInfoList.size() >= 100) {
                    this.networkInfoList.remove(0);
                }
                this.networkInfoList.add(networkInfoBean);
            }
        }
    }

    /**
     * Both the agent's main handler and this service's handler must exist and have loopers; any
     * throwable counts as not ready.
     */
    private boolean isHandlerReady() {
        boolean ready = false;
        try {
            if (!(AgentThreadManager.getInstance().getMainHandler() == null || AgentThreadManager.getInstance().getMainHandler().getLooper() == null || this.handler == null || this.handler.getLooper() == null)) {
                ready = true;
            }
        } catch (Throwable th) {
        }
        return ready;
    }

    /**
     * Returns the launch result at most once, because a successful read ends in reset. It returns
     * null while reporting is off, when there is no result, or when the result is neither cold nor
     * warm. needAllData forces the load time to be fixed now; without it, a load time not yet
     * fixed yields null and nothing is cleared.
     */
    final AppStartResultBean getStartUpBean(boolean needAllData) {
        AgentLog.getInstance().info("AppStartUpService addStartUpBean %s, agentStartTime %s, activity %s reportSwitch %s. needAllData %s.", this.appStartResult, TimeUtils.getInstance().getAgentStartTime(), ActivityManagerHelper.getInstance().getCurrentActivity(), TimeUtils.getInstance().isReportSwitchOn(), needAllData);
        if (!TimeUtils.getInstance().isReportSwitchOn()) {
            return null;
        }
        try {
            if (this.appStartResult == null || !(this.appStartResult.isWarnStart || this.appStartResult.isColdStart)) {
                return null;
            }
            if (needAllData) {
                finishLoadTime(SystemClock.uptimeMillis());
            }
            AppStartResultBean appStartResultBean = null;
            if (!(this.appStartResult == null || this.appStartResult.mLoadTimeUs <= 0)) {
                SnapshotBean snapshotBean;
                AppStartResultBean result = this.appStartResult;
                // Example: a cold load of 6,200,000 µs gives 6,200 ms, which is at least 5,000, so
                // the snapshot covers 0..6,200,000. When a background shift happened, the window
                // starts at the shifted start instead.
                if (result.isColdStart && (result.mLoadTimeUs / 1000) >= this.coldStartThreshold.get()) {
                    if (bgRunningTimeUs > 0 && newColdStartTimeUs > 0) {
                        snapshotBean = buildSnapshot(newColdStartTimeUs, newColdStartTimeUs + result.mLoadTimeUs);
                    } else {
                        snapshotBean = buildSnapshot(0, result.mLoadTimeUs);
                    }
                    result.mSnapshotBean = snapshotBean;
                } else if (result.isWarnStart && (result.mLoadTimeUs / 1000) >= this.warmStartThreshold.get()) {
                    result.mSnapshotBean = buildSnapshot(result.mStartTimeUs, result.mStartTimeUs + result.mLoadTimeUs);
                }
                // reset detaches the result from the service, so the returned bean is no longer
                // changed by later events.
                reset();
                appStartResultBean = result;
            }
            return appStartResultBean;
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Posts an attachBaseContext closing event under launcherName at the current uptime.
     */
    final void onAttachBaseContext() {
        sendStartEvent(launcherName, "attachBaseContext", 1, SystemClock.uptimeMillis());
    }

    final void setColdStartThreshold(int threshholdFromServer) {
        coldStartThreshold.getAndSet(threshholdFromServer);
    }

    /**
     * Starts a cold-launch result at start 0, so its load time runs from uptime zero unless
     * processActivityEvent moves the start. The launcher name comes from the context's class, and
     * an opening event is posted with the caller's timestamp and method name.
     */
    final void onColdStart(Context context, long startTimetamp, String methodName) {
        this.appStartResult = new AppStartResultBean();
        this.appStartResult.mStartTimeUs = 0;
        this.appStartResult.isColdStart = true;
        if (context != null) {
            this.launcherName = StringUtils.getShortName(context.getClass().getName());
        }
        sendStartEvent(this.launcherName, methodName, 0, startTimetamp);
    }

    /**
     * Coming to the foreground more than 30,000 ms after going to the background marks the current
     * result as a warm start. Example: background at 100,000 ms and foreground at 140,000 ms.
     * Going to the background notes the time and turns recording back on.
     */
    final void onAppState(AppState st) {
        try {
            if (st == AppState.FOREGROUND) {
                if (this.backgroundTime > 0 && SystemClock.uptimeMillis() - this.backgroundTime > 30000 && this.appStartResult != null) {
                    this.appStartResult.isWarnStart = true;
                }

                if (this.backgroundTime > 0) {
                    AgentLog.getInstance().info("AppStartUpService activity is %s, background time is %s.", ActivityManagerHelper.getInstance().getCurrentActivity(), Long.valueOf(SystemClock.uptimeMillis() - this.backgroundTime));
                }
            } else if (st == AppState.BACKGROUND) {
                this.backgroundTime = SystemClock.uptimeMillis();
                this.ignoreRecording = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The start is stored in pendingNetworks until a response, a closing event or a flush handles
     * it.
     */
    final void onNetworkStart(MethodTrackData methodTrackData) {
        postEvent(3, methodTrackData);
    }

    /**
     * Copies the response metrics into a NetworkRequest, whose loadUrl, url and uuid are later
     * used to find the pending start.
     */
    final void onNetworkRequest(MetricsListener metricsListener) {
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.loadUrl = metricsListener.getLoadUrl();
        networkRequest.url = metricsListener.getUrl();
        networkRequest.uuid = metricsListener.getUuid();
        networkRequest.statusCode = metricsListener.getStatusCode();
        networkRequest.bytesSent = metricsListener.getBytesSent();
        networkRequest.endTimeMs = metricsListener.getEndTimeMs();
        postEvent(4, networkRequest);
    }

    final void onActivityEvent(ActivityEvent activityEvent) {
        postEvent(2, activityEvent);
    }

    public final void onCustomEvent(CustomEvent customEvent) {
        postEvent(5, customEvent);
    }

    /**
     * Posts the APP_LIFECYCLE opening event that processActivityEvent checks for a background
     * start before a cold launch.
     */
    final void onLaunchStart(String className) {
        if (className != null) {
            this.launcherName = StringUtils.getShortName(className);
        }
        sendStartEvent(className, ActivityEvent.APP_LIFECYCLE, 0, SystemClock.uptimeMillis());
    }

    final void setWarmStartThreshold(int threshholdFromServer) {
        warmStartThreshold.getAndSet(threshholdFromServer);
    }


    /**
     * Posts the APP_LIFECYCLE closing event and keeps the time in µs as the base for the
     * background shift.
     */
    final void onAppCreate(String className) {
        long timestamp = SystemClock.uptimeMillis();
        sendStartEvent(className, ActivityEvent.APP_LIFECYCLE, 1, timestamp);
        appStartToCreateUs = TimeUtils.toUs(timestamp);
    }

    final boolean isIgnoring() {
        return ignoreRecording;
    }

    /**
     * Clears the result, the derived times and all collections. ignoreRecording,
     * loadTimeCalculated, launcherName, backgroundTime, networkStandard and the thresholds are
     * kept, so only the next LAUNCH_START_METHOD event re-arms finishLoadTime.
     */
    final void reset() {
        this.appStartResult = null;
        appStartToCreateUs = 0;
        bgRunningTimeUs = 0;
        newColdStartTimeUs = 0;
        this.methodInfoList.clear();
        this.threadInfoCache.clear();
        this.networkInfoList.clear();
        this.pendingMethods.clear();
        this.pendingNetworks.clear();
        this.networkMethodCache.clear();
    }
}
