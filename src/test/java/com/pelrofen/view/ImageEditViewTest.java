/*
 * Tests corner dragging on ImageEditView. setUp fits a 200x100 bitmap of an 800x400 raw image into
 * a 400x400 view, sets a full-image region and records each listener call into calls. The tests
 * drive touches through onTouchEvent and read the region back in view or raw coordinates. They
 * cover mapping a drag from view to raw pixels, clamping at the image edge, which touches are
 * refused, and which quads can be trimmed.
 */
package com.pelrofen.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageEditViewTest {

    /**
     * Listener calls in order, each followed by a space.
     */
    private final StringBuilder calls = new StringBuilder();
    private ImageEditView view;

    @Before
    public void setUp() {
        view = new ImageEditView(RuntimeEnvironment.getApplication(), null);
        view.setOnCornorChangeListener(new ImageEditView.OnCornorChangeListener() {
            @Override public void onCornorChanged() { calls.append("changed "); }
            @Override public void onPostMove() { calls.append("post "); }
            @Override public void onPreMove() { calls.append("pre "); }
        });
        // A 800x400 raw image drawn from a quarter-size bitmap, fitted into 400x400: the bitmap
        // spans y 100..300 and one view pixel is two raw pixels.
        view.loadDrawBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // The view gets its size before the raw bounds and region are set, so the bitmap can be
        // fitted into 400x400.
        view.layout(0, 0, 400, 400);
        view.setRawImageBounds(new int[]{800, 400});
        // Corners as x,y pairs in raw pixels, clockwise from top-left; this call fires
        // onCornorChanged once, the "changed " that every test's calls starts with.
        view.setRegion(new float[]{0, 0, 800, 0, 800, 400, 0, 400}, 0.25f);
    }

    private boolean touch(int action, float x, float y) {
        // A bare event with down and event times 0 and no meta state; the result says whether the
        // view took the touch.
        return view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void draggingACornerMovesItInRawCoordinatesWithinTheImage() {
        // In view coordinates x is halved and y is halved plus 100: raw (800, 400) shows at (400,
        // 300).
        assertArrayEquals(new int[]{0, 100, 400, 100, 400, 300, 0, 300}, view.getRegion(true));
        // (5, 103) is within reach of the top-left corner shown at (0, 100), so the view takes the
        // touch.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 5, 103));
        touch(MotionEvent.ACTION_MOVE, 100, 150);
        // View (100, 150) maps to raw ((100 - 0) * 2, (150 - 100) * 2) = (200, 100); only the
        // dragged corner changes.
        assertArrayEquals(new int[]{200, 100, 800, 0, 800, 400, 0, 400}, view.getRegion(false));
        // View (-50, 0) maps to raw (-100, -200), which is clamped back inside the image to (0,
        // 0).
        touch(MotionEvent.ACTION_MOVE, -50, 0);
        touch(MotionEvent.ACTION_UP, -50, 0);
        assertArrayEquals(new int[]{0, 0, 800, 0, 800, 400, 0, 400}, view.getRegion(false));
        // The setup call, then pre on down, changed for each of the two moves, and post on up.
        assertEquals("changed pre changed changed post ", calls.toString());
    }

    @Test
    public void touchesAwayFromTheCornersOrWithTheRegionHiddenAreNotTaken() {
        // The centre is far from every corner, so the touch is refused and no listener call is
        // made.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 200, 200));
        view.setRegionVisibility(false);
        // With the region hidden even a touch exactly on a corner is refused.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0, 100));
        assertEquals("changed ", calls.toString());
    }

    @Test
    public void onlyAConvexQuadCanBeTrimmed() {
        // The full-image rectangle is convex, so it can be trimmed.
        assertTrue(view.isCanTrim(0));
        // Bottom corners swapped: the edges cross.
        view.setRegion(new float[]{0, 0, 800, 0, 0, 400, 800, 400}, 0.25f);
        assertFalse(view.isCanTrim(0));
        // A corner pushed inside: concave.
        view.setRegion(new float[]{0, 0, 800, 0, 200, 100, 0, 400}, 0.25f);
        assertFalse(view.isCanTrim(0));
        // Three corners on one line: collapsed.
        view.setRegion(new float[]{0, 0, 400, 0, 800, 0, 0, 400}, 0.25f);
        assertFalse(view.isCanTrim(0));
    }
}
