package com.reactlibrary.ocr.shell;

import static com.reactlibrary.ocr.shell.ShellTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.reactlibrary.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w320dp-h470dp-mdpi")
public class CutPictureTest {

    private final String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/cut/";

    private ActivityController<CutPicture> open(String certificationType, String picture) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutPicture.class)
                .putExtra("imageUri", picture).putExtra("path", dir).putExtra("name", "crop.jpg")
                .putExtra("certificationType", certificationType);
        return Robolectric.buildActivity(CutPicture.class, intent).setup();
    }

    @Test
    public void okSavesTheBoxedPartOfThePictureAndReturnsItsPath() throws Exception {
        ShellTests.writeJpeg(RuntimeEnvironment.getApplication().getFilesDir() + "/card.jpg", 800, 600);
        CutPicture activity = open("2", RuntimeEnvironment.getApplication().getFilesDir() + "/card.jpg").get();
        activity.findViewById(R.id.ok).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(dir + "crop.jpg", shadowOf(activity).getResultIntent().getStringExtra("pictureURI"));
        // On a 320x470 screen the picture shows 320x240; the box starts half the screen wide and
        // 20 px short of the picture's height, which is 400x537 of the picture's pixels.
        assertEquals("400x537", ShellTests.size(dir + "crop.jpg"));
    }

    /**
     * The crop's recognition is refused too: the spinner goes and a toast says so. The init thread
     * ends with the screen.
     */
    @Test
    public void anIdCardIsRefusedItsKey() throws Exception {
        ShellTests.writeJpeg(RuntimeEnvironment.getApplication().getFilesDir() + "/id.jpg", 800, 600);
        List<Thread> before = ShellTests.threadsOf(CutPicture.class);
        ActivityController<CutPicture> screen = open("1", RuntimeEnvironment.getApplication().getFilesDir() + "/id.jpg");
        // Both engines refuse the missing key: the ID scanner with 102, the scanner SDK with -1.
        await(() -> ShadowToast.showedToast("授权失败:秘钥有误(code=102)") ? true : null);
        await(() -> ShadowToast.showedToast("授权失败:密钥非法(code=-1)") ? true : null);

        screen.get().findViewById(R.id.ok).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("授权失败(code=") ? true : null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        List<Thread> threads = ShellTests.threadsOf(CutPicture.class);
        threads.removeAll(before);
        assertEquals(1, threads.size());
        screen.pause().stop().destroy();
        threads.get(0).join(5000);
        assertFalse(threads.get(0).isAlive());
    }

    /** Closed while the scanner's key check is still out, the screen still frees the context made after it. */
    @Test
    @Config(instrumentedPackages = "com.pelrofen.scanner", shadows = ShellTests.SlowKeyCheckScanner.class)
    public void aScreenClosedBeforeTheScannerAnswersFreesTheContextItMakesAfter() throws Exception {
        ShellTests.writeJpeg(RuntimeEnvironment.getApplication().getFilesDir() + "/id.jpg", 800, 600);
        ShellTests.closeBeforeTheScannerAnswers(() -> open("1", RuntimeEnvironment.getApplication().getFilesDir() + "/id.jpg"));
    }
}
