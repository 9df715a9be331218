/*
 * Drives the JavaScript bridge of a web page inside WebViewActivity the way the page's script
 * would, then finds the results in the next upload posted to the local server. Tests share one
 * server in TracedApp.server, started before the class and stopped after it; each upload is picked
 * out by a string it must contain, such as the member ID set just before it. The second test reads
 * view-load results directly, and the third restarts the agent with the web view switch off.
 */
package com.welvilio.agent.android.engine.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalnerix.mywebview.WebViewActivity;
import com.welvilio.agent.TracedApp;
import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.agent.config.AgentCore;
import com.welvilio.agent.viewload.ViewLoadManager;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
/** The app's web page calls the agent's bridge as its JS would; what it reports reaches the upload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TracedApp.class)
public class WelvilioJavaScriptBridgeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TracedApp.server = LocalServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        TracedApp.server.stop();
    }

    private static WelvilioJavaScriptBridge openPage() throws InterruptedException {
        TracedApp.awaitAgentThread();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "https://h5.example/a");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The activity's content root holds its layout; the WebView is that layout's second child,
        // and its shadow returns the object added as a JavaScript interface under the given name.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return (WelvilioJavaScriptBridge) shadowOf((WebView) root.getChildAt(1)).getJavascriptInterface("welvilio");
    }

    /** Page a loaded from now - 900 to now - 400 ms, then page b (epoch ms, as the page's JS reports them). */
    private static void reportPagesAThenB(WelvilioJavaScriptBridge bridge, long now) {
        // ns and lee mark the page's start and end: page a spans (now - 400) - (now - 900) = 500
        // ms, which the first test expects as mLaunchTimeUs 500000.
        bridge.pageData("{\"url\":\"https://h5.example/a\",\"ns\":" + (now - 900) + ",\"lee\":" + (now - 400) + "}");
        bridge.pageData("{\"url\":\"https://h5.example/b\",\"ns\":" + (now - 300) + ",\"lee\":" + (now - 100) + "}");
    }

    @Test
    public void pageReportsTimingIdentityEventsXhrAndErrorsIntoTheUpload() throws Exception {
        // The first upload, matched by the test's token, shows the agent is running before the
        // page calls it; a null result means none arrived within ten seconds.
        assertNotNull("first upload", TracedApp.server.await("/welvilio/upload", "test-token", 10000));
        WelvilioJavaScriptBridge bridge = openPage();
        assertEquals(1, bridge.fp());

        bridge.setUserInfo("{\"nick\":\"Ada\"}");
        bridge.onPageStart("p1", "活动页");
        long now = System.currentTimeMillis();
        reportPagesAThenB(bridge, now);
        bridge.xhrData("{\"url\":\"https://h5.example/api\",\"status\":200}");
        bridge.errorData("{\"msg\":\"x is undefined\"}");
        bridge.errorData("Script error.");
        bridge.onMemberId("h5-member");
        // Matching on the member ID just set selects the upload made after all the page's calls,
        // not an earlier one.
        AgentCore.getInstance().requestUpload();

        LocalServer.Request upload = TracedApp.server.await("/welvilio/upload", "h5-member", 10000);
        assertNotNull("upload after the page's calls", upload);
        String body = upload.text();
        assertTrue(body, body.contains("\"userInfo\":{\"nick\":\"Ada\"}") && body.contains("\"name\":\"活动页\""));
        // The JSON writer escapes slashes as \/, so the matched text does too.
        assertTrue(body, body.contains("\"mLaunchTimeUs\":500000") && body.contains("\"mActivityName\":\"https:\\/\\/h5.example\\/a\""));
        assertTrue(body, body.contains("\"xhr\":[{\"data\":{\"url\":\"https:\\/\\/h5.example\\/api\",\"status\":200}"));
        // Errors are kept in call order, the parsed object and the raw string alike.
        assertTrue(body, body.contains("\"jsErrors\":[{\"msg\":\"x is undefined\"},\"Script error.\"]"));
    }

    @Test
    public void onlyPageTimingsCountAndTheyComeOnTheUptimeClock() throws Exception {
        assertNotNull("first upload", TracedApp.server.await("/welvilio/upload", "test-token", 10000));
        WelvilioJavaScriptBridge bridge = openPage();
        ViewLoadManager views = AgentCore.getInstance().getViewLoadService();
        // Discards results from opening the activity, so only the bridge's reports remain.
        views.drainResults();
        // An empty string, text that is not JSON and a timing with no ns must each produce no
        // result; the loop below checks that no name ends in /x.
        bridge.pageData("");
        bridge.pageData("not json");
        bridge.pageData("{\"url\":\"https://h5.example/x\",\"lee\":1}");
        long now = System.currentTimeMillis();
        long uptime = SystemClock.uptimeMillis();
        reportPagesAThenB(bridge, now);

        ActivityResultBean pageA = null;
        for (ActivityResultBean result : views.drainResults()) {
            assertTrue(result.mActivityName, !result.mActivityName.endsWith("/x"));
            pageA = result.mActivityName.endsWith("/a") ? result : pageA;
        }
        long createMs = pageA.mCreateTimeUs / 1000;
        // Page a started 900 ms before now on the epoch clock, so on the uptime clock it should
        // start about 900 ms before uptime; the 100 ms margin allows for time passing between
        // reading the two clocks and converting.
        assertTrue(createMs + " vs " + uptime, createMs <= uptime - 900 && createMs > uptime - 1000);
    }

    @Test
    public void withTheWebViewSwitchOffPageTimingsAreNotUploaded() throws Exception {
        TracedApp.restartAgentWithSwitchesOff("configResponseWebView");
        WelvilioJavaScriptBridge bridge = openPage();
        long now = System.currentTimeMillis();
        reportPagesAThenB(bridge, now);
        bridge.onMemberId("h5-switch-off");
        AgentCore.getInstance().requestUpload();

        LocalServer.Request upload = TracedApp.server.await("/welvilio/upload", "h5-switch-off", 10000);
        assertNotNull("upload after the page's calls", upload);
        // Only web pages have names starting with https:, so none may appear with the switch off.
        assertFalse(upload.text(), upload.text().contains("\"mActivityName\":\"https:"));
    }
}
