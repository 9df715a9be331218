/*
 * Checks view-load results: an activity's load reaches the upload after its pause, and, on a
 * ViewService built directly and fed events stamped with uptime milliseconds, slow activities get
 * a snapshot, queued H5 pages are reported once ahead of the activity, and a page arriving while a
 * pause flushes is neither lost nor left waiting.
 */
package com.welvilio.agent.viewload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.reactlibrary.ocr.shell.SelectPictureActivity;
import com.welvilio.agent.TracedApp;
import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.agent.android.business.entity.ReceivedData;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TracedApp.class)
public class ViewLoadManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TracedApp.server = LocalServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        TracedApp.server.stop();
    }

    @Test
    public void anActivitysLoadIsUploadedAfterItsPause() throws Exception {
        // Pausing the set-up activity ends its load, which the upload below must contain.
        Robolectric.buildActivity(SelectPictureActivity.class).setup().pause();

        LocalServer.Request upload = TracedApp.server.await("/welvilio/upload", "\"mActivityName\":\"com.reactlibrary.ocr.shell.SelectPictureActivity\"", 10000);
        assertNotNull("view load uploaded", upload);
        assertTrue(upload.text(), upload.text().contains("\"viewLoads\":[{\"mCreateTimeUs\""));
    }

    @Test
    public void aSlowActivityGetsASnapshotAndH5PagesAreReportedOnce() {
        // A fresh ViewService holds no results from the agent's own service.
        ViewService views = new ViewService();
        // The page is queued before any activity and is expected first in the results and only
        // once, though two activities pause after it.
        views.addH5Page(new ReceivedData.PDBean(100, 900, "http://h5.example/a"));
        // a.Slow resumes 2500 ms after creation, expected as mLaunchTimeUs 2500000 with a
        // snapshot; a.Fast takes 1000 ms and gets none.
        play(views, "a.Slow", 1000, 3500, 9000);
        play(views, "a.Fast", 10000, 11000, 12000);

        List<ActivityResultBean> results = views.drainResults();
        assertEquals(3, results.size());
        assertEquals("http://h5.example/a", results.get(0).mActivityName);
        assertEquals(ActivityResultBean.TYPE_PAGE, results.get(0).mType);
        assertEquals("a.Slow", results.get(1).mActivityName);
        assertEquals(2500000, results.get(1).mLaunchTimeUs);
        assertNotNull(results.get(1).mSnapshotBean);
        assertEquals("a.Fast", results.get(2).mActivityName);
        assertNull(results.get(2).mSnapshotBean);
    }

    @Test
    public void anH5PageArrivingWhileAPauseFlushesEndsAndBothAreKept() throws Exception {
        final ViewService views = new ViewService();
        views.addH5Page(new ReceivedData.PDBean(100, 900, "http://h5.example/a"));
        views.dispatchActivityEvent(event("a.Web", ActivityEvent.ON_CREATE, 0, 1000));
        views.dispatchActivityEvent(event("a.Web", ActivityEvent.ON_RESUME, 1, 1500));
        final CountDownLatch comparing = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        // The next page is held while it is compared with the queued one, until the pause has begun.
        Thread page = new Thread(() -> views.addH5Page(new ReceivedData.PDBean(2000, 2500, "http://h5.example/b") {
            @Override
            public long getNs() {
                comparing.countDown();
                try {
                    go.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.getNs();
            }
        }));
        // The pause for a.Web runs on its own thread so it can start while the page thread is
        // still held.
        Thread pause = new Thread(() -> views.dispatchActivityEvent(event("a.Web", ActivityEvent.ON_PAUSE, 1, 3000)));
        // Daemon threads cannot keep the test JVM alive if the two end up waiting on each other.
        page.setDaemon(true);
        pause.setDaemon(true);
        page.start();
        assertTrue(comparing.await(5, TimeUnit.SECONDS));
        pause.start();
        // Waits up to about five seconds for the pause thread to block on a monitor, so the page
        // is released only once the pause is waiting for a lock.
        for (int i = 0; i < 500 && pause.getState() != Thread.State.BLOCKED; i++) {
            Thread.sleep(10);
        }
        go.countDown();
        // Bounded joins: threads stuck on each other stay alive and fail the check below instead
        // of hanging the test.
        page.join(5000);
        pause.join(5000);

        assertFalse("the page and the pause wait on each other", page.isAlive() || pause.isAlive());
        List<ActivityResultBean> results = views.drainResults();
        // Both pages and the activity are kept, the pages first in arrival order.
        assertEquals(3, results.size());
        assertEquals("http://h5.example/a", results.get(0).mActivityName);
        assertEquals("http://h5.example/b", results.get(1).mActivityName);
        assertEquals("a.Web", results.get(2).mActivityName);
    }

    private static void play(ViewService views, String activity, long createMs, long resumedMs, long pausedMs) {
        views.dispatchActivityEvent(event(activity, ActivityEvent.ON_CREATE, 0, createMs));
        views.dispatchActivityEvent(event(activity, ActivityEvent.ON_RESUME, 1, resumedMs));
        views.dispatchActivityEvent(event(activity, ActivityEvent.ON_PAUSE, 1, pausedMs));
    }

    /**
     * The timestamp is set explicitly so load times come from the given uptime values instead of
     * the clock.
     */
    private static ActivityEvent event(String activity, String method, int phase, long uptimeMs) {
        ActivityEvent event = new ActivityEvent(activity, method, phase);
        event.setTimestamp(uptimeMs);
        return event;
    }
}
