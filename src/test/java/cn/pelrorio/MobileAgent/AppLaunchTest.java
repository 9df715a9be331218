/*
 * Boots the whole app under Robolectric against one in-process LocalServer and checks, through the
 * activity lifecycle, that the config, clock, upload and analytics endpoints are contacted and
 * that the React native modules are registered. The server is started once for the class, and its
 * base URL is written into system properties and AgentState fields before the test builds the
 * activity, so the clients created during launch use the local address. The single test drives one
 * ActivityController through setup, pause and stop. After each step it waits for request paths and
 * body fragments on the server. The save helper writes window snapshots only in native graphics
 * mode.
 */
package cn.pelrorio.MobileAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;
import com.ixnodor.agent.app.state.AgentState;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Starts the app as Android does (MainApplication from the manifest, then the launcher activity) with
 * its servers at the local server, which prints what it receives. The README's start command runs this
 * class; with Robolectric's native graphics (x86-64 only) it saves the splash and the main window as
 * PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLaunchTest {

    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick any free port, so every URL below has to be built from
        // baseUrl() after start returns.
        server = LocalServer.start(0);
        // Robolectric's application has no native library folder, which SoLoader.init reads: the
        // library's own test mode stands for it.
        SoLoader.setInTestMode();
        // These values are set here, before the test builds MainActivity, so the application and
        // agents created during launch read the local server's address.
        System.setProperty("welvilio.configUrl", server.baseUrl() + "/config");
        System.setProperty("sensors.serverUrl", server.baseUrl() + "/sa?project=default");
        // The clock, data and portal hosts all sit under /ixnodor, so the later waits on
        // /ixnodor/... paths catch requests from each of them.
        AgentState.clockConfig.clockUrl = server.baseUrl() + "/ixnodor/server_clock";
        AgentState.userConfig.dataHost = server.baseUrl() + "/ixnodor";
        AgentState.userConfig.portalHost = server.baseUrl() + "/ixnodor";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launchStartsTheAgentsAndEveryModuleAnswers() throws Exception {
        // This is an ACTION_MAIN intent in CATEGORY_LAUNCHER addressed to MainActivity, the same
        // kind of intent the home screen sends on a cold start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jalnerix.MobileAgent", MainActivity.class.getName());
        // setup() runs the activity through create, start, resume and visible, so the splash
        // dialog and the start-up network calls have begun by the time it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        System.out.println("[launch] " + activity.getClass().getName() + " resumed, application "
                + activity.getApplication().getClass().getName());
        // This confirms that Robolectric took MainApplication from the manifest rather than a
        // default Application.
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertTrue("splash shown", ShadowDialog.getLatestDialog().isShowing());
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "splash.png");

        // The second argument of await is a text the request body must contain; null accepts any
        // request on that path. Each wait gives up after 15 seconds.
        assertNotNull("Welvilio config fetched", server.await("/config", null, 15000));
        assertNotNull("Ixnodor clock asked", server.await("/ixnodor/server_clock", null, 15000));

        // Every name in the list must resolve to a module registered in the React context the
        // activity built.
        ReactApplicationContext react = activity.getReactContext();
        for (String name : Arrays.asList("IxnodorMTool", "SmartVoiceTool", "RNReactNativeMywebview",
                "RNReactNativeFaceRecognition", "OCRTool")) {
            assertNotNull(name, react.getNativeModule(name));
        }
        System.out.println("[launch] native modules: " + react.getNativeModules().keySet());

        // Pausing the activity is what is expected to trigger the Welvilio upload. Its body must
        // name MainActivity and report isColdStart true.
        controller.pause();
        assertNotNull("Welvilio upload with MainActivity", server.await("/welvilio/upload", "MainActivity", 15000));
        assertNotNull("cold start-up result", server.await("/welvilio/upload", "\"isColdStart\":true", 15000));
        save(activity.getWindow().getDecorView(), "main-window.png");

        // Another app comes to the front: onStop warns with a toast.
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // This fabricates another app's foreground process. processState has no public setter, so
        // it is set by reflection on the hidden field.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other.app", 2, null);
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState").setInt(other, 2);
        // setProcesses replaces the shadow's whole process list, so this other app is the only
        // process the activity sees.
        shadowOf(am).setProcesses(Collections.singletonList(other));
        // stop() runs onStop, which is expected to see the other app in front and post the
        // background warning toast from a thread of its own.
        controller.stop();
        // The loop polls for up to 10 seconds. It idles the main looper on each pass so that
        // posted toast work runs. It ends once a toast exists and no MainActivity-nested thread is
        // still running.
        long end = System.currentTimeMillis() + 10000;
        while ((ShadowToast.getTextOfLatestToast() == null || warningThreadAlive()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("示例app已切换至后台运行！", ShadowToast.getTextOfLatestToast());
        assertFalse("the warning's thread ends", warningThreadAlive());

        // flush() asks the analytics SDK to send its queued events. The looper is then idled so
        // that main-thread work it posted runs before the $AppStart event is awaited on /sa.
        SensorsDataAPI.sharedInstance().flush();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("Sensors events", server.await("/sa", "$AppStart", 15000));
        System.out.println("[launch] the local server received " + server.received().size() + " requests");
    }

    /** Whether a thread started by MainActivity is still running. */
    private static boolean warningThreadAlive() {
        // This scans the stack of every live thread. Any frame whose class name starts with
        // MainActivity plus "$" (a nested or anonymous class) counts as a running thread started
        // by the activity.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void save(View view, String name) throws Exception {
        // Outside NATIVE graphics mode views draw nothing useful, so the method only prints how to
        // enable the mode and returns.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("[launch] " + name + " not saved: it takes -Drobolectric.graphicsMode=NATIVE");
            return;
        }
        // createBitmap rejects a zero width or height. A view that was never laid out, at 0×0,
        // therefore gets a 1×1 bitmap instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder, so that folder must already exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[launch] saved " + file.getPath());
    }
}
