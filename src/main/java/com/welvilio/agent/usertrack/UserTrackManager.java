/*
 * Records a trail of the user's navigation and actions. Activity lifecycle events, fragment
 * lifecycle and visibility events, and tracked method calls are posted by callers to a background
 * HandlerThread. There, the handlers add FunctionBean entries to a per-page or per-fragment list
 * and turn each list into a UserTrackBean when that page or fragment stops being shown. Finished
 * beans go into a bounded tracks list; when it overflows, the oldest bean is dropped or, if the
 * upload cursor had not reached it yet, moved to pendingTracks. recordLimit bounds what getTracks
 * returns, and uploadLimit bounds each batch from getTracksForUpload. startWorker must run first,
 * because events sent while no worker is ready are dropped.
 */
package com.welvilio.agent.usertrack;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import com.welvilio.agent.member.MemberManager;
import com.welvilio.agent.android.business.entity.FunctionBean;
import com.welvilio.agent.android.business.entity.UserTrackBean;
import com.welvilio.agent.log.AgentLog;
import com.welvilio.agent.config.AgentCore;
import com.welvilio.agent.config.TimeUtils;
import com.welvilio.agent.event.MethodEvent;
import com.welvilio.agent.method.MethodTrackData;
import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.custom.CustomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single instance reached through getInstance; the private constructor leaves only Holder able to
 * create it.
 */
public class UserTrackManager {
    private static final String ACTIVITY_DATA_KEY = "activity_data";
    /**
     * Cap on each function list, applied in addFunction by evicting the first entry;
     * getOrCreateFragmentTrack uses the same number as a literal for fragment entries.
     */
    private static final int MAX_FUNCTION_COUNT = 50;
    private static final String METHOD_DATA_KEY = "method_data";
    private static final String FRAGMENT_DATA_KEY = "fragment_data";
    /**
     * Values for Message.what, dispatched by UserTrackHandler to the matching handle method.
     */
    private static final byte MSG_ACTIVITY = 1;
    private static final byte MSG_FRAGMENT = 2;
    private static final byte MSG_METHOD = 3;
    /**
     * Hash of the fragment that last received a status-0 event; buildCurrentTrack uses it to
     * choose between fragment and page, and resets set it back to 0.
     */
    private int currentFragmentHash;
    private String currentActivityName = "Launcher";
    /**
     * Number of finished beans getTracks returns, 20 by default; 0 makes getTracks and
     * getTracksWithCurrent return empty arrays.
     */
    private final AtomicInteger recordLimit = new AtomicInteger(20);
    /**
     * Largest batch getTracksForUpload hands out; the default 0 means nothing is handed out and
     * evicted beans are not kept as pending.
     */
    private final AtomicInteger uploadLimit = new AtomicInteger(0);
    /**
     * Start and end of the current activity page, both taken through normalizeTime; 0 means not
     * yet set.
     */
    private long pageEndTime;
    private long pageStartTime;
    /**
     * Event name joined with status for the last handled event, so an identical event arriving
     * next is skipped.
     */
    private volatile String lastActivityKey = "";
    private volatile String lastMethodKey = "";
    /**
     * Index in tracks of the first bean not yet handed out for upload; saveTrack decrements it on
     * each eviction, so it can drop below 0.
     */
    private volatile AtomicInteger uploadCursor = new AtomicInteger(0);
    /**
     * Fragment state keyed by fragment hash, holding at most 50 entries.
     */
    private final SparseArray<FragmentUserTrack> fragmentTracks;
    /**
     * Finished beans, oldest first, capped at getMaxCacheSize by saveTrack.
     */
    private final List<UserTrackBean> tracks = Collections.synchronizedList(new LinkedList<UserTrackBean>());
    /**
     * Beans evicted from tracks before the upload cursor reached them, handed out first by the
     * next getTracksForUpload.
     */
    private final List<UserTrackBean> pendingTracks = Collections.synchronizedList(new LinkedList<UserTrackBean>());
    /**
     * Function list of the current activity page, for actions not attributed to a fragment.
     */
    private final List<FunctionBean> functions;
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Creating the instance is deferred to the first load of Holder.
     */
    public static UserTrackManager getInstance() {
        return UserTrackManager.Holder.INSTANCE;
    }


    /**
     * Passes the uptime through TimeUtils.convertTime and replaces any non-positive result with
     * 10000, so every stored time is positive and passes the greater-than-zero checks in
     * saveTrack.
     */
    private static long normalizeTime(long uptimeMs) {
        long time = TimeUtils.convertTime(uptimeMs);
        if (time <= 0L) {
            return 10000L;
        }
        return time;
    }

    private UserTrackManager() {
        this.fragmentTracks = new SparseArray();
        this.functions = new ArrayList();
    }

    /**
     * Wraps the event in a one-entry Bundle under the given key and posts it to the worker. When
     * the worker is not ready the event is silently dropped, and any throwable is swallowed.
     * Readiness is checked again right before sending, after the Bundle has been built.
     */
    private void sendMessage(byte what, String key, MethodEvent event) {
        try {
            if (!isWorkerReady()) {
                return;
            }
            Message localMessage = this.workerHandler.obtainMessage(what);
            Bundle localBundle = new Bundle(1);
            localBundle.putSerializable(key, event);
            localMessage.setData(localBundle);
            if (isWorkerReady()) {
                this.workerHandler.sendMessage(localMessage);
            }
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * Looks up the fragment state by hash under the fragmentTracks lock and creates it when
     * missing. The activity name is overwritten on every call, so the entry follows the activity
     * of its latest event. The result is null only when an exception occurs.
     */
    private FragmentUserTrack getOrCreateFragmentTrack(CustomEvent paramCustomEvent) {
        FragmentUserTrack localFragmentUserTrack = null;
        try {
            synchronized (this.fragmentTracks) {
                FragmentUserTrack existing = this.fragmentTracks.get(paramCustomEvent.getFragmentHash());
                if (existing == null) {
                    localFragmentUserTrack = new FragmentUserTrack();
                    localFragmentUserTrack.hash = paramCustomEvent.getFragmentHash();
                    localFragmentUserTrack.fragmentName = paramCustomEvent.getFragmentName();
                    localFragmentUserTrack.functions = new ArrayList();
                    // SparseArray keeps keys sorted, so removeAt(0) drops the entry with the
                    // smallest hash, not the oldest one.
                    if (this.fragmentTracks.size() >= 50)
                        this.fragmentTracks.removeAt(0);
                    this.fragmentTracks.put(paramCustomEvent.getFragmentHash(), localFragmentUserTrack);
                } else {
                    localFragmentUserTrack = existing;
                }
                localFragmentUserTrack.activityName = paramCustomEvent.getActivityName();
                return localFragmentUserTrack;
            }
        } catch (Exception localException) {
        }
        return localFragmentUserTrack;
    }

    /**
     * Appends a FunctionBean to the given list, dropping the first entry once the list holds
     * MAX_FUNCTION_COUNT. For example, a list of 50 loses index 0 and stays at 50 after the add. A
     * null list discards the bean.
     */
    private static void addFunction(long startTime, String className, String event, List<FunctionBean> functions) {
        try {
            FunctionBean localFunctionBean = new FunctionBean();
            localFunctionBean.mStartTime = startTime;
            localFunctionBean.mClassName = className;
            localFunctionBean.mEvent = event;
            if (functions == null) {
                return;
            }
            if (functions.size() >= MAX_FUNCTION_COUNT) {
                functions.remove(0);
            }
            functions.add(localFunctionBean);
        } catch (Throwable localThrowable) {
        }

    }

    /**
     * Only type 5 gets details appended. Example: event "onClick", owner "Main", target "btn" and
     * id "3" give "onClick(Main,btn#3)". The parenthesis opens and closes only when an owner is
     * present, so with no owner the same data gives "onClickbtn#3".
     */
    private static String describeMethod(MethodTrackData paramMethodTrackData) {
        String str = paramMethodTrackData.getEvent();
        if (paramMethodTrackData.getType() == 5) {
            boolean bool = false;
            if (paramMethodTrackData.getOwnerName() != null) {
                bool = true;
                str = str + "(" + paramMethodTrackData.getOwnerName() + ",";
            }
            if (paramMethodTrackData.getTargetName() != null) {
                str = str + paramMethodTrackData.getTargetName();
            }
            if (paramMethodTrackData.getTargetId() != null) {
                str = str + "#" + paramMethodTrackData.getTargetId();
            }
            if (bool) {
                str = str + ")";
            }
        }
        return str;
    }

    /**
     * Runs on the worker thread. Status-0 events record page start and page functions. A status-1
     * ON_PAUSE closes the page: it saves a page bean and resets all page and fragment state. The
     * duplicate check compares event plus status with the previous activity event.
     */
    private void handleActivityTrack(ActivityEvent paramActivityEvent) {
        if ((paramActivityEvent == null) || this.lastActivityKey.equals(paramActivityEvent.getEvent() + paramActivityEvent.getStatus())) {
            return;
        }
        // Set before the switch, so the page bean saved below carries this event's activity name.
        this.currentActivityName = paramActivityEvent.getActivityName();
        switch (paramActivityEvent.getStatus()) {
            case 0:
                if (ActivityEvent.ON_RESUME.equals(paramActivityEvent.getEvent()))
                    this.pageStartTime = normalizeTime(paramActivityEvent.getTime());
                if ((ActivityEvent.ON_CREATE.equals(paramActivityEvent.getEvent())) || (ActivityEvent.ON_RESTART.equals(paramActivityEvent.getEvent())) || (ActivityEvent.ON_RESUME.equals(paramActivityEvent.getEvent())) || (ActivityEvent.ON_PAUSE.equals(paramActivityEvent.getEvent()))) {
                    addFunction(normalizeTime(paramActivityEvent.getTime()), paramActivityEvent.getActivityName(), paramActivityEvent.getEvent(), this.functions);
                }
                break;
            case 1:
                if (ActivityEvent.ON_PAUSE.equals(paramActivityEvent.getEvent())) {
                    this.pageEndTime = normalizeTime(paramActivityEvent.getTime());
                    // The page is saved before the reset because saveTrack reads the page times,
                    // currentActivityName and functions; the bean copies the functions, so
                    // clearing them afterwards does not empty it.
                    saveTrack(null);
                    this.currentFragmentHash = 0;
                    this.currentActivityName = "Launcher";
                    this.pageStartTime = 0L;
                    this.pageEndTime = 0L;
                    this.functions.clear();
                    // Fragment state of the closed page is dropped as well; fragments not saved
                    // earlier by a hide, hint or pause lose their functions here.
                    this.fragmentTracks.clear();
                }
                break;
            default:
                break;
        }
        this.lastActivityKey = "";
        this.lastActivityKey = (paramActivityEvent.getEvent() + paramActivityEvent.getStatus());
    }

    /**
     * Runs on the worker thread and handles only status-0 events, with no duplicate check.
     * ON_RESUME, showing and visible hints start a visit; hiding, hint false and a pause of a
     * visible fragment end it and save a fragment bean.
     */
    private void handleFragmentTrack(CustomEvent paramCustomEvent) {
        if (paramCustomEvent == null) {
            return;
        }
        try {
            if (paramCustomEvent.getStatus() != 0) {
                return;
            }
            this.currentFragmentHash = paramCustomEvent.getFragmentHash();
            FragmentUserTrack localFragmentUserTrack = getOrCreateFragmentTrack(paramCustomEvent);
            if (localFragmentUserTrack == null) {
                return;
            }
            if ((CustomEvent.ON_CREATE.equals(paramCustomEvent.getEvent())) || (CustomEvent.ON_RESUME.equals(paramCustomEvent.getEvent())))
                addFunction(normalizeTime(paramCustomEvent.getTime()), paramCustomEvent.getFragmentName(), paramCustomEvent.getEvent(), localFragmentUserTrack.functions);
            if (CustomEvent.ON_RESUME.equals(paramCustomEvent.getEvent())) {
                localFragmentUserTrack.startTimeUs = normalizeTime(paramCustomEvent.getTime());
                // Once a setUserVisibleHint event has been seen for this fragment, ON_RESUME no
                // longer marks it visible; visibility then follows the hint alone.
                if (!localFragmentUserTrack.hasUserVisibleHint) {
                    localFragmentUserTrack.isVisible = true;
                }
                return;
            }
            if (CustomEvent.ON_HIDDEN_CHANGED.equals(paramCustomEvent.getEvent())) {
                if (paramCustomEvent.isHidden()) {
                    localFragmentUserTrack.endTimeUs = normalizeTime(paramCustomEvent.getTime());
                    localFragmentUserTrack.isVisible = false;
                    // saveTrack moves the functions into the bean and clears this fragment's list,
                    // so the next visit starts with an empty list.
                    saveTrack(localFragmentUserTrack);
                } else {
                    localFragmentUserTrack.startTimeUs = normalizeTime(paramCustomEvent.getTime());
                    localFragmentUserTrack.isVisible = true;
                    // The event is stored as the event name followed by "/false", which keeps it
                    // apart from the plain event name.
                    addFunction(normalizeTime(paramCustomEvent.getTime()), paramCustomEvent.getFragmentName(), paramCustomEvent.getEvent() + "/" + paramCustomEvent.isHidden(), localFragmentUserTrack.functions);
                }
                return;
            }
            if (CustomEvent.SET_USER_VISIBLE_HINT.equals(paramCustomEvent.getEvent())) {
                localFragmentUserTrack.hasUserVisibleHint = true;
                if (paramCustomEvent.isVisibleToUser()) {
                    localFragmentUserTrack.startTimeUs = normalizeTime(paramCustomEvent.getTime());
                    localFragmentUserTrack.isVisible = true;
                    addFunction(normalizeTime(paramCustomEvent.getTime()), paramCustomEvent.getFragmentName(), paramCustomEvent.getEvent() + "/" + paramCustomEvent.isVisibleToUser(), localFragmentUserTrack.functions);
                    return;
                }
                if (!paramCustomEvent.isVisibleToUser()) {
                    localFragmentUserTrack.endTimeUs = normalizeTime(paramCustomEvent.getTime());
                    localFragmentUserTrack.isVisible = false;
                    saveTrack(localFragmentUserTrack);
                }
                return;
            }
            // Only a visible fragment is closed here, so a fragment already saved by a hide or a
            // false hint has isVisible false and is not saved a second time.
            if (CustomEvent.ON_PAUSE.equals(paramCustomEvent.getEvent())) {
                if ((localFragmentUserTrack != null) && (localFragmentUserTrack.isVisible)) {
                    localFragmentUserTrack.endTimeUs = normalizeTime(paramCustomEvent.getTime());
                    addFunction(normalizeTime(paramCustomEvent.getTime()), paramCustomEvent.getFragmentName(), paramCustomEvent.getEvent(), localFragmentUserTrack.functions);
                    saveTrack(localFragmentUserTrack);
                }
            }
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * Runs on the worker thread. Only type-5, status-0 calls that differ from the previous call's
     * event plus status are recorded. The dedupe key is updated for every non-null input,
     * including other types.
     */
    private void handleMethodTrack(MethodTrackData paramMethodTrackData) {
        if (paramMethodTrackData == null)
            return;
        try {
            if ((paramMethodTrackData.getType() == 5) && (paramMethodTrackData.getStatus() == 0) && (!this.lastMethodKey.equals(paramMethodTrackData.getEvent() + paramMethodTrackData.getStatus()))) {
                String name = paramMethodTrackData.getClassName();
                int length = 0;
                FragmentUserTrack fragment = null;
                synchronized (this.fragmentTracks) {
                    // Counts fragment entries whose name contains the calling class name and keeps
                    // the last match in key order. Example: class "Home" matches "HomeFragment"
                    // and "HomeListFragment", and the function goes to whichever has the larger
                    // hash.
                    for (int i = 0; i < this.fragmentTracks.size(); i++) {
                        UserTrackManager.FragmentUserTrack track = this.fragmentTracks.valueAt(i);
                        if ((track != null) && (track.fragmentName != null) && (track.fragmentName.contains(name)))
                        {
                            length++;
                            fragment = track;
                        }
                    }
                    if (length > 0) {
                        fragment = this.fragmentTracks.get(fragment.hash);
                        if (fragment != null) {
                            addFunction(normalizeTime(paramMethodTrackData.getTime()), paramMethodTrackData.getClassName(), describeMethod(paramMethodTrackData), fragment.functions);
                        }
                    }
                    else {
                        // With no matching fragment, the call belongs to the activity page.
                        addFunction(normalizeTime(paramMethodTrackData.getTime()), paramMethodTrackData.getClassName(), describeMethod(paramMethodTrackData), this.functions);
                    }
                }
            }
            this.lastMethodKey = "";
            this.lastMethodKey = (paramMethodTrackData.getEvent() + paramMethodTrackData.getStatus());
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * Builds a bean from a fragment, or from the page when passed null, and appends it to tracks.
     * A staying time is kept only when both times are positive and the end is later than the
     * start; otherwise start and staying time are both 0. Fragment functions are moved out, while
     * page functions are copied and left for the caller to clear.
     */
    private void saveTrack(FragmentUserTrack paramFragmentUserTrack) {
        UserTrackBean localUserTrackBean = null;
        try {
            synchronized ( this.tracks ) {
                if (paramFragmentUserTrack != null) {
                    if (paramFragmentUserTrack.activityName != null) {
                        UserTrackBean fragmentBean = new UserTrackBean();
                        if ((paramFragmentUserTrack.startTimeUs > 0L) && (paramFragmentUserTrack.endTimeUs > 0L) && (paramFragmentUserTrack.endTimeUs - paramFragmentUserTrack.startTimeUs > 0L)) {
                            fragmentBean.mStartTime = paramFragmentUserTrack.startTimeUs;
                            fragmentBean.mStayingTime = (paramFragmentUserTrack.endTimeUs - paramFragmentUserTrack.startTimeUs);
                        } else {
                            fragmentBean.mStartTime = 0L;
                            fragmentBean.mStayingTime = 0L;
                        }
                        fragmentBean.mActivityName = paramFragmentUserTrack.activityName;
                        fragmentBean.mFragmentName = paramFragmentUserTrack.fragmentName;
                        fragmentBean.mFunctions = new ArrayList();
                        if ((paramFragmentUserTrack.functions != null) && (paramFragmentUserTrack.functions.size() > 0)) {
                            fragmentBean.mFunctions.addAll(paramFragmentUserTrack.functions);
                            paramFragmentUserTrack.functions.clear();
                        }
                        localUserTrackBean = fragmentBean;
                    } else {
                        // A fragment with no activity name produces no bean.
                        return;
                    }
                } else {
                    UserTrackBean pageBean = new UserTrackBean();
                    if ((this.pageStartTime > 0L) && (this.pageEndTime > 0L) && (this.pageEndTime - this.pageStartTime > 0L)) {
                        pageBean.mStartTime = this.pageStartTime;
                        pageBean.mStayingTime = (this.pageEndTime - this.pageStartTime);
                    } else {
                        pageBean.mStartTime = 0L;
                        pageBean.mStayingTime = 0L;
                    }
                    pageBean.mActivityName = this.currentActivityName;
                    pageBean.mFragmentName = "";
                    pageBean.mFunctions = new ArrayList();
                    if (this.functions.size() > 0) {
                        pageBean.mFunctions.addAll(this.functions);
                    }
                    localUserTrackBean = pageBean;
                }
                AgentCore.getInstance();
                localUserTrackBean.mMemberId = MemberManager.getMemberId();
                // Overflow example: capacity 20, 20 tracks, cursor 0. The cursor becomes -1, so
                // the head was never handed out and moves to pendingTracks when uploadLimit is
                // above 0. With cursor 3 it becomes 2; the head was already uploaded and is simply
                // dropped, and the cursor still points at the same bean after the shift.
                if ((this.tracks.size() >= getMaxCacheSize()) && (this.tracks.size() > 0)) {
                    this.uploadCursor.getAndDecrement();
                    if ((this.uploadCursor.get() < 0) && (this.uploadLimit.get() > 0)) {
                        // pendingTracks loses its first entry only when it already holds more than
                        // the capacity, so it can reach capacity plus one.
                        if (this.pendingTracks.size() > getMaxCacheSize())
                            this.pendingTracks.remove(0);
                        this.pendingTracks.add(this.tracks.get(0));
                    }
                    this.tracks.remove(0);
                }
                this.tracks.add(localUserTrackBean);
            }
        }
        catch (Throwable localThrowable) {}
    }

    /**
     * Clears the same page and fragment state as the status-1 ON_PAUSE branch, without saving
     * anything first.
     */
    private void resetState() {
        this.currentFragmentHash = 0;
        this.currentActivityName = "Launcher";
        this.pageStartTime = 0L;
        this.pageEndTime = 0L;
        this.functions.clear();
        this.fragmentTracks.clear();
    }

    /**
     * Capacity of tracks is the larger of the two limits; when both are 0 the send methods post
     * nothing.
     */
    private int getMaxCacheSize() {
        return Math.max(this.recordLimit.get(), this.uploadLimit.get());
    }

    private int getRecordLimit() {
        return this.recordLimit.get();
    }

    private int getUploadLimit() {
        return this.uploadLimit.get();
    }

    /**
     * Stops the collecting service only when both limits are 0, the same check setUploadLimit
     * makes after changing its limit.
     */
    private void stopCollectIfIdle() {
        if ((this.recordLimit.get() == 0) && (this.uploadLimit.get() == 0))
            AgentCore.getInstance().getUserTrackService().stop();
    }

    /**
     * Prefers the fragment named by currentFragmentHash and falls back to the activity page. A
     * missing end time is filled with the current uptime and written back to the source. A
     * non-positive difference leaves mStayingTime at its default.
     */
    private UserTrackBean buildCurrentTrack() {
        UserTrackBean localUserTrackBean = new UserTrackBean();
        try {
            // currentFragmentHash is 0 after any reset, so unless a fragment was stored under hash
            // 0 this falls back to the page.
            FragmentUserTrack localFragmentUserTrack = this.fragmentTracks.get(this.currentFragmentHash);
            if (localFragmentUserTrack != null) {
                String activityName;
                if (localFragmentUserTrack.activityName != null)
                    activityName = localFragmentUserTrack.activityName;
                else
                    activityName = "Launcher";
                localUserTrackBean.mActivityName = activityName;
                localUserTrackBean.mStartTime = localFragmentUserTrack.startTimeUs;
                localUserTrackBean.mFragmentName = localFragmentUserTrack.fragmentName;
                // The filled end time stays stored, so repeated calls keep the first filled value
                // and the reported staying time does not grow; hide, hint and pause handling
                // overwrite it before saving.
                if (localFragmentUserTrack.endTimeUs <= 0L) {
                    localFragmentUserTrack.endTimeUs = normalizeTime(SystemClock.uptimeMillis());
                }
                if (localFragmentUserTrack.endTimeUs - localFragmentUserTrack.startTimeUs > 0L)
                    localUserTrackBean.mStayingTime = (localFragmentUserTrack.endTimeUs - localFragmentUserTrack.startTimeUs);
                localUserTrackBean.mFunctions = new ArrayList();
                if ((localFragmentUserTrack.functions != null) && (localFragmentUserTrack.functions.size() > 0))
                    localUserTrackBean.mFunctions.addAll(localFragmentUserTrack.functions);
            }
            else
            {
                String activityName = this.currentActivityName;
                if (activityName == null)
                    activityName = "Launcher";
                else
                    activityName = this.currentActivityName;
                localUserTrackBean.mActivityName = activityName;
                localUserTrackBean.mFragmentName = "";
                localUserTrackBean.mStartTime = this.pageStartTime;
                if (this.pageEndTime <= 0L) {
                    this.pageEndTime = normalizeTime(SystemClock.uptimeMillis());
                }
                if (this.pageEndTime - this.pageStartTime > 0L)
                    localUserTrackBean.mStayingTime = (this.pageEndTime - this.pageStartTime);
                localUserTrackBean.mFunctions = new ArrayList();
                // The page function list is copied as well, so a later page save still includes
                // these functions.
                if (this.functions.size() > 0)
                    localUserTrackBean.mFunctions.addAll(this.functions);
            }
            AgentCore.getInstance();
            localUserTrackBean.mMemberId = MemberManager.getMemberId();
        }
        catch (Throwable localThrowable) {}
        return localUserTrackBean;
    }

    /**
     * True only when the thread and handler both exist, the thread is alive and both loopers are
     * non-null; any throwable counts as not ready.
     */
    private boolean isWorkerReady() {
        boolean ready = false;
        try {
            if ((this.workerThread != null) && (this.workerHandler != null) && (this.workerThread.isAlive()) &&   (this.workerHandler.getLooper() != null)
                    && (this.workerThread.getLooper() != null)) {
                ready = true;
            }
        } catch (Throwable localThrowable) {
        }
        return ready ;
    }

    /**
     * Negative values are ignored. Unlike setUploadLimit, this does not stop the service when both
     * limits reach 0.
     */
    void setRecordLimit(int paramInt) {
        if (paramInt >= 0) {
            this.recordLimit.getAndSet(paramInt);
        }

    }

    /**
     * Each send method posts only while the cache capacity is above 0, so with both limits at 0
     * events never reach the worker.
     */
    void sendMethodTrack(MethodTrackData paramMethodTrackData) {
        if (getMaxCacheSize() > 0) {
            sendMessage(MSG_METHOD, METHOD_DATA_KEY, paramMethodTrackData);
        }
    }

    void sendActivityTrack(ActivityEvent paramActivityEvent) {
        if (getMaxCacheSize() > 0) {
            sendMessage(MSG_ACTIVITY, ACTIVITY_DATA_KEY, paramActivityEvent);
        }
    }

    void sendFragmentTrack(CustomEvent paramCustomEvent) {
        if (getMaxCacheSize() > 0) {
            sendMessage(MSG_FRAGMENT, FRAGMENT_DATA_KEY, paramCustomEvent);
        }
    }

    /**
     * Beans are not removed from tracks here; the cursor records how far the list has been handed
     * out. A non-positive uploadLimit returns an empty list and leaves the cursor unchanged.
     */
    List<UserTrackBean> getTracksForUpload() {
        List<UserTrackBean> result = new ArrayList();
        try {
            int uploadLimitTmp = getUploadLimit();
            if (uploadLimitTmp <= 0) {
                return result;
            }
            synchronized (this.tracks){
                // Pending beans come first and the rest of the limit is filled from the start of
                // tracks. Example: a limit of 5, 2 pending and 10 tracks returns the 2 pending
                // plus tracks 0 to 2, and the cursor becomes 3. Pending beans beyond the limit
                // stay pending for the next upload; the rest of pending is cleared.
                if (pendingTracks.size() > 0) {
                    if (this.pendingTracks.size() > uploadLimitTmp) {
                        for (int k = 0; k < uploadLimitTmp; k++)
                            result.add(this.pendingTracks.remove(0));
                        // Cursor 0 marks that no bean of tracks was handed out in this batch.
                        this.uploadCursor.getAndSet(0);
                        return result;
                    } else {
                        result.addAll(this.pendingTracks);
                        int i = uploadLimitTmp-this.pendingTracks.size();
                        // When the room left exceeds the number of tracks, every track is returned
                        // and the cursor moves to the end.
                        if (i > this.tracks.size()) {
                            result.addAll(this.tracks);
                            this.uploadCursor.getAndSet(this.tracks.size());
                        } else {
                            for (int j = 0; j < i; j++) {
                                result.add(this.tracks.get(j));
                            }
                            this.uploadCursor.getAndSet(i);
                        }
                    }
                    this.pendingTracks.clear();
                } else {
                    // Example: cursor 4, 10 tracks, limit 3. Since 6 beans remain, tracks 4 to 6
                    // are returned and the cursor becomes 7. The next call finds 3 left, returns
                    // tracks 7 to 9, and the cursor becomes 10. A negative cursor returns nothing
                    // here; only the pending branch or clearTracks set it again.
                    if (this.uploadCursor.get() >= 0) {
                        if (this.tracks.size() - this.uploadCursor.get() > uploadLimitTmp) {
                            for (int k = this.uploadCursor.get(); k < this.uploadCursor.get() + uploadLimitTmp; k++) {
                                result.add(this.tracks.get(k));
                            }
                            this.uploadCursor.getAndAdd(uploadLimitTmp);
                        } else {
                            for (int m = this.uploadCursor.get(); m < this.tracks.size(); m++) {
                                result.add(this.tracks.get(m));
                            }
                            this.uploadCursor.getAndSet(this.tracks.size());
                        }
                    }

                }
            }
          return result;
        } catch (Throwable localThrowable) {

        }
        return result;
    }

    /**
     * Negative values are ignored; when both limits end up at 0 the collecting service is stopped.
     */
    void setUploadLimit(int limit) {
        if (limit >= 0) {
            this.uploadLimit.getAndSet(limit);
        }
        if ((this.recordLimit.get() == 0) && (this.uploadLimit.get() == 0)) {
            AgentCore.getInstance().getUserTrackService().stop();
        }

    }

    /**
     * Returns the recorded beans plus a snapshot of the current page or fragment as the last
     * element, added only when the snapshot has functions. Example: recordLimit 3, recorded
     * [a,b,c] and snapshot d give [b,c,d]; recorded [a,b] gives [a,b,d].
     */
    UserTrackBean[] getTracksWithCurrent() {
        UserTrackBean[] arrayOfUserTrackBean = new UserTrackBean[0];
        int i = ((Integer) this.recordLimit.get()).intValue();
        if (i <= 0)
            return arrayOfUserTrackBean;
        try {
            arrayOfUserTrackBean = getTracks();
            UserTrackBean localUserTrackBean = buildCurrentTrack();
            if ((localUserTrackBean.mFunctions != null) && (localUserTrackBean.mFunctions.size() > 0)) {
                if (arrayOfUserTrackBean.length >= this.recordLimit.get()) {
                    // At the limit, the array is shifted left by one, dropping the oldest bean to
                    // free the last slot.
                    System.arraycopy(arrayOfUserTrackBean, 1, arrayOfUserTrackBean, 0, arrayOfUserTrackBean.length - 1);
                } else {
                    UserTrackBean[] grown = new UserTrackBean[1 + arrayOfUserTrackBean.length];
                    System.arraycopy(arrayOfUserTrackBean, 0, grown, 0, arrayOfUserTrackBean.length);
                    arrayOfUserTrackBean = grown;
                }
                arrayOfUserTrackBean[(arrayOfUserTrackBean.length - 1)] = localUserTrackBean;

            }
        } catch (Throwable localThrowable) {
        }
        return arrayOfUserTrackBean;
    }

    /**
     * Returns the newest recordLimit beans, oldest first, as a new array. Example: 25 tracks and
     * limit 20 give k = 5 and tracks 5 to 24.
     */
    UserTrackBean[] getTracks() {
        if (getRecordLimit() <= 0)
            return new UserTrackBean[0];
        synchronized (this.tracks) {
            UserTrackBean[] result;
            if (this.tracks.size() > getRecordLimit()) {
                int k = this.tracks.size() - getRecordLimit();
                result = new UserTrackBean[getRecordLimit()];
                for (int i = k; i < this.tracks.size(); i++)
                    result[(i - k)] = this.tracks.get(i);
            }
            else
            {
                result = new UserTrackBean[this.tracks.size()];
                this.tracks.toArray(result);
            }

            return result;
        }

    }

    /**
     * Each collection is cleared under its own lock. functions, currentFragmentHash and the upload
     * cursor are reset without a lock.
     */
    void clearTracks() {
        synchronized (this.tracks) {
            this.tracks.clear();
        }
        synchronized (this.pendingTracks){
            this.pendingTracks.clear();
        }
        synchronized (this.fragmentTracks){
            this.fragmentTracks.clear();
        }
        this.functions.clear();
        this.currentFragmentHash = 0;
        // A cursor of 0 matches the now-empty tracks list, so the next upload starts at its head.
        this.uploadCursor.set(0);
    }

    /**
     * HandlerThread.getLooper waits for the started thread to prepare its looper, so the handler
     * is bound to the worker's queue. Errors are logged and leave the worker not ready.
     */
    void startWorker() {
        try {
            this.workerThread = new HandlerThread("BR-UserTrack-HandlerThread");
            this.workerThread.start();
            if (this.workerThread.getLooper() != null) {
                this.workerHandler = new UserTrackHandler(this.workerThread.getLooper());
            }

            return;
        } catch (Exception localException) {
            AgentLog.getInstance().error("ut-handler startWorker error ", localException);
        }
    }

    /**
     * Quits the looper and drops queued messages, so events posted but not yet handled are lost.
     * The finally block nulls both fields, so isWorkerReady turns false and later events are
     * dropped.
     */
    void stopWorker() {
        try {
            if (this.workerThread != null) {
                this.workerThread.quit();
            }

            if (this.workerHandler != null) {
                this.workerHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception localException) {
            AgentLog.getInstance().error("ut-handler stopWorker error ", localException);
        } finally {
            this.workerThread = null;
            this.workerHandler = null;
        }
    }

    /**
     * Per-fragment visit state. The times come from normalizeTime, isVisible marks an open visit,
     * and hasUserVisibleHint stays set once a hint event has been seen.
     */
    static final class FragmentUserTrack {
        public String activityName;
        private int hash;
        private long startTimeUs;
        private long endTimeUs;
        private String fragmentName;
        private boolean isVisible;
        private List<FunctionBean> functions;
        private boolean hasUserVisibleHint;

        @Override
        public final String toString() {
            return "FragmentUserTrack{" +
                    "mActivityName='" + this.activityName + '\'' +
                    ", hashCode=" + this.hash +
                    ", startTimeUs=" + this.startTimeUs +
                    ", endTimeUs=" + this.endTimeUs +
                    ", mFragmentName='" + this.fragmentName + '\'' +
                    ", isVisible=" + this.isVisible +
                    ", functions=" + this.functions +
                    ", hasUserVisibleHint=" + this.hasUserVisibleHint +
                    '}';
        }
    }

     /**
      * Runs on the worker looper, so the three handle methods run one message at a time on that
      * thread. Each reads its event from the Bundle under the key used by sendMessage; unknown
      * codes and messages without data are ignored.
      */
     final class UserTrackHandler extends Handler {

        private UserTrackManager outer;

        private UserTrackHandler(Looper looper) {
            super(looper);
            this.outer = UserTrackManager.this;
        }

        @Override
        public final void handleMessage(Message message) {
            Bundle bundle = message.getData();
            if (bundle == null) {
                return;
            }
            switch (message.what) {
                case MSG_ACTIVITY:
                    outer.handleActivityTrack((ActivityEvent) bundle.getSerializable(ACTIVITY_DATA_KEY));
                    break;
                case MSG_FRAGMENT:
                    outer.handleFragmentTrack((CustomEvent) bundle.getSerializable(FRAGMENT_DATA_KEY));
                    break;
                case MSG_METHOD:
                    outer.handleMethodTrack((MethodTrackData) bundle.getSerializable(METHOD_DATA_KEY));
                    break;
            }

        }
    }

    /**
     * Holder-class idiom: the JVM initializes INSTANCE once, when Holder is first used, and class
     * initialization makes that thread-safe.
     */
    static final class Holder {
        static final UserTrackManager INSTANCE = new UserTrackManager();

    }

}
