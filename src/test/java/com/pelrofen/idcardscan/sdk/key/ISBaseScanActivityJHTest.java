/*
 * Runs the scan screen under Robolectric, registering one back camera before each test. The frame
 * helper pushes one preview frame through the camera and waits until the detect thread has taken
 * it. The test checks that autofocus is requested after the first frame, then sends the app to the
 * background by stopping the activity and destroying the preview surface by hand, brings it back,
 * and checks that a new frame again leads to an autofocus request.
 */
package com.pelrofen.idcardscan.sdk.key;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import com.reactlibrary.ocr.shell.ShellTests;

import java.time.Duration;

/** The scan screen's camera loop across leaving and returning to the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ISBaseScanActivityJHTest {

    @Before
    public void setUp() {
        // Robolectric resets shadow state between tests, so the camera is registered again before
        // each one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * The camera delivers one preview frame to the screen's one-shot callback, and the detect thread
     * takes it from its one-slot queue within ten seconds.
     */
    private static void frame(ISBaseScanActivityJH screen) throws Exception {
        Camera.Size size = screen.mCamera.getParameters().getPreviewSize();
        // A YUV 4:2:0 preview frame takes width times height times 3/2 bytes.
        shadowOf(screen.mCamera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // await keeps polling while the lambda returns null, that is while the frame still waits
        // in the queue.
        ShellTests.await(() -> screen.mDetectThread.frameQueue.isEmpty() ? true : null);
    }

    @Test
    public void autofocusRestartsAfterTheAppReturnsFromTheBackground() throws Exception {
        ActivityController<ISBaseScanActivityJH> controller = Robolectric.buildActivity(ISBaseScanActivityJH.class).setup();
        ISBaseScanActivityJH screen = controller.get();
        frame(screen);
        // 200 ms of main-looper time for the posted autofocus request to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(screen.mCamera).hasRequestedAutoFocus());

        // to the background: the surface goes away with the window
        controller.pause().stop();
        // Robolectric does not destroy the surface on stop, so each registered surface callback is
        // told by hand, as the window would on leaving the screen.
        SurfaceView surface = (SurfaceView) ((ViewGroup) screen.mRootView.getChildAt(0)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        // Lets delayed main-thread tasks posted during teardown run before the return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.restart().resume();
        // The second frame must again be taken from the queue, so the detect loop has to be
        // running after resume.
        frame(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Autofocus is requested again after returning, not only on the first start.
        assertTrue(shadowOf(screen.mCamera).hasRequestedAutoFocus());
        controller.pause().stop().destroy();
    }
}
