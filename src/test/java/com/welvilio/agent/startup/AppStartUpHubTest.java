/*
 * Checks how start-up is measured and reported on Robolectric's paused main looper, where elapse
 * moves the clock and idleAgent runs the agent thread's queued work. A six-second cold start is
 * uploaded with a method snapshot; a one-second cold start has none; a return after more than
 * thirty seconds in the background is a warm start; a return after ten seconds yields no result.
 */
package com.welvilio.agent.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.reactlibrary.ocr.shell.SelectPictureActivity;
import com.welvilio.agent.TracedApp;
import com.welvilio.agent.android.business.entity.AppStartResultBean;
import com.welvilio.agent.thread.AgentThreadManager;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TracedApp.class)
public class AppStartUpHubTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TracedApp.server = LocalServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        TracedApp.server.stop();
    }

    /** Runs what the agent's thread has queued (the config fetch, the start-up events). */
    static void idleAgent() {
        shadowOf(AgentThreadManager.getInstance().getThreadHandler().getLooper()).idle();
    }

    static void elapse(long ms) {
        // idleFor advances the clock and runs main-looper tasks due by then; time elapsed before
        // the first activity is set up becomes the start-up load time, so 6000 ms appears as
        // 6000000 µs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aSlowColdStartIsUploadedWithItsSnapshot() throws Exception {
        idleAgent();
        elapse(6000);
        // Pausing the first activity leads to the upload matched below by its load time.
        Robolectric.buildActivity(SelectPictureActivity.class).setup().pause();

        LocalServer.Request upload = TracedApp.server.await("/welvilio/upload", "\"mLoadTimeUs\":6000000", 10000);
        assertNotNull("start-up result uploaded", upload);
        String body = upload.text();
        assertTrue(body, body.contains("\"isColdStart\":true,\"isWarnStart\":false,\"mSnapshotBean\":{\"mMethodInfo\":[{"));
        // Slashes are escaped in the JSON, so the snapshot's method from
        // TracedApp.attachBaseContext appears with \/.
        assertTrue(body, body.contains("TracedApp\\/attachBaseContext"));
    }

    @Test
    public void aWarmStartCountsAfterThirtySecondsInTheBackgroundAndIsSnapshottedFromTwoSeconds() {
        idleAgent();
        elapse(1000);
        ActivityController<SelectPictureActivity> page = Robolectric.buildActivity(SelectPictureActivity.class).setup();
        idleAgent();
        AppStartResultBean cold = AppStartUpHub.getInstance().getStartUpResult();
        assertTrue(cold.isColdStart);
        assertEquals(1000000, cold.mLoadTimeUs);
        assertNull("under the cold threshold", cold.mSnapshotBean);

        page.pause().stop();
        // 31 s in the background passes the 30 s the warm-start rule needs.
        elapse(31000);
        page.restart().start();
        // The 2.5 s between start and resume becomes the load time, 2500000 µs, and is long enough
        // for a snapshot.
        elapse(2500);
        page.resume();
        idleAgent();
        AppStartResultBean warm = AppStartUpHub.getInstance().getStartUpResult();
        assertTrue(warm.isWarnStart);
        assertFalse(warm.isColdStart);
        assertEquals(2500000, warm.mLoadTimeUs);
        assertNotNull("from the warm threshold", warm.mSnapshotBean);

        page.pause().stop();
        // After only 10 s away the return is not a warm start, and getStartUpResult gives null.
        elapse(10000);
        page.restart().start().resume();
        idleAgent();
        assertNull("back within 30 s: no warm start", AppStartUpHub.getInstance().getStartUpResult());
    }
}
