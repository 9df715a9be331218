/*
 * Tests the system-camera screen, which sends MediaStore.ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT
 * file, passes that shot to the editor, and returns the editor's target path. The shoot helper
 * opens the screen, answers the camera with a JPEG of a chosen size or a cancel, and returns the
 * editor request. The tests cover the normal path, recreation while the camera is in front, and
 * shrinking of large shots for the CCR module.
 */
package com.reactlibrary.ocr.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SystemCameraActivityTest {

    private final String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/shots/";
    /**
     * Always holds the screen opened by the latest shoot call, so the assertions after a second
     * call refer to the new screen.
     */
    private SystemCameraActivity activity;

    /** Opens the screen and answers its camera request with a shot of the given size (or a cancel). */
    private Intent shoot(String module, int width, int height) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SystemCameraActivity.class)
                .putExtra("path", dir).putExtra("name", "card.webp").putExtra("module", module);
        activity = Robolectric.buildActivity(SystemCameraActivity.class, intent).setup().get();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A width of 0 stands for a cancelled shot: nothing is written and null is returned.
        if (width == 0) {
            shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
            return null;
        }
        // Writes the JPEG at the file path the screen put in EXTRA_OUTPUT, which is where the
        // camera app would store the picture.
        ShellTests.writeJpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), width, height);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // After an OK shot the screen's next request for a result is the editor.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theShotGoesToTheEditorAndItsTargetPathComesBack() throws Exception {
        // With no module the shot reaches the editor at its original size, 800 by 600.
        Intent edit = shoot(null, 800, 600);
        assertEquals(EditPictureActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(dir + "card.webp", edit.getStringExtra("distImage"));
        assertEquals("800x600", ShellTests.size(edit.getStringExtra("sourceImage")));

        // An empty OK intent from the editor is enough: the screen finishes OK and puts dir plus
        // "card.webp" in the path extra.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(dir + "card.webp", shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    /** Recreated while the camera is in front, the screen waits for that shot and edits it. */
    @Test
    public void aScreenRecreatedDuringTheShotEditsThatShot() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SystemCameraActivity.class)
                .putExtra("path", dir).putExtra("name", "card.webp");
        ActivityController<SystemCameraActivity> screen = Robolectric.buildActivity(SystemCameraActivity.class, intent).setup();
        IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
        String shot = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Recreation destroys the first instance. The assertNull below shows that the new instance
        // does not launch the camera a second time.
        screen.recreate();
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());

        ShellTests.writeJpeg(shot, 800, 600);
        // The camera result is delivered to the new instance with the first instance's request
        // code. The editor then receives the shot path captured before recreation.
        shadowOf(screen.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(shot, shadowOf(screen.get()).getNextStartedActivityForResult().intent.getStringExtra("sourceImage"));
    }

    @Test
    public void aCardShotIsShrunkToTheScreenFirstAndACancelledShotEndsTheScreen() throws Exception {
        // For module CCR a 4000 by 3000 shot is scaled down before editing. The assertion only
        // requires a width below 4000 and reports the actual size on failure.
        Intent edit = shoot("CCR", 4000, 3000);
        String shrunk = ShellTests.size(edit.getStringExtra("sourceImage"));
        assertTrue(shrunk, Integer.parseInt(shrunk.split("x")[0]) < 4000);

        // The second call opens a new screen with another module and cancels the camera. The
        // screen then finishes with RESULT_CANCELED.
        assertNull(shoot("OtherCard", 0, 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
