/*
 * Checks the binder Stub and Proxy pair of the fingerprint service and its listener.
 * RecordingService answers no local lookup, so asInterface wraps it in a Proxy, and every call
 * goes through the binder transaction back into the same object, which records the method, its
 * arguments and the listener it received. The tests compare the recorded calls and results with
 * what was sent: call order, ints, int arrays, booleans both ways, null arrays and null listeners.
 * The last test checks asInterface on a local listener binder and on null.
 */
package com.lanmelix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FingerprintServiceTest {

    /**
     * A service implementation that records each call as "method:args" and answers from fields. It
     * answers no local lookup, as a binder from another process, so calls go through the Proxy.
     */
    static class RecordingService extends FingerprintService.FingerprintServiceStub {
        /**
         * calls and listeners grow together: listeners.get(i) is the listener passed with
         * calls.get(i), or null for the methods that take none.
         */
        final List<String> calls = new ArrayList<>();
        final List<FingerprintListener> listeners = new ArrayList<>();
        /**
         * Drives every boolean answer; isBusy returns its negation, so one run sends both true and
         * false across the binder.
         */
        boolean answer = true;
        /**
         * Returned by getFingerIds; one test sets it to null to check a null array crossing back.
         */
        int[] ids = {3, 5, 8};

        private void record(String call, FingerprintListener l) {
            calls.add(call);
            listeners.add(l);
        }

        @Override public boolean hasListener(FingerprintListener l) { record("hasListener", l); return answer; }
        @Override public void registerListener(FingerprintListener l) { record("registerListener", l); }
        @Override public void unregisterListener(FingerprintListener l) { record("unregisterListener", l); }
        @Override public void clearListener(FingerprintListener l) { record("clearListener", l); }
        @Override public void startEnroll(FingerprintListener l, int i) { record("startEnroll:" + i, l); }
        @Override public void cancelEnroll(FingerprintListener l, int i) { record("cancelEnroll:" + i, l); }
        @Override public void startIdentify(FingerprintListener l, int[] ai) { record("startIdentify:" + Arrays.toString(ai), l); }
        @Override public boolean stopIdentify(FingerprintListener l, int[] ai) { record("stopIdentify:" + Arrays.toString(ai), l); return answer; }
        @Override public void cancel() { record("cancel", null); }
        @Override public int[] getFingerIds(FingerprintListener l) { record("getFingerIds", l); return ids; }
        @Override public boolean isAvailable() { record("isAvailable", null); return answer; }
        @Override public boolean isBusy() { record("isBusy", null); return !answer; }
        /**
         * True only for the exact string "granted", so one proxy call sees true and another false.
         */
        @Override public boolean isAuthorized(String s) { record("isAuthorized:" + s, null); return "granted".equals(s); }
        @Override public void release() { record("release", null); }
        /**
         * The stub is itself the Binder, so the proxy transacts into this very object.
         */
        @Override public android.os.IBinder asBinder() { return this; }
        /**
         * Returning null here makes asInterface treat the binder as remote and build a Proxy
         * instead of handing the stub back.
         */
        @Override public android.os.IInterface queryLocalInterface(String descriptor) { return null; }
    }

    /**
     * An empty listener stub; its binder does answer local lookups, so it reaches the service as
     * the caller's own object.
     */
    static class Listener extends FingerprintListener.ListenerStub {
    }

    @Test
    public void callThroughTheProxyReachesTheStubWithItsArgumentsAndResult() throws RemoteException {
        RecordingService service = new RecordingService();
        FingerprintService proxy = FingerprintService.FingerprintServiceStub.asInterface(service);
        // Not the same object, so the calls below really go through the Proxy.
        assertNotSame(service, proxy);
        Listener listener = new Listener();

        assertTrue(proxy.hasListener(listener));
        proxy.registerListener(listener);
        proxy.unregisterListener(listener);
        proxy.clearListener(listener);
        proxy.startEnroll(listener, 7);
        proxy.cancelEnroll(listener, 9);
        proxy.startIdentify(listener, new int[]{1, 2});
        assertTrue(proxy.stopIdentify(listener, new int[]{4}));
        proxy.cancel();
        assertArrayEquals(new int[]{3, 5, 8}, proxy.getFingerIds(listener));
        assertTrue(proxy.isAvailable());
        assertFalse(proxy.isBusy());
        assertTrue(proxy.isAuthorized("granted"));
        assertFalse(proxy.isAuthorized("other"));
        proxy.release();

        // One entry per proxy call, in order; ints are appended as is and int arrays through
        // Arrays.toString, so {1, 2} arrives as "[1, 2]".
        assertEquals(Arrays.asList("hasListener", "registerListener", "unregisterListener", "clearListener",
                "startEnroll:7", "cancelEnroll:9", "startIdentify:[1, 2]", "stopIdentify:[4]", "cancel",
                "getFingerIds", "isAvailable", "isBusy", "isAuthorized:granted", "isAuthorized:other", "release"),
                service.calls);
        // Every listener argument arrives as the caller's own listener object.
        for (int i = 0; i < 8; i++) {
            assertSame(listener, service.listeners.get(i));
        }
        assertSame(listener, service.listeners.get(9));
    }

    @Test
    public void falseAnswersAndNullValuesCrossTheBinder() throws RemoteException {
        RecordingService service = new RecordingService();
        // With answer false, hasListener, stopIdentify and isAvailable return false and isBusy
        // returns true.
        service.answer = false;
        service.ids = null;
        FingerprintService proxy = FingerprintService.FingerprintServiceStub.asInterface(service);

        // A null listener can be sent; the stub receives null, checked below at index 0.
        assertFalse(proxy.hasListener(null));
        assertFalse(proxy.stopIdentify(null, null));
        assertNull(proxy.getFingerIds(null));
        assertFalse(proxy.isAvailable());
        assertTrue(proxy.isBusy());
        assertNull(service.listeners.get(0));
        // Index 1 is the stopIdentify call; the null int array arrives as null, not as an empty
        // array, and Arrays.toString(null) gives "null".
        assertEquals("stopIdentify:null", service.calls.get(1));
    }

    @Test
    public void listenerAsInterfaceKeepsLocalObjectsAndWrapsNone() {
        Listener listener = new Listener();
        // For a local binder asInterface returns the stub object itself, with no Proxy in between.
        assertSame(listener, FingerprintListener.ListenerStub.asInterface(listener.asBinder()));
        // A null binder gives null from either asInterface instead of a Proxy around nothing.
        assertNull(FingerprintListener.ListenerStub.asInterface(null));
        assertNull(FingerprintService.FingerprintServiceStub.asInterface(null));
    }
}
