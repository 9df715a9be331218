/*
 * Turns activity lifecycle, fragment timing and H5 page data into ActivityResultBean load records.
 * dispatchActivityEvent routes type 0 events to onActivityCreate, which fixes currentActivity's
 * create time. Type 1 events go to onActivityStartEnd, which sets start and launch time on
 * onResume and flushes on onPause. A flush appends queued H5 pages, then one record per cached
 * fragment, then one for the activity itself to results, which is capped at 100 by dropping the
 * oldest. collectResults flushes the same way, fixes quit flags and drains the list.
 * getCurrentResult builds a record for the live activity without storing it. Compound steps lock
 * results before h5Pages.
 */
package com.welvilio.agent.viewload;

import android.os.SystemClock;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.agent.android.business.entity.ReceivedData;
import com.welvilio.agent.config.AgentCore;
import com.welvilio.agent.config.TimeUtils;
import com.welvilio.agent.log.AgentLog;
import com.welvilio.agent.util.IdUtils;
import com.welvilio.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewService {

    /**
     * True until the first onCreate or onRestart. While true and no launch time is set,
     * buildActivityResult returns null.
     */
    private boolean firstActivity;
    /**
     * Copied into every record's mIsQuit. Set by collectResults and markQuit; cleared by reset and
     * markNotQuit.
     */
    private boolean activityQuit;
    /**
     * When 100 records are held, adding another first removes the record at index 0.
     */
    private static final int MAX_RESULT_COUNT = 100;
    private static long staleTimeout = 10000;

    /**
     * A value of 0 or below makes isEnabled false, which turns every flush into a no-op. Any
     * positive value is the millisecond bound for slow-load snapshots, 2000 by default.
     */
    private AtomicInteger slowLoadThresholdMs = new AtomicInteger(2000);

    /**
     * When false, addH5PageResult creates nothing, but pages are still queued and removed from the
     * queue.
     */
    private AtomicBoolean h5PageSwitch = new AtomicBoolean(true);

    /**
     * Set by flushPending when an onPause flush completes, and cleared on onCreate or onRestart.
     * collectResults runs updateQuitState only while it is set.
     */
    private AtomicBoolean endFlag = new AtomicBoolean(false);
    /**
     * Passed as the flag that collectResults' own flush sets; cleared on onCreate or onRestart.
     */
    private AtomicBoolean updateRequested = new AtomicBoolean(false);

    /**
     * One mutable bean reused for each activity in turn; reset() clears it.
     */
    private ActivityResultBean currentActivity;
    private final List<ActivityResultBean> results;
    private final List<ReceivedData.PDBean> h5Pages;

    public ViewService() {
        this.firstActivity = true;
        this.currentActivity = new ActivityResultBean();
        this.results = Collections.synchronizedList(new ArrayList<ActivityResultBean>());
        this.h5Pages = Collections.synchronizedList(new ArrayList<ReceivedData.PDBean>());
    }

    private static long toMicros(long uptimeMs) {
        return TimeUtils.uptimeMicro(uptimeMs);
    }

    private boolean isEnabled() {
        return slowLoadThresholdMs.get() > 0;
    }

    /**
     * Returns null until a create time is known. If the start time is not recorded yet, "now" is
     * used as the start, and launch time is start minus create. Slow check: launch time in
     * microseconds is divided by 1000 and compared with the millisecond threshold, for example
     * 2,500,000 / 1000 = 2500 >= 2000, so a snapshot is taken. A snapshot is only taken when
     * withSnapshot is true.
     */
    private ActivityResultBean buildActivityResult(long now, ActivityResultBean.FragmentResultBean fbean, boolean withSnapshot) {
        if (firstActivity && currentActivity.mLaunchTimeUs <= 0) {
            AgentLog.getInstance().debug("ViewService first activity is %s !", currentActivity);
            return null;
        }

        if (currentActivity.mCreateTimeUs <= 0) {
            AgentLog.getInstance().debug("ViewService first activity is %s !", currentActivity);
            return null;
        }

        final ActivityResultBean result = new ActivityResultBean();
        result.mCreateTimeUs = currentActivity.mCreateTimeUs;
        if (currentActivity.mStartTimeUs == 0 && result.mCreateTimeUs > 0) {
            result.mStartTimeUs = TimeUtils.uptimeMicro(now);
            result.mLaunchTimeUs = result.mStartTimeUs - result.mCreateTimeUs;
        } else {
            result.mStartTimeUs = currentActivity.mStartTimeUs;
            result.mLaunchTimeUs = currentActivity.mLaunchTimeUs;
        }

        // The fallback name is written back into currentActivity, so later records for the same
        // activity carry the same name.
        if (StringUtils.isEmpty(currentActivity.mActivityName)) {
            currentActivity.mActivityName = "Launcher";
        }
        result.mActivityName = currentActivity.mActivityName;
        // The id comes from the activity name, but a fragment with a name replaces it. A fragment
        // record thus has the fragment's id under the activity's name.
        result.mActivityId = IdUtils.generateId(currentActivity.mActivityName);
        result.mType = ActivityResultBean.TYPE_NATIVE;
        result.mIsQuit = activityQuit;
        result.mFragmentResults = new ArrayList<>();
        if (fbean != null) {
            if (!StringUtils.isEmpty(fbean.mFragmentName)) {
                result.mActivityId = IdUtils.generateId(fbean.mFragmentName);
            }
            // These writes change the passed bean itself. An entry taken from the fragment cache
            // keeps the start and end times filled here.
            if (fbean.mStartTimeUs == 0 && fbean.mCreateTimeUs > 0) {
                fbean.mStartTimeUs = TimeUtils.uptimeMicro(now);
                fbean.mLoadTimeUs = fbean.mStartTimeUs - fbean.mCreateTimeUs;
            }
            if (fbean.mEndTimeUs == 0) {
                fbean.mEndTimeUs = TimeUtils.uptimeMicro(now);
            }
            result.mFragmentResults.add(fbean);
            if (withSnapshot && fbean.mLoadTimeUs / 1000 >= slowLoadThresholdMs.get()) {
                result.mSnapshotBean = ViewLoadManager.Holder.INSTANCE.createSnapshot(fbean.mCreateTimeUs, fbean.mStartTimeUs);
                AgentLog.getInstance().debug("ViewService happen slow viewload, fragment %s loadTime %s. ct %s, st %s.", fbean.mFragmentName, fbean.mLoadTimeUs, fbean.mCreateTimeUs, fbean.mStartTimeUs);
            }
        } else {
            // Only activity records get an end time on the result itself; fragment records carry
            // theirs inside the fragment bean.
            result.mEndTimeUs = currentActivity.mEndTimeUs == 0 ? TimeUtils.uptimeMicro(now) : currentActivity.mEndTimeUs;
        }

        // The activity's own slow-load check runs only for records without a fragment.
        if (fbean == null && withSnapshot && result.mLaunchTimeUs / 1000 >= slowLoadThresholdMs.get()) {
            result.mSnapshotBean = ViewLoadManager.Holder.INSTANCE.createSnapshot(result.mCreateTimeUs, result.mStartTimeUs);
            AgentLog.getInstance().debug("ViewService happen slow viewload, activity %s loadTime %s. ct %s, st %s.", result.mActivityName, result.mLaunchTimeUs, result.mCreateTimeUs, result.mStartTimeUs);
        }

        return result;
    }

    /**
     * With a null bean this records the activity itself; either way snapshots are allowed, and a
     * null build is dropped.
     */
    private void recordFragmentResult(long now, ActivityResultBean.FragmentResultBean bean) {
        ActivityResultBean arb = buildActivityResult(now, bean, true);
        if (null == arb) {
            return;
        }

        // flushPending calls this while holding the results lock, so the size check, removal and
        // add happen as one step there.
        if (results.size() >= MAX_RESULT_COUNT) {
            results.remove(0);
        }
        results.add(arb);
    }

    private void flushPending(long timestamp, AtomicBoolean flushed) {
        // Nothing is flushed when loading is disabled or no activity data is held. The empty check
        // is repeated once the results lock is held.
        if (isEnabled()) {
            if (currentActivity.isEmpty()) {
                return;
            }

            synchronized (results) {
                if (currentActivity.isEmpty()) {
                    return;
                }

                //处理H5视图事件
                if (!h5Pages.isEmpty()) {
                    synchronized (h5Pages) {
                        for (ReceivedData.PDBean node : h5Pages) {
                            addH5PageResult(node, null);
                        }
                        h5Pages.clear();
                    }
                }

                // Each fragment record takes a fresh uptime as its "now", while the activity
                // record uses the flush timestamp, for example the onPause time.
                List<ActivityResultBean.FragmentResultBean> flist = ViewLoadManager.Holder.INSTANCE.getFragmentResults();
                for (ActivityResultBean.FragmentResultBean fb : flist) {
                    long now = SystemClock.uptimeMillis();
                    recordFragmentResult(now, fb);
                }
                recordFragmentResult(timestamp, null);
                // The flag is set only when the flush went through the lock; the early returns
                // leave it unchanged.
                flushed.set(true);
                // Clearing the fragment cache keeps the next flush from recording the same
                // fragments again.
                ViewLoadManager.Holder.INSTANCE.clearFragmentCache();
            }
        }
    }

    private void addH5PageResult(ReceivedData.PDBean prePageData, ReceivedData.PDBean currentPageData) {
        AgentLog.getInstance().debug("ViewService addH5ViewResult prePageData %s,curPageData %s. h5PageSwitch is %s.", prePageData, currentPageData, h5PageSwitch.get());
        if (prePageData == null || !h5PageSwitch.get()) {
            return;
        }

        ActivityResultBean arb = new ActivityResultBean();
        // Create time comes from the page's ns value and start time from its lee value, so launch
        // time is the difference of the two converted values.
        arb.mCreateTimeUs = TimeUtils.uptimeMicro(prePageData.getNs());
        arb.mStartTimeUs = TimeUtils.uptimeMicro(prePageData.getLee());
        arb.mLaunchTimeUs = arb.mStartTimeUs - arb.mCreateTimeUs;
        arb.mActivityName = prePageData.getUrl();
        arb.mType = ActivityResultBean.TYPE_PAGE;
        // With an empty URL the record keeps the bean's default id.
        if (!StringUtils.isEmpty(prePageData.getUrl())) {
            arb.mActivityId = IdUtils.generateId(prePageData.getUrl());
        }
        arb.mFragmentResults = new ArrayList<>();

        // The end is the next page's ns when one closes this page; otherwise it is the current
        // uptime.
        arb.mEndTimeUs = TimeUtils.uptimeMicro(currentPageData == null ? SystemClock.uptimeMillis() : currentPageData.getNs());
        arb.mIsQuit = activityQuit;

        if (results.size() >= MAX_RESULT_COUNT) {
            results.remove(0);
        }
        results.add(arb);
    }

    private void onActivityCreate(ActivityEvent event) {
        // The name is updated on every create-type event, including onStart and onResume.
        currentActivity.mActivityName = event.getActivityName();
        // onCreate and onRestart begin a new measurement. They overwrite the create time and clear
        // the first-activity, end and update flags. onStart and onResume only fill a create time
        // that is still 0.
        if (ActivityEvent.ON_CREATE.equals(event.getMethodName()) || ActivityEvent.ON_RESTART.equals(event.getMethodName())) {
            firstActivity = false;
            endFlag.set(false);
            updateRequested.set(false);

            currentActivity.mCreateTimeUs = TimeUtils.uptimeMicro(event.getTimestamp());
        } else if (ActivityEvent.ON_START.equals(event.getMethodName())) {
            if (currentActivity.mCreateTimeUs > 0) {
                return;
            }

            currentActivity.mCreateTimeUs = TimeUtils.uptimeMicro(event.getTimestamp());
        } else if (ActivityEvent.ON_RESUME.equals(event.getMethodName())) {
            if (currentActivity.mCreateTimeUs > 0) {
                return;
            }

            currentActivity.mCreateTimeUs = TimeUtils.uptimeMicro(event.getTimestamp());
        }
    }

    private void onActivityStartEnd(ActivityEvent activityEvent) {
        if (activityEvent.getMethodName().equals(ActivityEvent.ON_RESUME)) {
            // Launch time is computed only when a create time is known; otherwise the previous
            // value stays.
            currentActivity.mStartTimeUs = TimeUtils.uptimeMicro(activityEvent.getTimestamp());
            if (currentActivity.mCreateTimeUs > 0) {
                currentActivity.mLaunchTimeUs = currentActivity.mStartTimeUs - currentActivity.mCreateTimeUs;
            }
        } else if (activityEvent.getMethodName().equals(ActivityEvent.ON_PAUSE)) {
            // The end time is recorded before the flush, so the activity record built in the flush
            // carries it.
            currentActivity.mEndTimeUs = TimeUtils.uptimeMicro(activityEvent.getTimestamp());
            this.flushPending(activityEvent.getTimestamp(), endFlag);
        }
    }

    private void recordFragments() {
        //将Fragment视图数据加入到缓存
        List<ActivityResultBean.FragmentResultBean> list = ViewLoadManager.Holder.INSTANCE.getFragmentResults();
        for (ActivityResultBean.FragmentResultBean fbean : list) {
            long now = SystemClock.uptimeMillis();
            recordFragmentResult(now, fbean);
        }
    }

    private void recordH5Pages() {
        if (h5Pages.isEmpty()) {
            return;
        }

        //将H5视图数据加入到列表中
        synchronized (h5Pages) {
            for (ReceivedData.PDBean node : h5Pages) {
                addH5PageResult(node, null);
            }
        }
    }

    protected final void dispatchActivityEvent(ActivityEvent activityEvent) {
        // Event types other than 0 and 1 are ignored.
        switch (activityEvent.getEventType()) {
            case 0:
                onActivityCreate(activityEvent);
                break;
            case 1:
                onActivityStartEnd(activityEvent);
                break;
            default:
                break;
        }
    }

    final void setSlowLoadThreshold(int slowLoadThresholdMs) {
        this.slowLoadThresholdMs.getAndSet(slowLoadThresholdMs);
    }

    final void setH5Switch(boolean h5Switch) {
        this.h5PageSwitch.getAndSet(h5Switch);
    }

    /**
     * Only current-activity state and queued H5 pages are cleared; stored results and the fragment
     * cache are left as they are.
     */
    final void reset() {
        currentActivity.clear();
        activityQuit = false;
        if (h5Pages.size() > 0) {
            synchronized (h5Pages) {
                h5Pages.clear();
            }
        }
    }

    /**
     * A new page closes at most one queued page: the first whose lee is before the new page's ns.
     * That page becomes a result ending at the new ns and leaves the queue. The new page is always
     * queued. Iterating a synchronized list needs the list's own lock; results is locked first,
     * as flushPending does, so the two never wait on each other.
     */
    final void addH5Page(ReceivedData.PDBean h5Page) {
        synchronized (results) {
            synchronized (h5Pages) {
                if (h5Pages.isEmpty()) {
                    h5Pages.add(h5Page);
                } else {
                    Iterator<ReceivedData.PDBean> iterator = h5Pages.iterator();
                    while (iterator.hasNext()) {
                        ReceivedData.PDBean node = iterator.next();
                        if (h5Page.getNs() > node.getLee()) {
                            addH5PageResult(node, h5Page);
                            iterator.remove();
                            break;
                        }
                    }

                    h5Pages.add(h5Page);
                }
            }
        }
    }

    //获取当前视图数据
    final ActivityResultBean getCurrentResult() {
        // Returns null while the view-load service is not started.
        if (!AgentCore.getInstance().getViewLoadService().isStarted()) {
            AgentLog.getInstance().debug("ViewService is no started, curactivity is null !");
            return null;
        }

        //获取当前Activity中的Fragment
        ActivityResultBean.FragmentResultBean fragmentResultBean = ViewLoadManager.Holder.INSTANCE.getVisibleFragment();
        // Snapshots are off and the result is not stored, so this only reports the live state.
        return buildActivityResult(SystemClock.uptimeMillis(), fragmentResultBean, false);
    }

    /**
     * 收集数据
     */
    final List<ActivityResultBean> collectResults() {
        // Quit is set before the flush, so every record built in this flush has mIsQuit true.
        activityQuit = true;
        this.flushPending(SystemClock.uptimeMillis(), updateRequested);
        // Quit flags are fixed only when an onPause flush happened since the last onCreate or
        // onRestart.
        if (endFlag.get()) {
            updateQuitState();
        }
        return drainResults();
    }

    /**
     * The copy and the clear share one lock, so no record can be added between them and lost.
     */
    final List<ActivityResultBean> drainResults() {
        synchronized (results) {
            List<ActivityResultBean> list = new ArrayList<>(results);
            clearResults();
            return list;
        }
    }

    /**
     * 清空results
     */
    protected final void clearResults() {
        // This early exit skips the lock; the size is checked again once the lock is held.
        if (results.isEmpty()) {
            return;
        }
        synchronized (results) {
            if (results.size() > 0) {
                results.clear();
            }
        }
    }

    final void markNotQuit() {
        activityQuit = false;
    }

    final void markQuit() {
        activityQuit = true;
    }

    /**
     * Marks the newest record as quit, then walks back through records created no earlier than it.
     * It marks the nearest one with fragments under the same activity name and the nearest H5 page
     * record. For example, with [A ct 100, A+fragment ct 200, page ct 250, A ct 200], the page and
     * the fragment record are marked, and A ct 100 stops the walk.
     */
    final void updateQuitState() {
        if (results.isEmpty()) {
            return;
        }

        synchronized (results) {
            if (results.size() > 0) {
                ActivityResultBean endActivity = results.get(results.size() - 1);
                if (endActivity == null) {
                    return;
                }

                endActivity.mIsQuit = true;
                String name = endActivity.mActivityName;
                boolean fragmentDone = false, pageDone = false;
                for (int i = results.size() - 2; i >= 0; i--) {
                    ActivityResultBean arb = results.get(i);
                    if (arb == null) {
                        AgentLog.getInstance().debug("ViewService updateIsQuitState break activity %s contain arb %s.", arb, endActivity);
                        return;
                    }

                    // Fragment records of one activity copy that activity's create time, so they
                    // pass this check, while records from earlier activities end the walk.
                    if (arb.mCreateTimeUs < endActivity.mCreateTimeUs) {
                        AgentLog.getInstance().debug("ViewService updateIsQuitState break activity %s contain arb %s.", arb, endActivity);
                        break;
                    }

                    if (!fragmentDone && arb.mFragmentResults != null && arb.mFragmentResults.size() > 0 && arb.mActivityName.equals(name)) {
                        arb.mIsQuit = true;
                        fragmentDone = true;
                    }

                    if (!pageDone && arb.mType == ActivityResultBean.TYPE_PAGE) {
                        arb.mIsQuit = true;
                        pageDone = true;
                    }
                }
            }
        }
    }

}
