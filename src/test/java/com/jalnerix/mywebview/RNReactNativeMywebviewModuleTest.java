/*
 * Drives the web-view module through a test React host by its JS name, checks the intent that
 * startAction launches, then builds WebViewActivity from that intent under Robolectric to check
 * the loaded page, user agent, title, share button and JS bridges. The shared callback appends
 * each invocation's arguments to calls, so the size of calls counts how often the module reported
 * back to JS. The startAction helper makes a fresh context with a set-up Activity in front for
 * each call. The no-activity test calls the module directly and reads the launch from the
 * application instead.
 */
package com.jalnerix.mywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.TestReactHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixnodor.agent.app.mobile.delegate.WebViewMonitor;
import com.ixnodor.agent.app.mobile.events.TestAgent;
import com.ixnodor.agent.app.mobile.events.UploadManager;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RNReactNativeMywebviewModuleTest {
    /**
     * One entry per callback invocation; JUnit builds a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final Callback callback = new Callback() {
        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }
    };

    /** Calls startAction by JS name, as the React Native host would, and returns the started intent. */
    private Intent startAction(JavaOnlyMap map) {
        // The intent is read from the shadow of the activity set as current, so the result is
        // non-null only if the module starts the page from that activity.
        ReactApplicationContext context = TestReactHost.contextOf(new MyWebViewPackage());
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        context.setCurrentActivity(current);
        context.callMethod("RNReactNativeMywebview", "startAction", map, callback);
        return shadowOf(current).getNextStartedActivity();
    }

    @Test
    public void startActionOpensThePageAndCallsBackOnceWhenItCloses() {
        // Every key the page reads, as JS would send them; the title is kept as the non-ASCII text
        // the activity must show unchanged.
        JavaOnlyMap map = JavaOnlyMap.of("url", "https://h5.example/page", "userAgent", "AgentUA/1",
                "pageTitle", "活动", "appid", "wx0000", "shareUrl", "https://h5.example/share", "active_no", "A7");
        Intent intent = startAction(map);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("A7", intent.getStringExtra("active_no"));
        // The map has no agentcode, yet the extra is an empty string rather than null: missing
        // keys reach the page as "".
        assertEquals("", intent.getStringExtra("agentcode"));
        // The module keeps the very map object it was given in the static
        // StartActionParams.params, not a copy.
        assertSame(map, StartActionParams.params);

        // Building the activity from the captured intent stands in for the system launching it;
        // setup runs create, start and resume.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = page.get();
        assertEquals("https://h5.example/page", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("AgentUA/1", activity.webView.getSettings().getUserAgentString());
        assertEquals("活动", activity.getTitle().toString());
        // Recreated (not closed): no call yet.
        page.recreate();
        assertEquals(0, calls.size());

        // Only the destroy of a finishing activity reports: recreate also destroyed the old
        // instance but left calls at 0, while finish followed by destroy gives exactly 1.
        page.get().finish();
        page.pause().stop().destroy();
        assertEquals(1, calls.size());
    }

    @Test
    public void startActionWithNoActivityInFrontStillOpensThePage() {
        ReactApplicationContext context = TestReactHost.contextOf(new MyWebViewPackage());
        // No current activity is set, so the launch must go through the application context, and
        // the intent is read from the application's shadow.
        context.callMethod("RNReactNativeMywebview", "startAction", JavaOnlyMap.of("url", "https://h5.example/page"), callback);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://h5.example/page", intent.getStringExtra("url"));
    }

    @Test
    public void shareWithoutWeChatShowsTheToast() {
        Intent intent = startAction(JavaOnlyMap.of("url", "https://h5.example/page", "appid", "wx0000",
                "shareUrl", "https://h5.example/share"));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // With appid and shareUrl given but no share app installed in the test environment, the
        // click shows the toast instead of sharing.
        activity.shareButton.performClick();
        assertEquals("没有检测到微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageCarriesBothAgentsBridgesAndReportsToTheIxnodorAgent() throws Exception {
        // The test agent's local server receives the uploads; it is stopped in finally so a
        // failing assertion does not leave it listening.
        LocalServer server = TestAgent.start();
        try {
            Intent intent = startAction(JavaOnlyMap.of("url", "https://h5.example/page"));
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            // The page registers two JS bridges on the same web view, under these two names.
            assertNotNull(shadowOf(activity.webView).getJavascriptInterface("welvilio"));
            WebViewMonitor page = (WebViewMonitor) shadowOf(activity.webView).getJavascriptInterface("jsinterface");
            // A click payload: the recorded event id is "web_" followed by linkText, here
            // "web_Gift".
            page.send("{\"payload\":{\"linkText\":\"Gift\",\"linkUrl\":\"https://h5.example/gift\"}}");
            page.ajaxsend("{\"type\":\"ixnodor_monitor_ajax\",\"payload\":{\"url\":\"https://h5.example/page\","
                    + "\"events\":[{\"req_url\":\"https://h5.example/api\",\"req_method\":\"GET\",\"rep_code\":200}]}}");
            // Events are stored off the test thread, so this polls up to 100 times 20 ms, 2 s in
            // all, until both the click and the XHR are stored, before flushing.
            for (int i = 0; i < 100 && UploadManager.store.countEvents() < 2; i++) {
                Thread.sleep(20);
            }
            UploadManager.instance.flush();
            // The click is kept for the upload that carries the next crash or ANR; the XHR goes now.
            assertTrue(UploadManager.store.queryClickEvents(20).get(0).getEvent().contains("\"event_id\":\"web_Gift\""));
            // await blocks up to 5000 ms for a request to that path whose body contains the text;
            // non-null means the XHR event was uploaded by the flush.
            assertNotNull(server.await("/ixnodor/mobile_rum/agentApi", "\"req_url\":\"https://h5.example/api\"", 5000));
        } finally {
            server.stop();
        }
    }
}
