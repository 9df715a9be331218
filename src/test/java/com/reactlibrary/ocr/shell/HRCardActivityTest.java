/*
 * Tests HRCardActivity, the camera screen for certificate type 3: a shot is taken, its recognition
 * is refused, the saved JPEG opens in the editor, and the trimmed file goes back to JS through the
 * module. JpegCamera replaces Robolectric's takePicture so a 640x480 JPEG arrives during the
 * button click, and setUp registers a back camera for the screen to open. Other tests start the
 * border detector thread with a stop already requested, close the screen during a slow key check,
 * leave the editor without trimming, and make saving fail by putting a file where the temp folder
 * goes.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.ocr.shell.ShellTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.PopupWindow;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.pelrofen.view.ImageEditView;
import com.reactlibrary.ocr.OcrToolTest;
import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.util.ImageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * JpegCamera applies to every test in the class, so each shutter press returns a JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OcrToolTest.App.class, shadows = HRCardActivityTest.JpegCamera.class)
public class HRCardActivityTest {

    /** Robolectric's camera, shooting JPEGs as a device's camera does. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, whose parameters the shot updates.
         */
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // The picture format is set to JPEG on the real parameters first, so code reading them
            // sees the bytes as JPEG.
            Camera.Parameters parameters = real.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            real.setParameters(parameters);
            // Only the JPEG callback runs, synchronously; shutter and raw callbacks are never
            // called.
            jpeg.onPictureTaken(ShellTests.jpeg(640, 480), real);
        }
    }

    /**
     * Folder given as filePath; saved and trimmed files for these tests land here.
     */
    private final String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/hrCard/";

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * Pressing take_picture right after setup means the shot has already arrived when this
     * returns.
     */
    private static HRCardActivity open(Intent intent) {
        HRCardActivity activity = Robolectric.buildActivity(HRCardActivity.class, intent).setup().get();
        activity.findViewById(R.id.take_picture).performClick();
        return activity;
    }

    /**
     * Starts the screen directly with fileName and filePath extras, bypassing the module.
     */
    private HRCardActivity shoot() {
        return open(new Intent(RuntimeEnvironment.getApplication(), HRCardActivity.class)
                .putExtra("fileName", "hr.jpg").putExtra("filePath", dir));
    }

    @Test
    public void type3ShotGoesThroughTheRefusedRecognitionAndTheEditorBackToJs() throws Exception {
        OcrToolTest.Host host = Robolectric.buildActivity(OcrToolTest.Host.class).setup().get();
        ReactApplicationContext ctx = host.getReactContext();
        final List<Object[]> calls = new ArrayList<>();
        // Type 3 through the module's JS name, so the module builds the screen's intent.
        ctx.callMethod("OCRTool", "scanCertification", JavaOnlyMap.of("certificateType", 3, "fileName", "hr"),
                (Callback) args -> calls.add(args));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu's ocr button starts HRCardActivity for type 3.
        menu.getContentView().findViewById(R.id.ocr).performClick();
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The request code equals the certificate type.
        assertEquals(3, started.requestCode);

        final HRCardActivity camera = open(started.intent);
        // The editor starts only after recognition is refused, which happens off the main thread,
        // so the start is awaited.
        IntentForResult edit = await(() -> shadowOf(camera).getNextStartedActivityForResult());
        // The refusal is shown as a toast and the flow still continues to the editor.
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertEquals(EditPictureActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The shot, saved as a JPEG, is what the editor opens.
        assertEquals("640x480", ShellTests.size(edit.intent.getStringExtra("sourceImage")));

        final EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, edit.intent).setup().get();
        // The editor's region must be placed before cutting, or there is nothing to trim.
        await(() -> ((ImageEditView) editor.findViewById(R.id.image_trim_view)).getRegion(false));
        editor.findViewById(R.id.cut_picture).performClick();
        await(() -> editor.isFinishing() ? true : null);
        // The editor's result goes back to the camera screen, which then finishes with its own
        // result.
        shadowOf(camera).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(camera.isFinishing());
        // The camera screen's result then goes to the host for the module to report.
        shadowOf(host).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        assertEquals(1, calls.size());
        assertNull(calls.get(0)[0]);
        ReadableMap result = (ReadableMap) calls.get(0)[1];
        String target = edit.intent.getStringExtra("distImage");
        // The trimmed file is written to the filePath folder under the fileName passed in.
        assertTrue(target.endsWith("/hrCard/hr.jpg"));
        assertEquals("file:////" + target, result.getString("uri"));
        // Type 3 reports resultType 0 on success, unlike 2 for ID cards and 3 for bank cards.
        assertEquals(0, result.getInt("resultType"));
        assertEquals(3, result.getInt("certificateType"));
        assertTrue(new File(target).length() > 0);
    }

    /** A stop asked for while a preview frame waits in the border detector's queue ends the detector. */
    @Test
    public void aStopAskedForWhileAFrameWaitsEndsTheBorderDetector() throws Exception {
        HRCardActivity activity = Robolectric.buildActivity(HRCardActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), HRCardActivity.class).putExtra("fileName", "hr.jpg")
                .putExtra("filePath", dir)).setup().get();
        // Created directly from the activity, not started by it, so the test controls its order of
        // calls.
        HRCardActivity.BorderDetectThread detector = activity.new BorderDetectThread();
        // 640*480*3/2 bytes, 460800, is the size of a 640x480 YUV 4:2:0 preview frame.
        detector.offerFrame(new byte[640 * 480 * 3 / 2], 640, 480);
        // Stop is requested before start, so the thread begins with a frame queued and the stop
        // already set.
        detector.requestStop();
        detector.start();
        // Waits at most five seconds; a thread still alive after that fails the check.
        detector.join(5000);
        assertFalse(detector.isAlive());
    }

    /** Closed while the scanner's key check is still out, the screen still frees the context made after it. */
    @Test
    @Config(instrumentedPackages = "com.pelrofen.scanner", shadows = ShellTests.SlowKeyCheckScanner.class)
    public void aScreenClosedBeforeTheScannerAnswersFreesTheContextItMakesAfter() throws Exception {
        // Same extras as shoot, so the screen sets up fully before the slow key check is left
        // pending.
        ShellTests.closeBeforeTheScannerAnswers(() -> Robolectric.buildActivity(HRCardActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), HRCardActivity.class).putExtra("fileName", "hr.jpg")
                .putExtra("filePath", dir)).setup());
    }

    @Test
    public void anEditorLeftWithoutTrimmingCancelsAndAShotThatCannotBeSavedReportsTheError() throws Exception {
        final HRCardActivity activity = shoot();
        // The editor start is awaited because it follows background recognition.
        Intent edit = await(() -> shadowOf(activity).getNextStartedActivity());
        // Leaving the editor without trimming returns RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // The camera screen passes the cancel on with no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        // A card that cannot be written to: a file stands where the temp folder should be.
        File temp = new File(ImageUtil.getTempPicPath(RuntimeEnvironment.getApplication()));
        for (File f : temp.listFiles()) {
            f.delete();
        }
        temp.delete();
        temp.createNewFile();
        HRCardActivity second = shoot();
        // Saving the shot fails and an error dialog is shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("保存图片出错，请检查手机SD卡", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog posts work that finishes the screen; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        // Removes the blocking file so later tests can use the temp folder again.
        temp.delete();
        assertTrue(second.isFinishing());
        // Result code 0 is RESULT_CANCELED's value; the error detail comes as a serializable
        // HashMap under errorInfo.
        assertEquals(0, shadowOf(second).getResultCode());
        HashMap<?, ?> errorInfo = (HashMap<?, ?>) shadowOf(second).getResultIntent().getSerializableExtra("errorInfo");
        assertEquals("图片保存出错！", errorInfo.get("errorMessage"));
    }
}
