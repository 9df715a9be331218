/*
 * Drives the OCR module's scanCertification method through a React host activity under
 * Robolectric, and follows each screen it starts by hand: the screen is built from the recorded
 * intent, and its result code and intent are passed back to whoever started it. setUp registers
 * one back-facing camera and makes paused AsyncTasks run on the calling thread, so the scan
 * screens can open and their background steps finish without waiting. scan stores the JS
 * callback's arguments in a shared field, which each test reads only after the chain of screens
 * has delivered back to the host. The tests cover scanners refusing their licence, confirmed ID
 * and bank card results reaching JS, and gallery recognition whose init thread must end with its
 * screen.
 */
package com.reactlibrary.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelrofen.ccrengine.CCREngine;
import com.pelrofen.idcardscan.sdk.ResultData;
import com.reactlibrary.ocr.OcrToolTest.Media;
import com.reactlibrary.ocr.shell.IDCardPreviewRecgActivityTest;
import com.reactlibrary.ocr.shell.SelectPictureActivity;
import com.reactlibrary.ocr.shell.ShellTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/** OCRTool.scanCertification by JS name, types 1 (ID card) and 2 (bank card), through the scan screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OcrToolTest.App.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class OcrCardScanTest {
    /**
     * Arguments of the latest JS callback: index 0 holds the error map and index 1 the result map.
     * Each later scan overwrites it, so tests read it right after delivering.
     */
    private Object[] callback;
    /**
     * React host activity that the module starts its screens from and that receives their results.
     */
    private OcrToolTest.Host js;

    @Before
    public void setUp() {
        // The scan screens open a camera, so Robolectric needs one registered; id 0 is made
        // back-facing.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // AsyncTask bodies then run on the calling thread when executed, so their results are
        // ready without idling a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() drives the host through create, start and resume, so its React context exists
        // before any callMethod.
        js = Robolectric.buildActivity(OcrToolTest.Host.class).setup().get();
    }

    /** Scans by JS name; type 1 goes straight to capture, type 2 through the menu's capture button. */
    private ShadowActivity.IntentForResult scan(int type) {
        // fileName "card" makes the saved picture card.jpg, which confirmedScanResultsReachJs
        // checks under the folder the host was given.
        JavaOnlyMap options = type == 1 ? JavaOnlyMap.of("certificateType", 1, "fileName", "card", "onlyRecognize", true)
                : JavaOnlyMap.of("certificateType", type, "fileName", "card");
        // callMethod reaches the native module by its JS name; the callback only stores its
        // arguments for the test to inspect.
        js.getReactContext().callMethod("OCRTool", "scanCertification", options, new Callback() {
            @Override
            public void invoke(Object... args) {
                callback = args;
            }
        });
        // For any other type the module shows a popup menu instead of starting a screen, and its
        // ocr button starts the capture screen.
        if (type != 1) {
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.ocr).performClick();
        }
        // Consumes the host's latest started intent and request code, so a second call returns the
        // next start, or null.
        return shadowOf(js).getNextStartedActivityForResult();
    }

    /**
     * Builds whatever activity the intent names, by class name, so one helper opens the module's
     * shell screens and the scanner screens they start; setup() runs it up to resume.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result of a finished screen to the activity that started it. */
    private static void deliver(Activity from, Activity to, Intent started) {
        // The intent passed in is the one the target started; receiveResult matches it to route
        // the result to the right request.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void scanScreensRefuseTheMissingKeyAndJsGetsTheError() throws Exception {
        // Each row pairs a certificate type with the class name of the scanner screen that type's
        // host activity must start.
        String[][] expected = {{"1", "com.pelrofen.idcardscan.sdk.ISCardScanActivity"},
                {"2", "com.pelrofen.ccrengine.ISCardScanActivity"}};
        for (String[] row : expected) {
            int type = Integer.parseInt(row[0]);
            // hostStart is the module's shell activity for the type; that shell, not the module,
            // starts the scanner.
            ShadowActivity.IntentForResult hostStart = scan(type);
            Activity host = open(hostStart.intent);
            ShadowActivity.IntentForResult scanStart = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(row[1], scanStart.intent.getComponent().getClassName());
            Activity screen = open(scanStart.intent);
            // The scanner finishes during its own setup, on the licence refusal, before any frame
            // is seen.
            assertTrue(screen.isFinishing());
            deliver(screen, host, scanStart.intent);
            // On the scanner's failure the host finishes at once, forwarding the error rather than
            // retrying.
            assertTrue(host.isFinishing());
            deliver(host, js, hostStart.intent);

            // The error arrives as the first callback argument with a null result; resultType
            // comes as the string "-1" while certificateType stays an int.
            JavaOnlyMap error = (JavaOnlyMap) callback[0];
            assertNull(callback[1]);
            assertEquals("appKey错误", error.getString("errorMessage"));
            assertEquals("-1", error.getString("resultType"));
            assertEquals(type, error.getInt("certificateType"));
        }
    }

    /** Confirms the dialog a host shows for a scan result, and hands the host's result to JS. */
    private JavaOnlyMap confirm(ShadowActivity.IntentForResult hostStart, Serializable scanResult) throws Exception {
        Activity host = open(hostStart.intent);
        Intent scanStart = shadowOf(host).getNextStartedActivityForResult().intent;
        // Stands in for the scanner succeeding: an OK result carrying the result object under
        // EXTRA_KEY_RESULT.
        shadowOf(host).receiveResult(scanStart, Activity.RESULT_OK, new Intent().putExtra("EXTRA_KEY_RESULT", scanResult));
        // Idling the main looper lets the host handle the result and show its confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Accepting the dialog makes the host finish with its result; the next idle runs whatever
        // the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deliver(host, js, hostStart.intent);
        // Success is reported with a null error and the result map in the second argument.
        assertNull(callback[0]);
        return (JavaOnlyMap) callback[1];
    }

    @Test
    public void confirmedScanResultsReachJs() throws Exception {
        ShadowActivity.IntentForResult idStart = scan(1);
        // The filePath extra the module hands the host is the folder where the card image is
        // written; the uri is built from it and the file name.
        String dir = idStart.intent.getStringExtra("filePath");
        File trim = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trim.jpg");
        // A real JPEG must exist at the trimmed path, because the host reads that file to save
        // card.jpg.
        IDCardPreviewRecgActivityTest.writeJpeg(trim);
        // Only the issuing authority, the validity period and the last two image paths are filled
        // in; both paths point at the same JPEG.
        JavaOnlyMap id = confirm(idStart, new ResultData(false, null, null, null, null, null, null,
                "北京市公安局", "2010.01.01-2030.01.01", trim.getPath(), trim.getPath()));
        // An ID card reports resultType 2; a bank card reports 3.
        assertEquals(2, id.getInt("resultType"));
        assertEquals("北京市公安局", id.getString("issuingAuthority"));
        assertEquals("file:////" + dir + "card.jpg", id.getString("uri"));
        assertTrue(new File(dir + "card.jpg").isFile());

        JavaOnlyMap bank = confirm(scan(2), new CCREngine.ResultData("招商银行", "6225 8801 2345 6789", "12/30",
                "ZHANG SAN", 11, "借记卡", "/sdcard/trim.jpg"));
        assertEquals(3, bank.getInt("resultType"));
        assertEquals(2, bank.getInt("certificateType"));
        assertEquals("6225 8801 2345 6789", bank.getString("cardNumber"));

        // A card read without its number is confirmed the same way.
        JavaOnlyMap noNumber = confirm(scan(2), new CCREngine.ResultData("招商银行", null, "12/30",
                "ZHANG SAN", 11, "借记卡", "/sdcard/trim.jpg"));
        // A missing number still gives resultType 3, with cardNumber null in the map.
        assertEquals(3, noNumber.getInt("resultType"));
        assertNull(noNumber.getString("cardNumber"));
    }

    /**
     * An ID card picked from the gallery goes to ICCardUtil, whose licence path refuses the empty key:
     * the spinner goes, a toast says so and the picker waits; its init thread ends with it.
     */
    @Test
    public void galleryIdCardRecognitionIsRefusedAndThePickerWaits() throws Exception {
        // The picker loads its thumbnails with ImageLoader, which must be initialised first.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(js));
        File picture = new File(js.getCacheDir(), "card.jpg");
        // The Media provider returns this one JPEG's path for every gallery query.
        Media.path = IDCardPreviewRecgActivityTest.writeJpeg(picture);
        // Registering Media under the MediaStore authority makes the picker's image query hit this
        // provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // No callback is passed; this test checks only toasts, the spinner, the picker and its
        // thread.
        js.getReactContext().callMethod("OCRTool", "scanCertification",
                JavaOnlyMap.of("certificateType", 1, "fileName", "card"), null);
        // select_picture starts the picker in place of the capture screen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.select_picture).performClick();
        // Threads tied to the picker before it opens, so the one it starts can be found by
        // difference later.
        List<Thread> before = ShellTests.threadsOf(SelectPictureActivity.class);
        ActivityController<SelectPictureActivity> screen = Robolectric.buildActivity(SelectPictureActivity.class,
                shadowOf(js).getNextStartedActivityForResult().intent).setup();
        Activity picker = screen.get();
        // both engine key checks refuse, each reported as a toast
        for (int i = 0; i < 100 && !ShadowToast.showedToast("授权失败:密钥非法(code=-1)"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.showedToast("授权失败:秘钥有误(code=102)"));

        // Position 0 of the grid is the camera entry, so position 1 is the gallery's only picture.
        GridView grid = picker.findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // the server licence check ran (device id kept) and got no licence (nothing cached)
        SharedPreferences auth = js.getSharedPreferences("ISBaseSDK", Context.MODE_PRIVATE);
        assertNotNull(auth.getString("DEVICEID", null));
        assertNull(auth.getString("AUTHINFO", null));
        // The progress dialog shown for recognition is dismissed after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("授权失败(code="));
        // The picker stays open so another picture can be chosen.
        assertFalse(picker.isFinishing());

        List<Thread> threads = ShellTests.threadsOf(SelectPictureActivity.class);
        threads.removeAll(before);
        // Exactly one new thread is expected: the init thread started by the picker.
        assertEquals(1, threads.size());
        screen.pause().stop().destroy();
        // Destroying the screen must end that thread; join waits up to five seconds before the
        // check.
        threads.get(0).join(5000);
        assertFalse(threads.get(0).isAlive());
    }

    /** The ID-card picker closed while the scanner's key check is still out still frees the context made after it. */
    @Test
    @Config(instrumentedPackages = "com.pelrofen.scanner", shadows = ShellTests.SlowKeyCheckScanner.class)
    public void aPickerClosedBeforeTheScannerAnswersFreesTheContextItMakesAfter() throws Exception {
        // The picker's thumbnails still need ImageLoader even though the screen is closed early.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(js));
        // The shadow from @Config holds the scanner's key check back, and the helper closes this
        // picker before it answers.
        ShellTests.closeBeforeTheScannerAnswers(() -> Robolectric.buildActivity(SelectPictureActivity.class,
                new Intent(js, SelectPictureActivity.class).putExtra("certificationType", "1")).setup());
    }
}
