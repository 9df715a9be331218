package com.pelrofen.idcardscan.sdk.key;

import static org.junit.Assert.assertEquals;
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

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The scan screen's camera loop across leaving and returning to the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ISBaseScanActivityJHTest {

    /** A card held in the guide box: every frame's border is the box the screen searches. */
    public static class CardInBox extends ISBaseScanActivityJH {
        final AtomicInteger frames = new AtomicInteger();

        @Override
        public int[] detectBorder(byte[] b, int width, int height, int left, int top, int right, int bottom) {
            frames.incrementAndGet();
            return new int[]{left, top, right, top, right, bottom, left, bottom};
        }
    }

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The camera delivers one preview frame to the screen's one-shot callback. */
    private static void frame(ISBaseScanActivityJH screen) {
        Camera.Size size = screen.mCamera.getParameters().getPreviewSize();
        shadowOf(screen.mCamera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    @Test
    public void autofocusRestartsAfterTheAppReturnsFromTheBackground() {
        ActivityController<ISBaseScanActivityJH> controller = Robolectric.buildActivity(ISBaseScanActivityJH.class).setup();
        ISBaseScanActivityJH screen = controller.get();
        frame(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(screen.mCamera).hasRequestedAutoFocus());

        // to the background: the surface goes away with the window
        controller.pause().stop();
        SurfaceView surface = (SurfaceView) ((ViewGroup) screen.mRootView.getChildAt(0)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.restart().resume();
        frame(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(screen.mCamera).hasRequestedAutoFocus());
        controller.pause().stop().destroy();
    }

    @Test
    public void scanningGoesOnAfterTheDetectThreadEnded() throws Exception {
        ActivityController<CardInBox> controller = Robolectric.buildActivity(CardInBox.class).setup();
        CardInBox screen = controller.get();
        frame(screen);
        // the card matched and recognition gave no result: the detect thread has ended
        screen.mDetectThread.join(5000);
        for (int i = 0; i < 2; i++) {
            controller.pause().resume();
            frame(screen);
            screen.mDetectThread.join(5000);
        }
        assertEquals(3, screen.frames.get());
        controller.pause().stop().destroy();
    }
}
