/*
 * Checks that IxnodorMTool.setupUserIdentification, called through a React context built from
 * IxnodorPackage alone, sets the member identity that the Welvilio agent uploads. The test
 * application is TracedApp, and its static server field is set before any test so that the app and
 * the tests share one local server. The first test waits for an upload before identifying the
 * user, then pauses a traced activity to cause another upload. The second test reads MemberManager
 * directly.
 */
package cn.pelrorio.MobileAgent.ixnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.facebook.react.TestReactHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.welvilio.agent.TracedApp;
import com.welvilio.agent.android.WelvilioStartTest;
import com.welvilio.agent.member.MemberManager;

import localserver.LocalServer;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = TracedApp.class)
public class IxnodorPackageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // This static field on TracedApp is how the application under test and the tests reach the
        // same server instance.
        TracedApp.server = LocalServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        TracedApp.server.stop();
    }

    @Test
    public void identityReachesTheWelvilioUpload() throws Exception {
        LocalServer server = TracedApp.server;
        // Waiting for a first upload ensures the agent is running before the identity is set.
        assertNotNull("agent started", server.await("/welvilio/upload", null, 10000));
        TestReactHost.contextOf(new IxnodorPackage()).callMethod("IxnodorMTool", "setupUserIdentification",
                JavaOnlyMap.of("user_id", "u-7", "cwsa_user_name", "Ada", "cwsa_user_token", "t-1"));
        // Building and then pausing TracedActivity is what causes a further upload, one that now
        // carries the identity.
        Robolectric.buildActivity(WelvilioStartTest.TracedActivity.class).setup().pause();

        // Only an upload whose body carries memberId u-7 matches, so any upload sent before the
        // identification is skipped.
        LocalServer.Request upload = server.await("/welvilio/upload", "\"memberId\":\"u-7\"", 10000);
        assertNotNull("upload with the member id", upload);
        String body = upload.text();
        assertTrue(body, body.contains("\"cwsa_user_name\":\"Ada\"") && body.contains("\"cwsa_user_token\":\"t-1\""));
    }

    /** A key left out clears what an earlier identification set. */
    @Test
    public void missingKeysGiveNull() throws Exception {
        ReactApplicationContext ctx = TestReactHost.contextOf(new IxnodorPackage());
        ctx.callMethod("IxnodorMTool", "setupUserIdentification", JavaOnlyMap.of("user_id", "u-7", "cwsa_user_token", "t-1"));
        // The second call omits user_id and cwsa_user_token. The assertions below show that both
        // are cleared rather than kept from the first call, and the token is serialized as JSON
        // null.
        ctx.callMethod("IxnodorMTool", "setupUserIdentification", JavaOnlyMap.of("cwsa_user_name", "Bob"));

        assertNull(MemberManager.getMemberId());
        JSONObject info = new JSONObject(MemberManager.getUserInfo());
        assertEquals("Bob", info.getString("cwsa_user_name"));
        assertEquals(JSONObject.NULL, info.get("cwsa_user_token"));
    }
}
