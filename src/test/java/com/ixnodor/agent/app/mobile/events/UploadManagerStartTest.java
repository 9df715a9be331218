/*
 * Follows UploadManager.start from a fresh process through its start-up order: a clock request,
 * then synchronisation, then the upload of a submitted event, then a user info post that must
 * arrive after that upload. The upload interval property is set to one second so the timed upload
 * happens within the waits. The finally block clears that property, sets retryCount, interrupts
 * the upload thread and stops the server.
 */
package com.ixnodor.agent.app.mobile.events;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnodor.agent.app.core.TimeSync;
import com.ixnodor.agent.app.state.AgentState;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadManagerStartTest {

    @Test
    public void startSyncsClockThenUploadsSubmittedEventThenPostsUserInfo() throws Exception {
        LocalServer server = LocalServer.start(0);
        System.setProperty("ixnodor.uploadInterval", "1");
        try {
            AgentState.clockConfig.clockUrl = server.baseUrl() + "/ixnodor/server_clock";
            AgentState.userConfig.dataHost = server.baseUrl() + "/ixnodor";
            AgentState.userConfig.portalHost = server.baseUrl() + "/ixnodor";
            // The synced flag is cleared so that start has to query the clock again.
            TimeSync.setSynced(false); // as in a new process
            UploadManager.start(RuntimeEnvironment.getApplication(), "test-app-key");

            assertNotNull(server.await("/ixnodor/server_clock", null, 10000));
            // The loop polls for up to five seconds until the clock reply has been applied.
            for (int i = 0; i < 100 && !TimeSync.isSynced(); i++) {
                Thread.sleep(50);
            }
            assertTrue(TimeSync.isSynced());

            AjaxEvent ajax = new AjaxEvent();
            ajax.requestUrl = "http://shop.example/api/cart";
            // The event is stamped with corrected time so it falls within the current upload
            // window.
            ajax.timestamp = TimeSync.getCorrectedTime();
            UploadManager.submitData(ajax.toString(), "nest_ajax_tracking", ajax, 0);

            LocalServer.Request upload = server.await("/ixnodor/mobile_rum/agentApi", "shop.example/api/cart", 10000);
            assertNotNull(upload);
            assertTrue(upload.gzip);
            // The body is form-style text whose rumData JSON starts with the app key passed to
            // start.
            assertTrue(upload.text().startsWith("type=android&version=v2&rumData={\"app_key\":\"test-app-key\""));
            assertTrue(upload.text().contains("\"ses_id\":\"" + UploadManager.crashRecorder.getSessionId() + "\""));
            LocalServer.Request info = server.await("/ixnodor/sdk/tsb/modify_user_info", "\"app_key\":\"test-app-key\"", 10000);
            assertNotNull(info);
            // Positions in received() give the order of arrival, so the user info post must come
            // after the data upload.
            assertTrue(server.received().indexOf(info) > server.received().indexOf(upload));
        } finally {
            System.clearProperty("ixnodor.uploadInterval");
            UploadManager.config.retryCount.set(3600);
            UploadManager.instance.interrupt();
            server.stop();
        }
    }
}
