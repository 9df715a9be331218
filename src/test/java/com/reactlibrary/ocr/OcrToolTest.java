/*
 * Tests the OCRTool module's scanCertification against a small React application whose host lists
 * only the module's package, checking what the JS callback receives for gallery picks, menu
 * cancels, menu choices, unreadable results and an unsaved camera shot. setUp builds a Host
 * activity and keeps its React context; scan calls the method by JS name with a Recorder that
 * keeps every callback's arguments in order. Screens are either built from the intents the host
 * recorded, with their results handed back by finishWith, or skipped by injecting results straight
 * into the context's onActivityResult with chosen request and result codes. App, Host and Media
 * are also used by the other test classes.
 */
package com.reactlibrary.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.reactlibrary.ocr.shell.CCRActivity;
import com.reactlibrary.ocr.shell.SelectPictureActivity;
import com.reactlibrary.ocr.util.PathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Robolectric starts App as the application, so the React host and the module exist before each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OcrToolTest.App.class)
public class OcrToolTest {

    /** The app as MainApplication builds it for this module: a React host with the OCR package. */
    public static class App extends Application implements ReactApplication {
        /**
         * The only package registered is the OCR one, so "OCRTool" resolves to its module.
         */
        private final ReactNativeHost host = new ReactNativeHost(this) {
            @Override public boolean getUseDeveloperSupport() { return false; }
            @Override protected List<ReactPackage> getPackages() {
                return Collections.<ReactPackage>singletonList(new RNMpOcrLibraryPackage());
            }
        };
        /**
         * ReactActivity finds this host through the ReactApplication interface.
         */
        @Override public ReactNativeHost getReactNativeHost() { return host; }
    }

    /**
     * A ReactActivity with no overrides; its React context gives the tests callMethod and
     * onActivityResult.
     */
    public static class Host extends ReactActivity {
    }

    /** MediaStore with one image. */
    public static class Media extends ContentProvider {
        /**
         * Static and set by each test before the provider is registered; it is the DATA value of
         * the single row.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort order: every query returns one row with only the
         * DATA column.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are ignored; the picker only reads from this provider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Keeps each invocation's arguments in call order, so tests can check how many callbacks came
     * and which.
     */
    static class Recorder implements Callback {
        final List<Object[]> calls = new ArrayList<>();
        @Override public void invoke(Object... args) { calls.add(args); }
    }

    private Host host;
    private ReactApplicationContext ctx;
    /**
     * One recorder for all scans in a test, so cb.calls indexes follow the order of the callbacks.
     */
    private final Recorder cb = new Recorder();

    @Before
    public void setUp() {
        // setup() runs the host to resume so getReactContext returns a ready context.
        host = Robolectric.buildActivity(Host.class).setup().get();
        ctx = host.getReactContext();
    }

    private void scan(Object... options) {
        // JavaOnlyMap.of takes alternating keys and values, e.g. "certificateType", 2, "fileName",
        // "bank".
        ctx.callMethod("OCRTool", "scanCertification", JavaOnlyMap.of(options), cb);
    }

    /** Hands the screen's result back to the host activity, as Android does. */
    private void finishWith(IntentForResult started, Activity screen) {
        // Passes the screen's result code and intent to the host for the intent it started.
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void galleryPickCallsBackWithTheDownsampledCopy() throws Exception {
        // The picture sits under DCIM in external storage, the path Media reports.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/card.jpg");
        picture.getParentFile().mkdirs();
        // 2400x1800 gives a 4:3 picture large enough to be scaled down on copy.
        Bitmap big = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        big.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Media.path = picture.getPath();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Thumbnails in the picker grid are loaded through ImageLoader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(ctx));

        scan("certificateType", 0, "fileName", "pick");
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Type 0 starts the picker directly, with request code 0 matching the certificate type.
        assertEquals(0, started.requestCode);
        SelectPictureActivity picker = Robolectric.buildActivity(SelectPictureActivity.class, started.intent).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        // Two grid items: the camera entry and the one picture Media returns.
        assertEquals(2, grid.getAdapter().getCount());
        // Clicking the picture makes the picker save its copy and finish with the result.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        finishWith(started, picker);

        assertEquals(1, cb.calls.size());
        assertNull(cb.calls.get(0)[0]);
        ReadableMap res = (ReadableMap) cb.calls.get(0)[1];
        // The copy lands under the camera path in selectPicture, named after fileName plus ".jpg".
        String saved = PathUtil.getPath(PathUtil.path.CAMERAPATH, ctx) + "selectPicture/pick.jpg";
        assertEquals("file:////" + saved, res.getString("uri"));
        assertEquals(0, res.getInt("resultType"));
        assertEquals(0, res.getInt("certificateType"));
        byte[] head = new byte[2];
        new FileInputStream(saved).read(head);
        // 0xFFD8 is the JPEG start-of-image marker, so the copy is a JPEG whatever the source
        // format.
        assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, leaving the pixels undecoded.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved, bounds);
        // The copy is smaller yet keeps 4:3, e.g. 1200x900 passes because 1200*3 == 900*4.
        assertTrue(bounds.outWidth < 2400 && bounds.outWidth * 3 == bounds.outHeight * 4);
    }

    private PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private View menuButton(int id) {
        return latestPopup().getContentView().findViewById(id);
    }

    @Test
    public void menuCancelAndDismissalCallBackWithTheCancelResult() {
        scan("certificateType", 2, "fileName", "bank");
        // btn_cancel cancels the type 2 scan; the type 3 scan below is cancelled by dismissing the
        // menu.
        menuButton(R.id.btn_cancel).performClick();
        scan("certificateType", 3, "fileName", "hr");
        latestPopup().dismiss();

        // Each scan calls back exactly once, so cancelling never reports twice.
        assertEquals(2, cb.calls.size());
        ReadableMap cancel = (ReadableMap) cb.calls.get(0)[0];
        // A cancel comes as the error argument, with resultType as the string "-2".
        assertEquals("-2", cancel.getString("resultType"));
        assertEquals(2, cancel.getInt("certificateType"));
        assertEquals(3, ((ReadableMap) cb.calls.get(1)[0]).getInt("certificateType"));
        // Neither cancel started any screen.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    /** A choice in the menu starts its screen and is not reported as a cancel. */
    @Test
    public void menuChoiceStartsItsScreenWithoutCancel() {
        scan("certificateType", 2, "fileName", "bank");
        // The ocr button starts the capture screen for the type.
        menuButton(R.id.ocr).performClick();

        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CCRActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code equals the certificate type, 2 here.
        assertEquals(2, started.requestCode);
        // The fileName option reaches the screen with ".jpg" appended.
        assertEquals("bank.jpg", started.intent.getStringExtra("fileName"));
        // Nothing is reported to JS until the started screen returns.
        assertEquals(0, cb.calls.size());
    }

    /** Results the screens send without a readable map still reach JS, once each. */
    @Test
    public void unreadableResultsCallBack() {
        scan("certificateType", 1, "fileName", "id");
        // Request 1 with result code 2 and a plain string under errorInfo becomes an error map
        // carrying that string and resultType "-1".
        ctx.onActivityResult(host, 1, 2, new Intent().putExtra("errorInfo", "授权失败"));
        // A cancelled request 2 reports resultType -2 as an int in the result argument, not as an
        // error.
        ctx.onActivityResult(host, 2, Activity.RESULT_CANCELED, new Intent());
        // The picker's ERROR code is reported the same way as a cancel.
        ctx.onActivityResult(host, 0, SelectPictureActivity.ERROR, new Intent());

        assertEquals(3, cb.calls.size());
        ReadableMap err = (ReadableMap) cb.calls.get(0)[0];
        assertEquals("授权失败", err.getString("errorMessage"));
        assertEquals("-1", err.getString("resultType"));
        assertEquals(-2, ((ReadableMap) cb.calls.get(1)[1]).getInt("resultType"));
        assertEquals(-2, ((ReadableMap) cb.calls.get(2)[1]).getInt("resultType"));
    }

    /** A camera shot that cannot be saved calls back with the error result, not a path never written. */
    @Test
    public void anUnsavedCameraShotCallsBackWithTheErrorResult() throws Exception {
        // Media points to a file that was never written.
        Media.path = new File(Environment.getExternalStorageDirectory(), "DCIM/none.jpg").getPath();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(ctx));
        // A file stands where the picker's folder should be.
        File folder = new File(PathUtil.getPath(PathUtil.path.CAMERAPATH, ctx) + "selectPicture");
        folder.getParentFile().mkdirs();
        folder.createNewFile();

        scan("certificateType", 0, "fileName", "shot");
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        SelectPictureActivity picker = Robolectric.buildActivity(SelectPictureActivity.class, started.intent).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        // Position 0 is the camera entry; it starts an image capture intent.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera reports OK with no data, so the picker must save the shot itself and fails.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        finishWith(started, picker);
        // Removes the blocking file so later tests can create the folder.
        folder.delete();

        assertEquals(1, cb.calls.size());
        // The failure reaches JS as resultType -2 in the result argument, with no uri.
        assertEquals(-2, ((ReadableMap) cb.calls.get(0)[1]).getInt("resultType"));
    }

    /** A gallery pick that was cancelled does not turn the next capture result into a gallery one. */
    @Test
    public void cancelledPickDoesNotMarkTheNextCapture() {
        scan("certificateType", 2, "fileName", "bank");
        // Choosing the gallery marks this type 2 scan as a gallery pick.
        menuButton(R.id.select_picture).performClick();
        // The gallery pick is cancelled on request code 2.
        ctx.onActivityResult(host, 2, Activity.RESULT_CANCELED, null);
        scan("certificateType", 2, "fileName", "bank", "onlyRecognize", true);
        HashMap<String, String> map = new HashMap<>();
        map.put("uri", "/x/bank.jpg");
        map.put("certificationType", "2");
        // A fresh type 2 capture returns its result as a HashMap of strings under resultMap.
        ctx.onActivityResult(host, 2, Activity.RESULT_OK, new Intent().putExtra("resultMap", map));

        // Call 0 is the cancel; call 1 must report resultType 3 for a bank card, not the gallery
        // result type.
        assertEquals(3, ((ReadableMap) cb.calls.get(1)[1]).getInt("resultType"));
    }
}
