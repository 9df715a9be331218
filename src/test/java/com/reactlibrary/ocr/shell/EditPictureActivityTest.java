/*
 * Checks EditPictureActivity, which loads a source picture into an ImageEditView, waits for the
 * scanner to place a region, lets its corners be dragged, and on the cut button writes the trimmed
 * region to a target file. The main test reads the region in picture coordinates, moves two
 * corners with synthetic touch events in view coordinates, and checks both the mapped region and
 * the written file; the other checks that a screen closed during a slow key check still frees the
 * context it makes afterwards.
 */
package com.reactlibrary.ocr.shell;

import static com.reactlibrary.ocr.shell.ShellTests.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.pelrofen.view.ImageEditView;
import com.reactlibrary.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * A plain Application is enough: the editor works without a React host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EditPictureActivityTest {

    /**
     * getRegion(true) gives the four corners in view coordinates as x,y pairs, so corner k sits at
     * indices 2k and 2k+1; the press lands exactly on it.
     */
    private static void drag(ImageEditView view, int corner, float toX, float toY) {
        int[] at = view.getRegion(true);
        // Down, move, up at the same timestamp form one complete drag that the view handles at
        // once.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[2 * corner], at[2 * corner + 1], 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void thePictureIsShownWholeAndTheDraggedRegionIsTrimmedIntoTheTarget() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/";
        // An 800x600 source, so the whole-picture region is 0,0 to 800,600.
        ShellTests.writeJpeg(dir + "source.jpg", 800, 600);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPictureActivity.class)
                .putExtra("sourceImage", dir + "source.jpg").putExtra("distImage", dir + "target.webp");
        final EditPictureActivity activity = Robolectric.buildActivity(EditPictureActivity.class, intent).setup().get();
        final ImageEditView view = activity.findViewById(R.id.image_trim_view);

        // The scanner finds no border, so the region is the whole picture.
        int[] region = await(() -> view.getRegion(false));
        // Corners run top-left, top-right, bottom-right, bottom-left, so corner 1 is top-right and
        // 2 is bottom-right.
        assertArrayEquals(new int[]{0, 0, 800, 0, 800, 600, 0, 600}, region);

        // The right corners dragged to the middle of the picture's top and bottom edges.
        int[] shown = view.getRegion(true);
        // Halfway between the top-left and top-right x in view coordinates, i.e. the picture's
        // horizontal middle.
        float midX = (shown[0] + shown[2]) / 2f;
        drag(view, 1, midX, shown[3]);
        drag(view, 2, midX, shown[5]);
        // Mapped back to the picture, the middle is x 400, half of 800; the left corners stay put.
        assertArrayEquals(new int[]{0, 0, 400, 0, 400, 600, 0, 600}, view.getRegion(false));

        activity.findViewById(R.id.cut_picture).performClick();
        // Trimming finishes off the main thread, so the test polls until the activity finishes.
        await(() -> activity.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries result true on success.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("result", false));
        // The trim went through the scanner and was written to the target.
        assertTrue(new File(dir + "target.webp").length() > 0);
    }

    /** Closed while the scanner's key check is still out, the screen still frees the context made after it. */
    @Test
    @Config(instrumentedPackages = "com.pelrofen.scanner", shadows = ShellTests.SlowKeyCheckScanner.class)
    public void aScreenClosedBeforeTheScannerAnswersFreesTheContextItMakesAfter() throws Exception {
        // No source or target extras are needed: the test only checks teardown.
        ShellTests.closeBeforeTheScannerAnswers(() -> Robolectric.buildActivity(EditPictureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditPictureActivity.class)).setup());
    }
}
