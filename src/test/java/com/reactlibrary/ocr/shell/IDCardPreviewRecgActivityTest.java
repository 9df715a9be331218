/*
 * Checks the host screen that starts the ID card scan activity for a result and turns its answer
 * into its own result. A confirmed front-side scan yields a map of fields and a copy of the
 * trimmed picture at filePath plus fileName. A scan error or plain close finishes the host with
 * RESULT_CANCELED. Tasks run inline and the main looper is idled by hand, so the dialog and the
 * result appear at fixed points in each test.
 */
package com.reactlibrary.ocr.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.pelrofen.idcardscan.sdk.ISCardScanActivity;
import com.pelrofen.idcardscan.sdk.ResultData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class IDCardPreviewRecgActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void runTasksInline() {
        // Runs each AsyncTask on the calling thread, so background work is finished by the time
        // the test idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Writes a solid-colour 86 by 54 JPEG at quality 90. The width 86 is checked at the end to
     * show that this exact picture was saved.
     */
    public static String writeJpeg(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(86, 54, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return file.getAbsolutePath();
    }

    /**
     * setup() runs create, start and resume, and the host launches the scan right away, so the
     * scan request is already waiting when this returns.
     */
    private IDCardPreviewRecgActivity startHost(String dir) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IDCardPreviewRecgActivity.class)
                .putExtra("certificationType", 1).putExtra("fileName", "id.jpg").putExtra("filePath", dir);
        return Robolectric.buildActivity(IDCardPreviewRecgActivity.class, intent).setup().get();
    }

    @Test
    public void confirmedFrontSideReturnsItsFieldsAndTheSavedPicture() throws Exception {
        // The idCard directory is not created by the test, so the file found there at the end was
        // written by the host.
        String dir = tmp.getRoot().getAbsolutePath() + "/idCard/";
        IDCardPreviewRecgActivity host = startHost(dir);
        // The host's scan request must use request code 100.
        ShadowActivity.IntentForResult scan = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ISCardScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(100, scan.requestCode);

        String trim = writeJpeg(tmp.newFile("trim.jpg"));
        // Both picture arguments point at the trimmed JPEG. The two nulls stand for fields this
        // side does not supply.
        ResultData front = new ResultData(true, "张三", "男", "汉", "19900101", "北京市", "110101199001011234",
                null, null, trim, trim);
        shadowOf(host).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_KEY_RESULT", front));
        // Lets the result handling post its confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming with the positive button is what makes the host build its result and finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        // resultMap is a HashMap of strings. certificationType comes back as "1" from the int
        // extra 1, and uri is the saved copy's path.
        HashMap<?, ?> map = (HashMap<?, ?>) shadowOf(host).getResultIntent().getSerializableExtra("resultMap");
        assertEquals("张三", map.get("name"));
        assertEquals("110101199001011234", map.get("IDNumber"));
        assertEquals("front", map.get("side"));
        assertEquals("1", map.get("certificationType"));
        assertEquals(dir + "id.jpg", map.get("uri"));
        // Decoding the saved copy gives width 86, the trimmed picture's width.
        assertEquals(86, BitmapFactory.decodeFile(dir + "id.jpg").getWidth());
    }

    @Test
    public void scanErrorAndCloseFinishTheHostWithCancel() {
        IDCardPreviewRecgActivity host = startHost(tmp.getRoot().getAbsolutePath() + "/");
        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
        // the scan screen reports an unknown code: errorInfo is still a map, without a message
        shadowOf(host).receiveResult(scan, Activity.RESULT_CANCELED, new Intent().putExtra("EXTRA_KEY_RESULT_ERROR_CODE", 999));
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
        assertTrue(((HashMap<?, ?>) shadowOf(host).getResultIntent().getSerializableExtra("errorInfo")).isEmpty());

        // A fresh host is started because the first one has already finished.
        host = startHost(tmp.getRoot().getAbsolutePath() + "/");
        scan = shadowOf(host).getNextStartedActivityForResult().intent;
        // With no data at all, the host still cancels but sets no result intent, unlike the error
        // case above.
        shadowOf(host).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertTrue(host.isFinishing());
        assertNull(shadowOf(host).getResultIntent());
    }
}
