/*
 * Feeds activity hooks and fragment events into the user-trail service and reads back what its
 * worker saves on its own thread. Each test restarts UserTrackHub; afterwards the agent thread's
 * queue is run, the hub stopped, deleteUserTrack called with 20 and the member ID cleared. The
 * tests cover one page's saved functions, eviction once fifty-one fragments are open, and the
 * batches taken for upload.
 */
package com.welvilio.agent.usertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.View;

import com.welvilio.agent.android.Statistics;
import com.welvilio.agent.android.business.entity.FunctionBean;
import com.welvilio.agent.android.business.entity.UserTrackBean;
import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.MethodInfo;
import com.welvilio.agent.config.AgentCore;
import com.welvilio.agent.custom.CustomEvent;
import com.welvilio.agent.custom.CustomEventDispatcher;
import com.welvilio.agent.thread.AgentThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserTrackManagerTest {

    /** A fragment event as a fragment hook would raise it (phase 0). */
    static class FragmentEvent extends CustomEvent {
        private final int hash;
        private final boolean hidden;

        FragmentEvent(int hash, String method, boolean hidden) {
            this.hash = hash;
            this.hidden = hidden;
            setMethodName(method);
            setTimestamp(SystemClock.uptimeMillis());
        }

        @Override
        public int getFragmentHash() {
            return hash;
        }

        @Override
        public String getFragmentName() {
            return "F" + hash;
        }

        @Override
        public String getActivityName() {
            return "a.Host";
        }

        @Override
        public boolean isHidden() {
            return hidden;
        }
    }

    /**
     * The service is fetched from AgentCore each time JUnit builds a test instance.
     */
    private final UserTrackHub hub = AgentCore.getInstance().getUserTrackService();

    @Before
    public void setUp() {
        // Stopping first means a hub left running by an earlier test starts afresh.
        hub.stop();
        hub.start();
    }

    @After
    public void tearDown() {
        // Lets work queued on the agent's thread finish before the hub stops.
        shadowOf(AgentThreadManager.getInstance().getThreadHandler().getLooper()).idle();
        hub.stop();
        UserTrackHub.deleteUserTrack(20);
        Statistics.setMemberId(null);
    }

    @Test
    public void aPageIsSavedAtItsPauseEndWithEachClickOnceAndTheMemberId() throws Exception {
        Statistics.setMemberId("m-7");
        View button = new View(RuntimeEnvironment.getApplication());
        button.setId(android.R.id.button1);
        // Each lifecycle step is a start call and an end call; the page is saved once its pause
        // has ended.
        ActivityInfo.startTraceActivity("a.Page");
        ActivityInfo.endTraceActivity("a.Page");
        ActivityInfo.resumeActivity("a.Page");
        ActivityInfo.endResumeTrace("a.Page");
        // The expected event name takes the passed class's simple name and the view's id name:
        // onClick(Application,View#button1).
        MethodInfo.onClickEventEnter(button, Application.class);
        MethodInfo.onClickEventEnd();
        ActivityInfo.pauseActivity("a.Page");
        ActivityInfo.endPauseActivity("a.Page");

        UserTrackBean page = awaitTracks(1)[0];
        assertEquals("a.Page", page.mActivityName);
        assertEquals("m-7", page.mMemberId);
        List<String> done = new ArrayList<>();
        for (FunctionBean f : page.mFunctions) {
            done.add(f.mEvent);
        }
        // Each event appears once, in the order raised, and the member ID set before the page is
        // stored with it.
        assertEquals("[onCreate, onResume, onClick(Application,View#button1), onPause]", done.toString());
    }

    @Test
    public void theFiftyFirstFragmentEvictsOne() throws Exception {
        // The test expects room for fifty open fragments: resuming the 51st evicts F1, the oldest.
        for (int hash = 1; hash <= 51; hash++) {
            CustomEventDispatcher.getInstance().dispatch(new FragmentEvent(hash, CustomEvent.ON_RESUME, false));
        }
        // Hiding a fragment saves its track; F51 keeps its resume, while F1's track has no
        // functions because its resume was evicted.
        CustomEventDispatcher.getInstance().dispatch(new FragmentEvent(51, CustomEvent.ON_HIDDEN_CHANGED, true));
        CustomEventDispatcher.getInstance().dispatch(new FragmentEvent(1, CustomEvent.ON_HIDDEN_CHANGED, true));

        UserTrackBean[] tracks = awaitTracks(2);
        assertEquals("F51", tracks[0].mFragmentName);
        assertEquals("onResume", tracks[0].mFunctions.get(0).mEvent);
        assertEquals("F1", tracks[1].mFragmentName);
        assertTrue("F1 was evicted: its resume is gone", tracks[1].mFunctions.isEmpty());
    }

    @Test
    public void eachUploadTakesTheNextBeansUpToTheLimit() throws Exception {
        // After this call with 5, each getUserTrackList call returns at most five beans, in saved
        // order.
        UserTrackHub.deleteUserTrack(5);
        for (int hash = 1; hash <= 12; hash++) {
            CustomEventDispatcher.getInstance().dispatch(new FragmentEvent(hash, CustomEvent.ON_RESUME, false));
            CustomEventDispatcher.getInstance().dispatch(new FragmentEvent(hash, CustomEvent.ON_HIDDEN_CHANGED, true));
        }
        awaitTracks(12);

        assertEquals("[F1, F2, F3, F4, F5]", names(UserTrackHub.getUserTrackList()));
        assertEquals("[F6, F7, F8, F9, F10]", names(UserTrackHub.getUserTrackList()));
        assertEquals("[F11, F12]", names(UserTrackHub.getUserTrackList()));
        // Beans already taken are not returned again.
        assertEquals("[]", names(UserTrackHub.getUserTrackList()));
    }

    private static String names(List<UserTrackBean> beans) {
        List<String> names = new ArrayList<>();
        for (UserTrackBean bean : beans) {
            names.add(bean.mFragmentName);
        }
        return names.toString();
    }

    /** The trail's worker saves pages on its own thread. */
    private static UserTrackBean[] awaitTracks(int count) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about five seconds, then returns whatever has
        // been saved, even if fewer than count.
        for (int i = 0; i < 500 && UserTrackManager.Holder.INSTANCE.getTracks().length < count; i++) {
            Thread.sleep(10);
        }
        return UserTrackManager.Holder.INSTANCE.getTracks();
    }
}
