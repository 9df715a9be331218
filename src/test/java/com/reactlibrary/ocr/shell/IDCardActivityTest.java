/*
 * Drives the ID card camera screen under Robolectric. In the first test a shot is taken,
 * recognition is refused, the picture goes to the editor, and the editor's answer becomes the
 * screen's result. The second test closes the screen while the scanner's key check is still
 * pending.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.ocr.shell.ShellTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.reactlibrary.ocr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test here runs with the camera shadow declared in HRCardActivityTest in place of the
 * platform camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = HRCardActivityTest.JpegCamera.class)
public class IDCardActivityTest {

    /**
     * Ends in a slash, so dir plus "id.jpg" is the full target path that the assertions below
     * expect.
     */
    private final String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/idCard/";
    private final Intent intent = new Intent(RuntimeEnvironment.getApplication(), IDCardActivity.class)
            .putExtra("fileName", "id.jpg").putExtra("filePath", dir);

    @Before
    public void setUp() {
        // Registers a back-facing camera under id 0, so the screen has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void aShotIsRefusedRecognitionAndTheEditedPictureIsReturned() throws Exception {
        final IDCardActivity activity = Robolectric.buildActivity(IDCardActivity.class, intent).setup().get();
        activity.findViewById(R.id.take_picture).performClick();

        // Polls until the next started activity is non-null. Each of up to 400 rounds idles the
        // main looper, then waits 25 ms.
        Intent edit = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertEquals(EditPictureActivity.class.getName(), edit.getComponent().getClassName());
        // sourceImage is the unedited 640 by 480 shot, and distImage is where the edited picture
        // must go.
        assertEquals("640x480", ShellTests.size(edit.getStringExtra("sourceImage")));
        assertEquals(dir + "id.jpg", edit.getStringExtra("distImage"));

        // When the editor answers OK with result true, the screen finishes OK and returns the
        // target path.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("result", true));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(dir + "id.jpg", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    /** Closed while the scanner's key check is still out, the screen still frees the context made after it. */
    @Test
    @Config(instrumentedPackages = "com.pelrofen.scanner", shadows = ShellTests.SlowKeyCheckScanner.class)
    public void aScreenClosedBeforeTheScannerAnswersFreesTheContextItMakesAfter() throws Exception {
        // The helper waits for initSDK to be entered, then destroys the screen and releases the
        // check. It then waits until exactly one context has been made and none is still live.
        ShellTests.closeBeforeTheScannerAnswers(() -> Robolectric.buildActivity(IDCardActivity.class, intent).setup());
    }
}
