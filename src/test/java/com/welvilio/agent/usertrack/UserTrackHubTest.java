/*
 * Runs one activity of the traced app end to end and finds, in uploads to the local server, the
 * start-up result, the activity's view load, its user trail and the grid click. Each await looks
 * for its own JSON fragment, so the four may be met in the same upload or in different ones.
 */
package com.welvilio.agent.usertrack;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.shell.SelectPictureActivity;
import com.welvilio.agent.TracedApp;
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
public class UserTrackHubTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TracedApp.server = LocalServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        TracedApp.server.stop();
    }

    @Test
    public void startUpViewLoadAndTheTrailWithItsClickAreUploaded() throws Exception {
        // Runs what the agent's thread has queued before the clock moves.
        shadowOf(AgentThreadManager.getInstance().getThreadHandler().getLooper()).idle();
        // The 1.5 s elapsed before the activity is set up is the expected cold-start load time of
        // 1500000 µs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ActivityController<SelectPictureActivity> page = Robolectric.buildActivity(SelectPictureActivity.class).setup();
        GridView grid = page.get().findViewById(R.id.gridview);
        // The adapter builds the first tile directly, and the click is raised for position 0 on
        // it; the expected event name lists it as ImageView#0.
        View cameraTile = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(cameraTile, 0, 0);
        page.pause();
        // back from the camera, and away again: the next upload
        page.resume().pause();

        String picker = "\"mActivityName\":\"com.reactlibrary.ocr.shell.SelectPictureActivity\"";
        assertNotNull("start-up", TracedApp.server.await("/welvilio/upload", "\"appStartUp\":{\"mStartTimeUs\":0,\"mLoadTimeUs\":1500000,\"isColdStart\":true", 10000));
        LocalServer.Request viewLoad = TracedApp.server.await("/welvilio/upload", "\"viewLoads\":[{\"mCreateTimeUs\":1600000,\"mStartTimeUs\":1600000,", 10000);
        assertNotNull("view load", viewLoad);
        // The activity's name is expected directly before its id in the view-load entry.
        assertTrue(viewLoad.text(), viewLoad.text().contains(picker + ",\"mActivityId\""));
        assertNotNull("trail", TracedApp.server.await("/welvilio/upload", "\"userTracks\":[{" + picker, 10000));
        assertNotNull("click", TracedApp.server.await("/welvilio/upload", "\"mEvent\":\"onItemClick(SelectPictureActivity,ImageView#0)\"", 10000));
    }
}
