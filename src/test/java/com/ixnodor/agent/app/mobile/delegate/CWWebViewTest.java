/*
 * Checks the JavaScript bridge that CWWebView and CWX5WebView register under the name jsinterface,
 * and what the WebViewMonitor behind it stores and uploads. Page messages are passed as JSON
 * strings straight to the monitor's ajaxsend, ressend and errsend. They land in
 * UploadManager.store, and each test either reads the store or flushes to the local server that
 * TestAgent starts. Whether the bridge exists depends on UploadManager.config.h5Enabled and
 * Build.VERSION.SDK_INT, both of which are static and shared across tests.
 */
package com.ixnodor.agent.app.mobile.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

import com.ixnodor.agent.app.core.TimeSync;
import com.ixnodor.agent.app.mobile.delegate.x5.CWX5WebView;
import com.ixnodor.agent.app.mobile.events.TestAgent;
import com.ixnodor.agent.app.mobile.events.UploadManager;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CWWebViewTest {
    private LocalServer server;
    private Application app;

    @Before
    public void startAgent() throws Exception {
        server = TestAgent.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pageChannelsReachTheUpload() throws Exception {
        // The shadow returns the object that was added through addJavascriptInterface under this
        // name.
        WebViewMonitor page = (WebViewMonitor) shadowOf(new CWWebView(app)).getJavascriptInterface("jsinterface");
        // t lies one second in the past, so every navigation timing built from it falls before the
        // present.
        long t = System.currentTimeMillis() - 1000;
        page.ajaxsend("{\"type\":\"ixnodor_monitor_ajax\",\"payload\":{\"url\":\"http://shop.example/cart\","
                + "\"events\":[{\"req_url\":\"http://shop.example/api/items\",\"req_method\":\"GET\",\"rep_code\":200}]}}");
        // The navigation timings are absolute, for example responseEnd = t + 260. The resource
        // timings are small offsets in milliseconds.
        page.ressend("{\"type\":\"ixnodor_monitor\",\"payload\":{\"url\":\"http://shop.example/cart\",\"uri\":\"/cart\","
                + "\"navigationTiming\":{\"navigationStart\":" + t + ",\"pageTime\":" + (t + 900) + ",\"responseStart\":"
                + (t + 200) + ",\"responseEnd\":" + (t + 260) + ",\"domLoading\":" + (t + 300) + "},"
                + "\"resourceTiming\":[{\"name\":\"http://shop.example/app.js\",\"startTime\":12,\"requestStart\":20,"
                + "\"responseStart\":40,\"responseEnd\":55,\"duration\":43}]}}");
        page.errsend("{\"type\":\"ixnodor_monitor\",\"payload\":{\"url\":\"http://shop.example/cart\",\"error_list\":"
                + "[{\"time\":" + t + ",\"msg\":\"x is undefined\",\"line\":3,\"type\":\"TypeError\"}]}}");
        // The test waits up to two seconds until the three messages have produced at least four
        // stored events.
        for (int i = 0; i < 100 && UploadManager.store.countEvents() < 4; i++) {
            Thread.sleep(20);
        }
        // flush is called while events remain, at most three times, so events that end up in
        // separate requests all get sent.
        for (int i = 0; i < 3 && UploadManager.store.countEvents() > 0; i++) {
            UploadManager.instance.flush();
        }

        // The bodies of all uploads are joined so the assertions do not depend on which request
        // carried each event.
        StringBuilder uploads = new StringBuilder();
        for (LocalServer.Request r : server.received("/ixnodor/mobile_rum/agentApi")) {
            uploads.append(r.text());
        }
        String sent = uploads.toString();
        assertTrue(sent.contains("\"req_url\":\"http://shop.example/api/items\",\"req_method\":\"GET\""));
        // In the requests entry the page URL appears with its slashes escaped, unlike req_url
        // above.
        assertTrue(sent.contains("\"requests\":[{\"url\":\"http:\\/\\/shop.example\\/cart\""));
        // The expected value is computed with TimeSync.correctTime, because responseEnd is
        // uploaded after time correction.
        assertTrue(sent.contains("\"responseEnd\":" + TimeSync.correctTime(t + 260) + ","));
        // In the uploaded resource timing, rs and re come out as 0 while reqs keeps the
        // requestStart value of 20.
        assertTrue(sent.contains("\"name\":\"http://shop.example/app.js\",\"rs\":0,\"re\":0,\"reqs\":20,"));
        // The error had no column, so the upload is expected to fill it in as 0.
        assertTrue(sent.contains("\"msg\":\"x is undefined\",\"line\":3,\"column\":0,\"type\":\"TypeError\""));
    }

    @Test
    public void bridgeOnlyWhenH5MonitoringIsOn() {
        UploadManager.config.h5Enabled = false;
        assertNull(shadowOf(new CWWebView(app)).getJavascriptInterface("jsinterface"));
        // getView() of the X5 view is cast to WebView, which is what the shadow inspects here.
        assertNull(shadowOf((WebView) new CWX5WebView(app, null).getView()).getJavascriptInterface("jsinterface"));
        UploadManager.config.h5Enabled = true;
        // h5Enabled is left true when this test ends.
        assertNotNull(shadowOf((WebView) new CWX5WebView(app, null).getView()).getJavascriptInterface("jsinterface"));
    }

    @Test
    public void quotesInAScriptErrorKeepItsJson() throws Exception {
        WebViewMonitor page = (WebViewMonitor) shadowOf(new CWWebView(app)).getJavascriptInterface("jsinterface");
        // The message contains escaped quotes, and the stack contains a newline.
        page.errsend("{\"type\":\"ixnodor_monitor\",\"payload\":{\"url\":\"http://shop.example/cart\",\"error_list\":"
                + "[{\"msg\":\"Unexpected token \\\"<\\\" in JSON\",\"stack\":\"SyntaxError: \\\"<\\\"\\n  at load (app.js:3)\"}]}}");
        for (int i = 0; i < 100 && UploadManager.store.countEvents() == 0; i++) {
            Thread.sleep(20);
        }

        // The stored event is read directly from the first row rather than being uploaded.
        JSONObject error = new JSONObject(UploadManager.store.queryEvents(1).get(0).getEvent())
                .getJSONArray("error_list").getJSONObject(0);
        assertEquals("Unexpected token \"<\" in JSON", error.getString("msg"));
        // The quotes come back intact, and the newline has become <br>.
        assertEquals("SyntaxError: \"<\"<br>  at load (app.js:3)", error.getString("stack"));
    }

    @Test
    public void noBridgeBelowApi17() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 16 by reflection. The finally block restores it, because later code
        // in the same sandbox reads this static field.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            assertNull(shadowOf(new CWWebView(app)).getJavascriptInterface("jsinterface"));
            assertNull(shadowOf((WebView) new CWX5WebView(app, null).getView()).getJavascriptInterface("jsinterface"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
