/*
 * Collects user-behaviour tracks by listening for method-track, activity-lifecycle and custom
 * events and forwarding each non-null one to the UserTrackManager singleton, which holds the track
 * queue. start() and stop() are synchronized and use the volatile tracking flag. start() acts only
 * when tracking is false: it starts the manager's worker and registers this hub with the activity,
 * custom-event and method-track dispatchers. stop() undoes all of that and also clears the stored
 * tracks. The static methods reach the same manager directly and never check the tracking flag.
 */
package com.welvilio.agent.usertrack;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.activity.ActivityEventListener;
import com.welvilio.agent.activity.ActivityManagerHelper;
import com.welvilio.agent.android.business.entity.UserTrackBean;
import com.welvilio.agent.config.AgentCore;
import com.welvilio.agent.custom.CustomEvent;
import com.welvilio.agent.custom.CustomEventDispatcher;
import com.welvilio.agent.custom.CustomEventListener;
import com.welvilio.agent.method.MethodTrackData;
import com.welvilio.agent.method.MethodTrackDispatcher;
import com.welvilio.agent.method.MethodTrackListener;
import com.welvilio.agent.service.BaseService;

import java.util.List;

/**
 * 行为轨迹入口
 */
public final class UserTrackHub extends BaseService implements MethodTrackListener, ActivityEventListener, CustomEventListener {
    /**
     * Set true by start() and false by stop(). start() uses it to refuse a second start until
     * stop() has run, returning false and logging START_FAILED.
     */
    private volatile boolean tracking;

    public UserTrackHub(AgentCore core) {
        super(core);
    }

    /**
     * 设置行为轨迹队列中存留条数阈值
     *
     * @param threshold 阈值
     */
    public static void setViewLoadThreshold(int threshold) {
        // The threshold is passed unchanged to the manager's record limit; no range check happens
        // here, so zero or negative values reach the manager as given.
        UserTrackManager.Holder.INSTANCE.setRecordLimit(threshold);
    }

    /**
     * 获取行为轨迹上报数据
     *
     * @return 行为轨迹队列
     */
    public static List<UserTrackBean> getUserTrackList() {
        return UserTrackManager.Holder.INSTANCE.getTracksForUpload();
    }

    /**
     * 删除N条行为轨迹上报数据
     *
     * @param limit 删除数量
     */
    public static void deleteUserTrack(int limit) {
        // Only hands the count to the manager's upload limit; this method removes nothing itself.
        UserTrackManager.Holder.INSTANCE.setUploadLimit(limit);
    }

    /**
     * 行为轨迹事件分发，app相关事件
     */
    private static void dispatchAppEvent(MethodTrackData data) {
        if (data == null) {
            return;
        }
        UserTrackManager.Holder.INSTANCE.sendMethodTrack(data);
    }

    /**
     * 行为轨迹事件分发，activity生命周期事件
     */
    private static void dispatchActivityEvent(ActivityEvent actEvent) {
        if (actEvent == null) {
            return;
        }
        UserTrackManager.Holder.INSTANCE.sendActivityTrack(actEvent);
    }

    /**
     * 行为轨迹事件分发，自定义事件
     */
    private static void dispatchCustomEvent(CustomEvent customEvent) {
        if (customEvent == null) {
            return;
        }
        // Custom events enter the manager through its fragment-track method.
        UserTrackManager.Holder.INSTANCE.sendFragmentTrack(customEvent);
    }

    /**
     * 获取行为轨迹当前数组
     *
     * @return 行为轨迹数组
     */
    public static UserTrackBean[] getUserTrackArray() {
        return UserTrackManager.Holder.INSTANCE.getTracksWithCurrent();
    }

    private static UserTrackBean[] getTracks() {
        return UserTrackManager.Holder.INSTANCE.getTracks();
    }

    private static void clearTracks() {
        UserTrackManager.Holder.INSTANCE.clearTracks();
    }

    /**
     * Nothing to prepare; registration with the dispatchers happens in start().
     */
    @Override
    public final void init() {
    }

    /**
     * Invoked by MethodTrackDispatcher once start() has registered this hub; null data is dropped
     * before reaching the manager.
     */
    @Override
    public final void onMethodTrack(MethodTrackData methodTrackData) {
        if (methodTrackData == null) {
            return;
        }

        if (methodTrackData == null) {
            return;
        }
        UserTrackManager.Holder.INSTANCE.sendMethodTrack(methodTrackData);
    }

    @Override
    public final void onActivityEvent(ActivityEvent event) {
        if (event == null) {
            return;
        }

        if (event == null) {
            return;
        }
        UserTrackManager.Holder.INSTANCE.sendActivityTrack(event);
    }

    @Override
    public final void onCustomEvent(CustomEvent customEvent) {
        if (customEvent == null) {
            return;
        }

        if (customEvent == null) {
            return;
        }
        UserTrackManager.Holder.INSTANCE.sendFragmentTrack(customEvent);
    }

    /**
     * 开启行为轨迹
     */
    @Override
    public final synchronized boolean start() {
        // STARTING is logged before the flag check, so a repeated start logs STARTING followed by
        // START_FAILED.
        logState("UserTrack", State.STARTING);
        if (!tracking) {
            tracking = true;
            // The worker is started before any listener is registered, so events delivered right
            // after registration find it running.
            UserTrackManager.Holder.INSTANCE.startWorker();
            ActivityManagerHelper.getInstance().register(this);
            // 注册自定义事件
            CustomEventDispatcher.getInstance().register(this);
            // 注册app埋点事件
            MethodTrackDispatcher.getInstance().register(this);
            logState("UserTrack", State.STARTED);
            return true;
        } else {
            logState("UserTrack", State.START_FAILED);
            return false;
        }
    }

    /**
     * 关闭行为轨迹
     */
    @Override
    public final synchronized boolean stop() {
        logState("UserTrack", State.STOPPING);
        // stop() runs unconditionally and always returns true, even if start() never ran.
        // Listeners are removed before the tracks are cleared and the worker stopped, so the
        // dispatchers no longer feed this hub when the queue is emptied.
        tracking = false;
        ActivityManagerHelper.getInstance().unregister(this);
        CustomEventDispatcher.getInstance().unregister(this);
        MethodTrackDispatcher.getInstance().unregister(this);
        UserTrackManager.Holder.INSTANCE.clearTracks();
        UserTrackManager.Holder.INSTANCE.stopWorker();
        logState("UserTrack", State.STOPPED);
        return true;
    }
}
