/*
 * Checks the rules UploadManager applies when it flushes the event store: licence expiry, the data
 * period, one request per minute of events, what a failed send keeps, and some JSON escaping
 * cases. Each test starts the agent through TestAgent, whose one-hour interval leaves uploads to
 * explicit calls of UploadManager.instance.flush(), and sets the data period to one hour. The
 * store writes rows on its own executor, so the save helper polls the count until each row
 * appears.
 */
package com.ixnodor.agent.app.mobile.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnodor.agent.app.core.TimeSync;
import com.ixnodor.agent.app.mobile.storage.EventRecord;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadRulesTest {
    private static final String DATA = "/ixnodor/mobile_rum/agentApi";
    private LocalServer server;

    @Before
    public void startAgent() throws Exception {
        server = TestAgent.start();
        // The period is one hour, so the stale event in the data-period test, two hours old, falls
        // outside it.
        UploadManager.config.dataPeriodMillis.set(60 * 60 * 1000L);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The helper waits up to two seconds for the event count to grow, because saveEvent can return
     * before the row is written.
     */
    private static void save(String name, String type, long time) throws InterruptedException {
        int before = UploadManager.store.countEvents();
        UploadManager.store.saveEvent("{\"name\":\"" + name + "\"}", type, time);
        for (int i = 0; i < 100 && UploadManager.store.countEvents() == before; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void expiredLicenceStopsCollectionAndPurgesInsteadOfSending() throws Exception {
        long now = TimeSync.getCorrectedTime();
        save("stored", "nest_ajax_tracking", now - 1000);
        UploadManager.store.insertClickEvent("{}", "nest_event_tracking", now - 1000);
        // Expiry is set after the rows are stored. The flush must then purge the events and clicks
        // and send nothing, and the late submission must not be stored either.
        UploadManager.config.expired = true;

        AjaxEvent late = new AjaxEvent();
        late.timestamp = now;
        UploadManager.submitData(late.toString(), "nest_ajax_tracking", late, 0);
        UploadManager.instance.flush();

        assertEquals(0, UploadManager.store.countEvents());
        assertEquals(0, UploadManager.store.countClickEvents());
        assertTrue(server.received(DATA).isEmpty());
    }

    @Test
    public void eventsOlderThanTheDataPeriodAreDroppedUnsent() throws Exception {
        long now = TimeSync.getCorrectedTime();
        // This row is two hours old against a one-hour period, so it is dropped without being
        // sent. The fresh row goes out in the single request.
        save("stale", "nest_ajax_tracking", now - 2 * 60 * 60 * 1000L);
        save("fresh", "nest_ajax_tracking", now);
        UploadManager.instance.flush();

        List<LocalServer.Request> uploads = server.received(DATA);
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).text().contains("fresh"));
        assertFalse(uploads.get(0).text().contains("stale"));
        assertEquals(0, UploadManager.store.countEvents());
    }

    @Test
    public void oneRequestCarriesTheEventsOfOneMinute() throws Exception {
        // The time is floored to the start of its minute, M. For example, 125000 becomes 120000.
        // Rows a and b, at M−90 s and M−80 s, share the minute before M−60 s, so the first flush
        // sends both. Row c, at M−30 s, goes in the second flush. The first request's st is
        // asserted as b's time.
        long minute = TimeSync.getCorrectedTime() / 60000L * 60000L;
        save("a", "requests", minute - 90000);
        save("b", "nest_ajax_tracking", minute - 80000);
        save("c", "nest_ajax_tracking", minute - 30000);

        UploadManager.instance.flush();
        List<LocalServer.Request> uploads = server.received(DATA);
        assertEquals(1, uploads.size());
        String first = uploads.get(0).text();
        assertTrue(first.contains("\"requests\":[{\"name\":\"a\"}]"));
        assertTrue(first.contains("\"nest_ajax_tracking\":[{\"name\":\"b\"}]"));
        assertTrue(first.contains("\"st\":" + (minute - 80000)));

        UploadManager.instance.flush();
        uploads = server.received(DATA);
        assertEquals(2, uploads.size());
        assertTrue(uploads.get(1).text().contains("\"nest_ajax_tracking\":[{\"name\":\"c\"}]"));
        assertEquals(0, UploadManager.store.countEvents());
    }

    @Test(timeout = 60000)
    public void failedSendPrunesOnlyOldRowsAndMovesClicksOnce() throws Exception {
        // With the server stopped, every send fails.
        server.stop();
        long now = TimeSync.getCorrectedTime();
        save("old", "nest_ajax_tracking", now - 20 * 60 * 1000L);
        UploadManager.store.saveEvent("{\"st\":" + now + "}", "nest_anr", now);
        save("click", "nest_event_tracking", now);
        save("fresh", "nest_ajax_tracking", now);
        // The pending ANR and the click are written by the store's executor, in either order.
        for (int i = 0; i < 100 && UploadManager.store.countEvents() < 4; i++) {
            Thread.sleep(20);
        }
        assertEquals(4, UploadManager.store.countEvents());

        // After two failed flushes, two rows remain in the store, one of them the ANR, and the
        // click has been moved to the click table exactly once.
        UploadManager.instance.flush();
        UploadManager.instance.flush();

        assertEquals(2, UploadManager.store.countEvents());
        assertTrue(UploadManager.store.hasEventOfType("nest_anr"));
        assertEquals(1, UploadManager.store.countClickEvents());
    }

    @Test
    public void anrMovedFromThePreferencesKeepsItsOwnTime() throws Exception {
        // The ANR is five minutes old. After movePendingCrashAnr, the row must keep that time
        // rather than the time of the move.
        long st = TimeSync.getCorrectedTime() - 5 * 60 * 1000L;
        UploadManager.store.saveEvent("{\"st\":" + st + "}", "nest_anr", st);
        UploadManager.store.movePendingCrashAnr();

        boolean found = false;
        for (EventRecord row : UploadManager.store.queryEvents(20)) {
            found |= row.getEvent().contains(String.valueOf(st)) && row.getTimestamp() == st;
        }
        assertTrue(found);
    }

    @Test
    public void reportedSessionIsUploaded() throws Exception {
        // enabled is a static flag. reportSession stores a nest_sessions event asynchronously, so
        // the test polls for it before flushing.
        NativeCrashRecorder.enabled = true;
        UploadManager.crashRecorder.reportSession();
        for (int i = 0; i < 100 && !UploadManager.store.hasEventOfType("nest_sessions"); i++) {
            Thread.sleep(20);
        }
        UploadManager.instance.flush();

        assertNotNull(server.await(DATA, "\"nest_sessions\":[{\"ses_id\":", 5000));
    }

    @Test
    public void destroyEndsTheUploadThread() throws Exception {
        // After destroy, the upload thread gets up to five seconds to finish.
        UploadManager.instance.destroy();
        UploadManager.instance.join(5000);
        assertFalse(UploadManager.instance.isAlive());
    }

    @Test
    public void userIdAndRequestBodyWithQuotesStayJson() throws Exception {
        // The quotes and the newline must survive toString as valid JSON that parses back to the
        // same strings.
        UserInfoEvent user = new UserInfoEvent();
        user.cwsaUserId = "ada \"the first\"";
        user.extras = Collections.singletonMap("note", "line 1\nline 2");
        JSONObject info = new JSONObject(user.toString()).getJSONObject("user_info");
        assertEquals("ada \"the first\"", info.getString("cwsa_user_id"));
        assertEquals("line 1\nline 2", info.getString("note"));

        HttpRequestEvent request = new HttpRequestEvent();
        request.httpBody = "{\"sku\":\"A-1\"}";
        assertEquals("{\"sku\":\"A-1\"}", new JSONObject(request.toString()).getString("http_body"));
    }
}
