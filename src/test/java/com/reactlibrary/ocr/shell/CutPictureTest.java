package com.reactlibrary.ocr.shell;

import static com.reactlibrary.ocr.shell.ShellTests.await;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w320dp-h470dp-mdpi")
public class CutPictureTest {

    private final String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/cut/";

    private CutPicture open(String certificationType, String picture) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutPicture.class)
                .putExtra("imageUri", picture).putExtra("path", dir).putExtra("name", "crop.jpg")
                .putExtra("certificationType", certificationType);
        return Robolectric.buildActivity(CutPicture.class, intent).setup().get();
    }

    @Test
    public void okSavesTheBoxedPartOfThePictureAndReturnsItsPath() throws Exception {
        ShellTests.writeJpeg(RuntimeEnvironment.getApplication().getFilesDir() + "/card.jpg", 800, 600);
        CutPicture activity = open("2", RuntimeEnvironment.getApplication().getFilesDir() + "/card.jpg");
        activity.findViewById(R.id.ok).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(dir + "crop.jpg", shadowOf(activity).getResultIntent().getStringExtra("pictureURI"));
        // On a 320x470 screen the picture shows 320x240; the box starts half the screen wide and
        // 20 px short of the picture's height, which is 400x537 of the picture's pixels.
        assertEquals("400x537", ShellTests.size(dir + "crop.jpg"));
    }

    @Test
    public void anIdCardIsRefusedItsKey() throws Exception {
        ShellTests.writeJpeg(RuntimeEnvironment.getApplication().getFilesDir() + "/id.jpg", 800, 600);
        open("1", RuntimeEnvironment.getApplication().getFilesDir() + "/id.jpg");
        // Both engines refuse the missing key: the ID scanner with 102, the scanner SDK with -1.
        await(() -> ShadowToast.showedToast("授权失败:秘钥有误(code=102)") ? true : null);
        await(() -> ShadowToast.showedToast("授权失败:密钥非法(code=-1)") ? true : null);
    }
}
