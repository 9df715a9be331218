/*
 * Keeps per-fragment load timings keyed by the fragment's hash code, built from events passed to
 * onFragmentEvent. That method routes event type 0 to create-time handling and type 1 to resume
 * and hidden-state handling. Entries sit in a synchronized LinkedHashMap in insertion order.
 * touchFragment moves a fragment to the end whenever it becomes visible, and getOrCreateFragment
 * evicts the first key once fragmentCapacity entries exist. getVisibleFragment returns a filled-in
 * copy of the last visible entry, getFragmentList a list of all entries, and clearFragments
 * empties the map. Multi-step work locks on the map itself, because the synchronized wrapper only
 * guards single calls.
 */
package com.welvilio.agent.viewload;

import android.os.SystemClock;

import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.agent.config.TimeUtils;
import com.welvilio.agent.custom.CustomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FragmentCache {
    /**
     * Shared by all instances. With 50 entries stored, creating the 51st first removes the entry
     * at the head of the map.
     */
    private static long fragmentCapacity = 50;
    /**
     * Fragments reporting the same hash code share one entry. Iteration order decides both which
     * entry is evicted and which visible entry getVisibleFragment picks.
     */
    private final Map<Integer, ActivityResultBean.FragmentResultBean> fragments = Collections.synchronizedMap(new LinkedHashMap<Integer, ActivityResultBean.FragmentResultBean>());

    private static long toMicros(long uptimeMs) {
        return TimeUtils.uptimeMicro(uptimeMs);
    }

    final ActivityResultBean.FragmentResultBean getVisibleFragment() {
        ActivityResultBean.FragmentResultBean resultBean = null;
        // An empty map returns null without taking the lock.
        if (fragments.size() <= 0) {
            return resultBean;
        }

        synchronized (fragments) {
            // The loop does not stop at the first match, so the last visible entry in map order
            // wins. Because touchFragment moves a newly visible fragment to the end, that is the
            // one shown most recently.
            for (Map.Entry<Integer, ActivityResultBean.FragmentResultBean> each : fragments.entrySet()) {
                if (each.getValue().mVisible) {
                    resultBean = each.getValue();
                }
            }

            if (resultBean != null) {
                // A copy is returned, so later writes to it, such as
                // ViewService.buildActivityResult filling start and end times, leave the cached
                // entry unchanged.
                ActivityResultBean.FragmentResultBean copy = new ActivityResultBean.FragmentResultBean();
                copy.hashCode = resultBean.hashCode;
                copy.mStartTimeUs = resultBean.mStartTimeUs;
                // No start time gives a load time of 0. A start time with a zero load time is
                // reported as 100000 microseconds. Otherwise the stored value is kept.
                if (resultBean.mStartTimeUs == 0) {
                    copy.mLoadTimeUs = 0;
                } else if (resultBean.mLoadTimeUs == 0) {
                    copy.mLoadTimeUs = 100000;
                } else {
                    copy.mLoadTimeUs = resultBean.mLoadTimeUs;
                }
                // An end time of 0 means the fragment has not paused yet, so the current uptime in
                // microseconds is used.
                copy.mEndTimeUs = (resultBean.mEndTimeUs == 0) ? TimeUtils.uptimeMicro(SystemClock.uptimeMillis()) : resultBean.mEndTimeUs;
                copy.mFragmentName = resultBean.mFragmentName;
                copy.mCreateTimeUs = resultBean.mCreateTimeUs;
                copy.mVisible = resultBean.mVisible;
                copy.mHasUserVisibleHint = resultBean.mHasUserVisibleHint;
                resultBean = copy;
            }
            return resultBean;
        }
    }

    /**
     * LinkedHashMap keeps the first insertion position when a key is put again, so the entry is
     * removed and re-put to move it to the end of the order.
     */
    private void touchFragment(int hashcode) {
        synchronized (fragments) {
            ActivityResultBean.FragmentResultBean fragment = fragments.get(hashcode);
            if (null != fragment && fragment.hashCode == hashcode) {
                fragments.remove(hashcode);
                fragments.put(hashcode, fragment);
            }
        }
    }

    /**
     * onCreate always overwrites the create time. onCreateView and onResume fill it only while it
     * is still 0, so the earliest of these events seen for a fragment sets it.
     */
    private void handleFragmentCreate(CustomEvent fragmentEvent) {
        ActivityResultBean.FragmentResultBean fbean = getOrCreateFragment(fragmentEvent);
        if (CustomEvent.ON_CREATE.equals(fragmentEvent.getMethodName())) {
            fbean.mCreateTimeUs = TimeUtils.uptimeMicro(fragmentEvent.getTimestamp());
        } else if (CustomEvent.ON_CREATE_VIEW.equals(fragmentEvent.getMethodName())) {
            if (fbean.mCreateTimeUs > 0) {
                return;
            }

            fbean.mCreateTimeUs = TimeUtils.uptimeMicro(fragmentEvent.getTimestamp());
        } else if (CustomEvent.ON_RESUME.equals(fragmentEvent.getMethodName())) {
            if (fbean.mCreateTimeUs > 0) {
                return;
            }

            fbean.mCreateTimeUs = TimeUtils.uptimeMicro(fragmentEvent.getTimestamp());
        } else if (CustomEvent.ON_PAUSE.equals(fragmentEvent.getMethodName())) {
            // onPause closes the fragment: its end time is set and it stops counting as visible.
            fbean.mEndTimeUs = TimeUtils.uptimeMicro(fragmentEvent.getTimestamp());
            fbean.mVisible = false;
        } else if (CustomEvent.SET_USER_VISIBLE_HINT.equals(fragmentEvent.getMethodName())) {
            // Once a user-visible hint has been seen, handleFragmentStart no longer marks the
            // fragment visible on onResume; only this hint or onHiddenChanged does.
            fbean.mHasUserVisibleHint = true;
            if (fragmentEvent.isVisibleToUser()) {
                fbean.mVisible = true;
                touchFragment(fragmentEvent.getFragmentHashCode());
            } else {
                fbean.mVisible = false;
            }
        }
    }

    private void handleFragmentStart(CustomEvent fragmentEvent) {
        ActivityResultBean.FragmentResultBean fbean = getOrCreateFragment(fragmentEvent);
        if (CustomEvent.ON_RESUME.equals(fragmentEvent.getMethodName())) {
            fbean.mStartTimeUs = TimeUtils.uptimeMicro(fragmentEvent.getTimestamp());
            // Load time is resume minus create. For example, create 1,200,000 µs and resume
            // 3,000,000 µs give 1,800,000 µs. If no create time was seen, it is 0 and the load
            // time equals the resume time.
            fbean.mLoadTimeUs = fbean.mStartTimeUs - fbean.mCreateTimeUs;

            if (!fbean.mHasUserVisibleHint) {
                fbean.mVisible = true;
                touchFragment(fragmentEvent.getFragmentHashCode());
            }
        } else if (CustomEvent.ON_HIDDEN_CHANGED.equals(fragmentEvent.getMethodName())) {
            // A fragment shown again through onHiddenChanged also moves to the end of the order,
            // like one made visible on resume.
            if (fragmentEvent.isHidden()) {
                fbean.mVisible = false;
            } else {
                fbean.mVisible = true;
                touchFragment(fragmentEvent.getFragmentHashCode());
            }

        }
    }

    private ActivityResultBean.FragmentResultBean peekFirstFragment() {
        if (fragments == null || fragments.isEmpty()) {
            return null;
        }

        ActivityResultBean.FragmentResultBean firstFragment = null;
        synchronized (fragments) {
            for (Map.Entry<Integer, ActivityResultBean.FragmentResultBean> each : fragments.entrySet()) {
                firstFragment = each.getValue();
                break;
            }
        }
        return firstFragment;
    }

    /**
     * Lookup and insertion share one lock, so two events for the same new fragment produce a
     * single entry.
     */
    private ActivityResultBean.FragmentResultBean getOrCreateFragment(CustomEvent fragmentEvent) {
        synchronized (fragments) {
            ActivityResultBean.FragmentResultBean fragment = fragments.get(fragmentEvent.getFragmentHashCode());
            if (fragment == null) {
                fragment = new ActivityResultBean.FragmentResultBean();
                fragment.mFragmentName = fragmentEvent.getFragmentName();
                fragment.hashCode = fragmentEvent.getFragmentHashCode();

                // The first key in iteration order is the entry least recently inserted or made
                // visible, so that is the one dropped when the map is full.
                if (fragments.size() >= fragmentCapacity && fragments.keySet() != null && fragments.keySet().iterator() != null) {
                    Iterator<Integer> iterator = fragments.keySet().iterator();
                    if (iterator != null) {
                        Integer oldestKey = iterator.next();
                        fragments.remove(oldestKey);
                    }
                }

                fragments.put(fragmentEvent.getFragmentHashCode(), fragment);
            }

            return fragment;
        }
    }

    public final void onFragmentEvent(CustomEvent fragmentEvent) {
        switch (fragmentEvent.getEventType()) {
            case 0:
                handleFragmentCreate(fragmentEvent);
                break;
            case 1:
                handleFragmentStart(fragmentEvent);
                break;
            // Event types other than 0 and 1 are ignored.
            default:
                break;
        }
    }

    final List<ActivityResultBean.FragmentResultBean> getFragmentList() {
        // The list is a new container, but its elements are the live cached beans, so writes to
        // them change the cache.
        return new ArrayList<>(fragments.values());
    }

    /**
     * 清空fragments
     */
    final void clearFragments() {
        // This early exit skips the lock; the size is checked again once the lock is held.
        if (fragments.isEmpty()) {
            return;
        }
        synchronized (fragments) {
            if (fragments.size() > 0) {
                fragments.clear();
            }
        }
    }
}
