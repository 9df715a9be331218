/*
 * Runs the agent started by TracedApp against a local server. The first test checks the config
 * fetch query, the first upload, and a later upload triggered by an activity pause that carries
 * the member id, user info, a custom event and the activity's lifecycle events. The second test
 * restarts the agent with the activity switch off and checks that a pause still uploads, but with
 * no activity events. The shared server is started before any test application is created, because
 * TracedApp reads it when it starts the agent.
 */
package com.welvilio.agent.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.welvilio.agent.TracedApp;
import com.welvilio.agent.android.engine.external.ActivityInfo;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TracedApp.class)
public class WelvilioStartTest {

    /** An activity hooked as the app's activities are. */
    public static class TracedActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            ActivityInfo.startTraceActivity(getClass().getName());
            super.onCreate(savedInstanceState);
            ActivityInfo.endTraceActivity(getClass().getName());
        }

        @Override
        protected void onResume() {
            ActivityInfo.resumeActivity(getClass().getName());
            super.onResume();
            ActivityInfo.endResumeTrace(getClass().getName());
        }

        @Override
        protected void onPause() {
            ActivityInfo.pauseActivity(getClass().getName());
            super.onPause();
            ActivityInfo.endPauseActivity(getClass().getName());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, and TracedApp builds the config URL from its
        // base URL.
        TracedApp.server = LocalServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        TracedApp.server.stop();
    }

    @Test
    public void startFetchesConfigAndUploadsLifecycleAndIdentity() throws Exception {
        LocalServer server = TracedApp.server;
        // Waits until the agent thread has run the config fetch and first upload that the start
        // posted.
        TracedApp.awaitAgentThread();
        LocalServer.Request config = server.await("/config", null, 10000);
        assertNotNull("config fetched", config);
        // The config request must carry the token and version that TracedApp passed to the agent.
        assertTrue(config.query, config.query.contains("token=test-token") && config.query.contains("version=2.1.9"));
        assertNotNull("first upload", server.await("/welvilio/upload", "\"token\":\"test-token\"", 10000));

        Statistics.setMemberId("member-42");
        Map<String, Object> info = new HashMap<>();
        info.put("cwsa_user_name", "Ada");
        // The user info map includes a key whose value is null.
        info.put("cwsa_user_token", null);
        Statistics.setUserInfo(info);
        Statistics.onEvent("e1", "scan");
        // setup() runs create and resume, and pause() runs onPause, which the test expects to
        // cause an upload.
        Robolectric.buildActivity(TracedActivity.class).setup().pause();

        // Waits for an upload whose body contains member-42, so the first upload, made before the
        // member id was set, is not matched.
        LocalServer.Request upload = server.await("/welvilio/upload", "member-42", 10000);
        assertNotNull("upload after the pause", upload);
        String body = upload.text();
        assertTrue(body, body.contains("\"cwsa_user_name\":\"Ada\"") && body.contains("\"name\":\"scan\""));
        assertTrue(body, body.contains("TracedActivity") && body.contains("\"methodName\":\"onResume\"")
                && body.contains("\"methodName\":\"onPause\""));
    }

    @Test
    public void withTheActivitySwitchOffAPauseStillUploadsButNoActivityEvents() throws Exception {
        // Starts a second agent, as in a new process, whose config has configResponseActivity
        // switched off. It returns once that config has been applied.
        TracedApp.restartAgentWithSwitchesOff("configResponseActivity");
        Statistics.onEvent("e2", "paused-scan");
        Robolectric.buildActivity(TracedActivity.class).setup().pause();

        LocalServer.Request upload = TracedApp.server.await("/welvilio/upload", "paused-scan", 10000);
        assertNotNull("upload after the pause", upload);
        // The pause still leads to an upload, which is found by its event name, but the
        // activityEvents array is empty.
        assertTrue(upload.text(), upload.text().contains("\"activityEvents\":[]"));
    }
}
