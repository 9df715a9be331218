/*
 * Checks that AgentCore keeps a fetched config in ConfigPrefs, switches included, and keeps it
 * when a later fetch fails; that the exit-time upload task sends pending data; and that boolean
 * reads fall back to the caller's default when no preferences exist. Each test gets its own local
 * server.
 */
package com.welvilio.agent.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.content.SharedPreferences;

import com.welvilio.agent.android.Statistics;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AgentCoreTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        // Preferences are cleared before init, so no object from an earlier test is carried over.
        AgentContext.getInstance().preferences = null;
        AgentContext.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The property tells the local server which switches to answer as off; clearing it keeps
        // one test's setting out of the next.
        System.clearProperty("localserver.welvilioOff");
        server.stop();
    }

    @Test
    public void configIsKeptWithItsSwitchesAndSurvivesAFailedFetch() throws Exception {
        System.setProperty("localserver.welvilioOff", "configResponseActivity");
        AgentCore.getInstance().loadConfig(server.baseUrl() + "/config");
        assertEquals(server.baseUrl() + "/welvilio/upload", ConfigPrefs.getString(ConfigPrefs.uploadUrlKey));
        // Defaults opposite to the served values show that both switches were stored: the activity
        // switch as off, the session switch as on.
        assertFalse(ConfigPrefs.getBoolean(ConfigPrefs.configResponseActivityKey, true));
        assertTrue(ConfigPrefs.getBoolean(ConfigPrefs.configResponseSessionKey, false));

        // A server started and then stopped leaves a URL nobody listens on, so the second fetch
        // fails.
        LocalServer gone = LocalServer.start(0);
        gone.stop();
        AgentCore.getInstance().loadConfig(gone.baseUrl() + "/config");
        assertEquals(server.baseUrl() + "/welvilio/upload", ConfigPrefs.getString(ConfigPrefs.uploadUrlKey));
    }

    @Test
    public void exitTaskUploadsWhatIsPending() throws Exception {
        AgentCore.getInstance().loadConfig(server.baseUrl() + "/config");
        Statistics.onPageStart("p1", "pending-page");
        // call returns null, and the pending page event must then arrive in an upload containing
        // its name.
        assertNull(new JvmExitUploadTask(new AgentCore.Holder(AgentCore.getInstance())).call());
        assertNotNull(server.await("/welvilio/upload", "pending-page", 5000));
    }

    @Test
    public void booleanReadsFallBackToTheDefaultWithoutPreferences() {
        SharedPreferences kept = AgentContext.getInstance().preferences;
        AgentContext.getInstance().preferences = null;
        try {
            // Both readers return the default they were given when preferences are null.
            assertTrue(ConfigPrefs.getBoolean("configResponseNet", true));
            assertTrue(JvmExitUploadTask.getBoolean("configResponseNet", true));
        } finally {
            AgentContext.getInstance().preferences = kept;
        }
    }
}
