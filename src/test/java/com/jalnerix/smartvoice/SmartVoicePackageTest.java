/*
 * Calls the speech module by its JS name through a test React host and records each callback with
 * Recorder. Results are posted to the main looper, so each test idles it before checking what
 * arrived. One test shows the init failure being reported to every read, even after
 * setConfigSpeech; the other shows a second read issued before the first reports taking its place.
 */
package com.jalnerix.smartvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.facebook.react.TestReactHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmartVoicePackageTest {

    /** Each invocation's arguments, in order. */
    static class Recorder implements Callback {
        /**
         * Arguments of each invoke, kept in call order.
         */
        final List<Object[]> calls = new ArrayList<>();
        @Override public void invoke(Object... args) { calls.add(args); }
    }

    /** The placeholder appid is refused at init; each read reports it once, in a map of its own. */
    @Test
    public void startReadReportsTheInitRefusalEachTime() {
        ReactApplicationContext ctx = TestReactHost.contextOf(new SmartVoicePackage());
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        ctx.callMethod("SmartVoiceTool", "startRead", "你好", first);
        // Without idling the main looper the posted result would not have run and first would
        // still hold no call.
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the speech settings between reads does not clear the init failure: the second
        // read gets the same error text.
        ctx.callMethod("SmartVoiceTool", "setConfigSpeech", "70", "xiaoyan");
        ctx.callMethod("SmartVoiceTool", "startRead", "再见", second);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, first.calls.size());
        assertEquals(1, second.calls.size());
        ReadableMap a = (ReadableMap) first.calls.get(0)[0];
        ReadableMap b = (ReadableMap) second.calls.get(0)[0];
        assertEquals("初始化失败,错误码：10407", a.getString("errorInfo"));
        assertEquals("初始化失败,错误码：10407", b.getString("errorInfo"));
        // On failure the second callback argument is null; only the error map is sent.
        assertNull(first.calls.get(0)[1]);
        // Each report builds a new map, so the two callbacks never share one object.
        assertNotSame(a, b);
    }

    /** A read started before the last one reported replaces it: only the newest caller hears back. */
    @Test
    public void newReadCancelsThePendingOne() {
        ReactApplicationContext ctx = TestReactHost.contextOf(new SmartVoicePackage());
        Recorder replaced = new Recorder();
        Recorder newest = new Recorder();
        ctx.callMethod("SmartVoiceTool", "startRead", "一", replaced);
        // Issued before the looper is idled, so the first read has not reported yet when this one
        // arrives.
        ctx.callMethod("SmartVoiceTool", "startRead", "二", newest);
        shadowOf(Looper.getMainLooper()).idle();

        // The replaced caller is never invoked, not even with an error.
        assertEquals(0, replaced.calls.size());
        assertEquals(1, newest.calls.size());
    }
}
