package com.reactlibrary.ocr.shell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.reactlibrary.ocr.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** An ID card picked from the gallery goes to ICCardUtil, whose licence path refuses the empty key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class IDCardGalleryPickTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** MediaStore with one picture. */
    static class Gallery extends ContentProvider {
        final String path;

        Gallery(String path) {
            this.path = path;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void recognitionIsRefusedAndThePickerWaits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        String picture = IDCardPreviewRecgActivityTest.writeJpeg(tmp.newFile("card.jpg"));
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery(picture));
        Intent intent = new Intent(app, SelectPictureActivity.class).putExtra("certificationType", "1")
                .putExtra("fileName", "id.jpg").putExtra("filePath", tmp.getRoot() + "/selectPicture/");
        SelectPictureActivity picker = Robolectric.buildActivity(SelectPictureActivity.class, intent).setup().get();
        // both engine key checks refuse, each reported as a toast
        for (int i = 0; i < 100 && !ShadowToast.showedToast("授权失败:密钥非法(code=-1)"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.showedToast("授权失败:秘钥有误(code=102)"));
        assertTrue(ShadowToast.showedToast("授权失败:密钥非法(code=-1)"));

        GridView grid = picker.findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // the server licence check ran (device id kept) and got no licence (nothing cached)
        SharedPreferences auth = app.getSharedPreferences("ISBaseSDK", Context.MODE_PRIVATE);
        assertNotNull(auth.getString("DEVICEID", null));
        assertNull(auth.getString("AUTHINFO", null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(picker.isFinishing());
    }
}
