/*
 * Runs the bank-card scan screen under Robolectric with one back camera registered, feeds it a
 * preview frame and waits for the detect thread to take it. It then sends the app to the
 * background by pausing and stopping the activity and destroying its preview surface by hand,
 * brings it back, feeds another frame and checks that autofocus is requested again. The order of
 * steps matters: the surface is destroyed only after stop, and the main looper is idled before and
 * after the return so posted tasks run.
 */
package com.pelrofen.ccrengine.bigkey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import com.reactlibrary.ocr.shell.ShellTests;

import java.time.Duration;

/** The bank-card scan screen's autofocus loop across leaving and returning to the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ISBaseScanActivityTest {

    @Test
    public void autofocusRestartsAfterTheAppReturnsFromTheBackground() throws Exception {
        // The screen needs a back camera to open; registering one at id 0 gives Robolectric a
        // camera to hand out.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<ISBaseScanActivity> controller = Robolectric.buildActivity(ISBaseScanActivity.class).setup();
        ISBaseScanActivity screen = controller.get();
        Camera.Size size = screen.mCamera.getParameters().getPreviewSize();
        // Sized as a YUV 4:2:0 preview frame, width times height times 3/2, so a 640x480 preview
        // needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Delivers the frame through the camera's registered preview callback, as the hardware
        // would.
        shadowOf(screen.mCamera).invokePreviewCallback(frame);
        // the detect thread takes the frame from its one-slot queue
        ShellTests.await(() -> screen.mDetectThread.frameQueue.isEmpty() ? true : null);

        // to the background: the surface goes away with the window
        controller.pause().stop();
        // Robolectric does not tear down the surface on stop, so the test finds the preview
        // surface, the first child of the root view's first child, and calls surfaceDestroyed on
        // each registered callback itself.
        SurfaceView surface = (SurfaceView) ((ViewGroup) screen.mRootView.getChildAt(0)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        // Three seconds of main-looper time let any delayed tasks posted during teardown run
        // before the screen comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Restart then resume is the lifecycle path of returning from the background.
        controller.restart().resume();
        shadowOf(screen.mCamera).invokePreviewCallback(frame);
        ShellTests.await(() -> screen.mDetectThread.frameQueue.isEmpty() ? true : null);
        // 200 ms of main-looper time for the autofocus request, which is posted rather than made
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(screen.mCamera).hasRequestedAutoFocus());
        // Destroying at the end lets the screen release the camera and stop its detect thread.
        controller.pause().stop().destroy();
    }
}
