/*
 * Tests the face-recognition module's startDistinguish by its JS name, pointing its API at a test
 * server through a system property and waiting for the string it sends back to JS. A recording
 * LocalServer captures the multipart request so the fields and the signature can be checked; a
 * plain HttpServer returns a fixed answer; a closed port stands for an unreachable host. The
 * callback is delivered on the main looper, so awaitCallback idles it while polling. An empty name
 * stops the call before any request.
 */
package com.reactlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.TestReactHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RNReactNativeFaceRecognitionModuleTest {
    /**
     * One entry per callback invocation, fresh for each test.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final Callback callback = new Callback() {
        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }
    };

    @After
    public void clearSetting() {
        // Clears the host after every test so one test's server address does not reach the next.
        System.clearProperty("megvii.apiHost");
    }

    /** Calls startDistinguish by JS name, with the module's API pointed at the host. */
    private void startDistinguish(String apiHost, String name, String number) {
        // Set before the package and its context are built, so the module sees this host.
        System.setProperty("megvii.apiHost", apiHost);
        ReactApplicationContext context = TestReactHost.contextOf(new RNReactNativeFaceRecognitionPackage());
        context.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        context.callMethod("RNReactNativeFaceRecognition", "startDistinguish",
                JavaOnlyMap.of("idcardName", name, "idcardNum", number), callback);
    }

    private String awaitCallback() throws InterruptedException {
        // Up to 400 polls of 25 ms, 10 s in all, idling the main looper each time because the
        // callback is posted there.
        for (int i = 0; i < 400 && calls.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback, whose first argument is the string handed to JS.
        assertEquals(1, calls.size());
        return (String) calls.get(0)[0];
    }

    @Test
    public void startDistinguishPostsASignedRequestAndReportsTheRefusal() throws Exception {
        // Port 0 lets the server take any free port.
        LocalServer server = LocalServer.start(0);
        try {
            startDistinguish(server.baseUrl(), "张三", "110101199003070000");
            // Waits up to 5000 ms for a request to this path whose body contains the idcard_number
            // field.
            LocalServer.Request request = server.await("/faceid/v3/sdk/get_biz_token", "idcard_number", 5000);
            assertNotNull(request);
            assertTrue(request.contentType.startsWith("multipart/form-data"));
            assertEquals("张三", field(request, "idcard_name"));
            assertEquals("hmac_sha1", field(request, "sign_version"));
            // The callback string carries AUTHENTICATION_ERROR.
            assertTrue(awaitCallback().contains("AUTHENTICATION_ERROR"));
            // The progress dialog is dismissed once the call has reported.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // The sign: HMAC-SHA1 under the secret of the text after it, for the key, valid 360 s.
            byte[] sign = Base64.getDecoder().decode(field(request, "sign"));
            // The first 20 bytes are the digest, the length of a SHA-1 output; the rest is the
            // signed text.
            byte[] text = Arrays.copyOfRange(sign, 20, sign.length);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec("YOUR_API_SECRET".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            assertArrayEquals(mac.doFinal(text), Arrays.copyOf(sign, 20));
            // Parts are joined by "&"; each part after the first is parsed past a two-character
            // name-and-equals prefix, stripped by substring(2).
            String[] parts = new String(text, StandardCharsets.UTF_8).split("&");
            assertEquals("a=YOUR_API_KEY", parts[0]);
            long expire = Long.parseLong(parts[1].substring(2));
            long now = Long.parseLong(parts[2].substring(2));
            // The expiry is exactly 360 s after the time the sign was made.
            assertEquals(360, expire - now);
        } finally {
            server.stop();
        }
    }

    /**
     * Finds the part whose header names the field, skips to the blank line after the header (4
     * bytes later), and reads up to the next "\r\n--" boundary; if the name is absent the search
     * starts from 0 and yields the first part's value.
     */
    private static String field(LocalServer.Request request, String name) {
        String text = request.text();
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"" + name + "\"")) + 4;
        return text.substring(start, text.indexOf("\r\n--", start));
    }

    @Test
    public void emptyNameSendsNothingAndNeverCallsBack() throws Exception {
        LocalServer server = LocalServer.start(0);
        try {
            // An empty idcard name: the module sends no request and never calls back.
            startDistinguish(server.baseUrl(), "", "110101199003070000");
            // 300 ms gives any background request time to reach the server before checking that
            // none did.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(server.received().isEmpty());
            assertTrue(calls.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void answerWithoutBizTokenReachesJs() throws Exception {
        // A 200 answer with no biz token in it.
        final String answer = "{\"request_id\":\"1\",\"time_used\":3}";
        // Bound to loopback on any free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The exact body length, so the client can read the whole answer.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            startDistinguish("http://127.0.0.1:" + server.getAddress().getPort(), "张三", "110101199003070000");
            // The answer body reaches JS unchanged as the callback string.
            assertEquals(answer, awaitCallback());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerCallsBackWithAnEmptyBody() throws Exception {
        // Binding to port 0 and closing at once yields a port that nothing listens on, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        startDistinguish("http://127.0.0.1:" + port, "张三", "110101199003070000");
        // A failed connection is reported as an empty string, not an error object.
        assertEquals("", awaitCallback());
    }
}
