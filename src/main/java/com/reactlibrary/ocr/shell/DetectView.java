package com.reactlibrary.ocr.shell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial transparency outside it.
 */
public class DetectView extends View {

  /**
   * Edge and corner identifiers passed as the corner argument of adjustFramingRect: values 0 to 3
   * are single edges and 4 to 7 are corners.
   */
  private static final String TAG = "DetectView";

  @SuppressLint("RtlHardcoded")
  public static final int LEFT = 0;

  public static final int TOP = 1;

  @SuppressLint("RtlHardcoded")
  public static final int RIGHT = 2;

  public static final int BOTTOM = 3;

  public static final int LEFT_TOP = 4;

  public static final int TOP_RIGHT = 5;

  public static final int RIGHT_BOTTOM = 6;

  public static final int LEFT_BOTTOM = 7;

  Paint paint = new Paint();

  private int maskColor;

  private int frameColor;

  private int cornerColor;

  private int matchColor;

  private int noMatchColor;

  /**
   * Rectangle which represents the current framing screen
   */
  private Rect realFrame;

  /**
   * Screen resolution in pixels.
   */
  private Point screenResolution;

  /**
   * Bounds of the picture area; the frame is kept inside it when dragging its edges.
   */
  private Rect pictureFrameRect;

  /**
   * Preview width.
   */
  int previewWidth;

  /**
   * Preview height.
   */
  int previewHeight;

  String result;

  /**
   * This constructor is used when the class is built from an XML resource.
   *
   * @param context the given context.
   * @param attrs   the given attribute.
   */
  public DetectView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.RED);
    // ARGB value: black at alpha 0x60, about 38% opacity, so the preview stays visible under the
    // mask.
    maskColor = 0x60000000;
    frameColor = 0xFFD6D6D6; // 框的颜色
    cornerColor = 0xFF00FF00; // 四角的颜色
    matchColor = 0xFF00FF00; // 匹配的颜色
    noMatchColor = frameColor; // 不匹配的颜色
  }

  /**
   * Set the view finder frame color based on whether there is a match.
   *
   * @param isMatch whether there is a match.
   */
  private void setColor(boolean isMatch) {
    // noMatchColor is captured once in the constructor, so a non-match always restores the initial
    // grey even after frameColor has been switched to the match colour.
    frameColor = isMatch ? matchColor : noMatchColor;
  }

  /**
   * Resizes the frame by the given deltas and centers it on the screen.
   * A delta is ignored if the resulting size would leave the allowed range.
   *
   * @param deltaX X-axis adjustment value.
   * @param deltaY Y-axis adjustment value.
   */
  public synchronized void adjustFramingRect(int deltaX, int deltaY) {
    // The framing rect and the screen resolution are dereferenced without checks, so both must be
    // set before either adjust method is called.
    Rect framingRect = getFramingRect();
    Point mScreenResolution = this.screenResolution;
    int movedWidth = framingRect.width() + deltaX;
    int movedHeight = framingRect.height() + deltaY;

    // Each axis is checked on its own: if the new width would leave the range 50 to screen width
    // minus 4, the delta is dropped whole rather than clamped. With a 1080 wide screen, a 1070
    // frame and deltaX 10, the width would be 1080, which is more than 1076, so deltaX becomes 0
    // and the width stays 1070.
    deltaX = (movedWidth > (mScreenResolution.x - 4)) ? 0 : deltaX;
    deltaX = (movedWidth < 50) ? 0 : deltaX;
    deltaY = (movedHeight > (mScreenResolution.y - 4)) ? 0 : deltaY;
    deltaY = (movedHeight < 50) ? 0 : deltaY;

    // This is the actual width after adjustment.
    int width = framingRect.width() + deltaX;
    // This is the actual height after adjustment.
    int height = framingRect.height() + deltaY;

    // This is a real-frame position.
    int positionLeft = (mScreenResolution.x - width) / 2;
    int positionTop = (mScreenResolution.y - height) / 2;

    realFrame = new Rect(positionLeft, positionTop, (positionLeft + width), (positionTop + height));
    // postInvalidate is used instead of invalidate, so this may be called from a thread other than
    // the UI thread.
    postInvalidate();
  }

  /**
   * Moves the given edge or corner of the frame, keeping it within the screen and the picture area.
   *
   * @param deltaX Scaled x value.
   * @param deltaY Scaled y value.
   * @param corner the edge or corner being dragged.
   */
  public synchronized void adjustFramingRect(int deltaX, int deltaY, int corner) {
    // This overload also reads pictureFrameRect, so setPictureFrameRect must have been called
    // first.
    Rect framingRect = getFramingRect();
    Point mScreenResolution = this.screenResolution;

    int rectWidth = framingRect.width();
    int rectHeight = framingRect.height();
    int positionLeft = framingRect.left;
    int positionTop = framingRect.top;

    switch (corner) {
      case LEFT:
        // The left edge must stay at least 50 px left of the right edge and at least 4 px inside
        // both the screen and the picture area. The left position and the width change by the same
        // delta, so the right edge does not move. A rejected delta leaves the edge where it is.
        deltaX = (framingRect.left + deltaX > framingRect.right - 50 || framingRect.left + deltaX < 4) ? 0 : deltaX;
        deltaX = (framingRect.left + deltaX < pictureFrameRect.left + 4) ? 0 : deltaX;
        positionLeft = framingRect.left + deltaX;
        rectWidth = rectWidth - deltaX;
        break;
      case TOP:
        deltaY = (framingRect.top + deltaY > framingRect.bottom - 50 || framingRect.top + deltaY < 4) ? 0 : deltaY;
        deltaY = (framingRect.top + deltaY < pictureFrameRect.top + 4) ? 0 : deltaY;
        positionTop = framingRect.top + deltaY;
        rectHeight = rectHeight - deltaY;
        break;
      case RIGHT:
        // The right edge must stay at least 4 px inside the screen and the picture area and at
        // least 50 px right of the left edge. Only the width changes, so the left edge is fixed.
        deltaX = (framingRect.right + deltaX > mScreenResolution.x - 4 || (framingRect.right + deltaX < (framingRect
            .left + 50))) ? 0 : deltaX;
        deltaX = (framingRect.right + deltaX > pictureFrameRect.right - 4) ? 0 : deltaX;
        rectWidth = rectWidth + deltaX;
        break;
      case BOTTOM:
        deltaY = (framingRect.bottom + deltaY > mScreenResolution.y - 4 || (framingRect.bottom + deltaY < (framingRect
            .top + 50))) ? 0 : deltaY;
        deltaY = (framingRect.bottom + deltaY > pictureFrameRect.bottom - 4) ? 0 : deltaY;
        rectHeight = rectHeight + deltaY;
        break;
      // Corners apply the two edge rules independently, so a diagonal drag can move one edge while
      // the other is rejected.
      case LEFT_TOP:
        deltaX = (framingRect.left + deltaX > framingRect.right - 50 || framingRect.left + deltaX < 4) ? 0 : deltaX;
        deltaY = (framingRect.top + deltaY > framingRect.bottom - 50 || framingRect.top + deltaY < 4) ? 0 : deltaY;
        deltaX = (framingRect.left + deltaX < pictureFrameRect.left + 4) ? 0 : deltaX;
        deltaY = (framingRect.top + deltaY < pictureFrameRect.top + 4) ? 0 : deltaY;
        positionLeft = framingRect.left + deltaX;
        positionTop = framingRect.top + deltaY;
        rectWidth = rectWidth - deltaX;
        rectHeight = rectHeight - deltaY;
        break;
      case TOP_RIGHT:
        deltaX = (framingRect.right + deltaX > mScreenResolution.x - 4 || (framingRect.right + deltaX < (framingRect
            .left + 50))) ? 0 : deltaX;
        deltaY = (framingRect.top + deltaY > framingRect.bottom - 50 || framingRect.top + deltaY < 4) ? 0 : deltaY;
        deltaY = (framingRect.top + deltaY < pictureFrameRect.top + 4) ? 0 : deltaY;
        deltaX = (framingRect.right + deltaX > pictureFrameRect.right - 4) ? 0 : deltaX;
        positionTop = framingRect.top + deltaY;
        rectHeight = rectHeight - deltaY;
        rectWidth = rectWidth + deltaX;
        break;
      case RIGHT_BOTTOM:
        deltaX = (framingRect.right + deltaX > mScreenResolution.x - 4 || (framingRect.right + deltaX < (framingRect
            .left + 50))) ? 0 : deltaX;
        deltaY = (framingRect.bottom + deltaY > mScreenResolution.y - 4 || (framingRect.bottom + deltaY < (framingRect
            .top + 50))) ? 0 : deltaY;
        deltaX = (framingRect.right + deltaX > pictureFrameRect.right - 4) ? 0 : deltaX;
        deltaY = (framingRect.bottom + deltaY > pictureFrameRect.bottom - 4) ? 0 : deltaY;
        rectWidth = rectWidth + deltaX;
        rectHeight = rectHeight + deltaY;
        break;
      case LEFT_BOTTOM:
        deltaX = (framingRect.left + deltaX > framingRect.right - 50 || framingRect.left + deltaX < 4) ? 0 : deltaX;
        deltaY = (framingRect.bottom + deltaY > mScreenResolution.y - 4 || (framingRect.bottom + deltaY < (framingRect
            .top + 50))) ? 0 : deltaY;
        deltaY = (framingRect.bottom + deltaY > pictureFrameRect.bottom - 4) ? 0 : deltaY;
        deltaX = (framingRect.left + deltaX < pictureFrameRect.left + 4) ? 0 : deltaX;
        rectHeight = rectHeight + deltaY;
        positionLeft = framingRect.left + deltaX;
        rectWidth = rectWidth - deltaX;
        break;
      // An unknown corner value keeps the current geometry but still rebuilds the rect and
      // redraws.
      default:
        break;
    }

    // A new Rect is built rather than mutating the one getFramingRect returned.
    realFrame = new Rect(positionLeft, positionTop, positionLeft + rectWidth, positionTop + rectHeight);
    postInvalidate();
  }

  /**
   * Gets the actual frame, which is the area given to the user to frame the image.
   *
   * @return the real framing rect.
   */
  public Rect getFramingRect() {
    return realFrame;
  }

  @Override
  public void onDraw(Canvas canvas) {
    Rect frame = getFramingRect();
    // Nothing is drawn, not even the mask, until a framing rect has been set.
    if (frame == null) {
      return;
    }
    // Draw a rectangle and dark space around it
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    paint.setColor(maskColor);
    // The mask is drawn as four bands around the frame: above, left, right and below. The +1 on
    // right and bottom treats those edges as inclusive, so the frame's last column and row stay
    // unmasked.
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, height, paint);

    paint.setAlpha(0);
    paint.setStyle(Paint.Style.FILL);
    // Draw the framing rectangle
    paint.setColor(frameColor);
    // Each border is 2 px thick. The right and bottom bars run from edge minus 1 to edge plus 1,
    // so they straddle the inclusive edge.
    int strokeWidth = 2;
    // top border
    canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + strokeWidth, paint);
    // left border
    canvas.drawRect(frame.left, frame.top + strokeWidth, frame.left + strokeWidth, frame.bottom - 1, paint);
    // right border
    canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
    // bottom border
    canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

    // draw the four corners
    paint.setColor(cornerColor);
    // Each corner mark is an L of two 15 px thick bars lying mostly outside the frame. At top-left
    // they cover x from left−15 to left+15 above the top, plus x from left−15 to left below it
    // down to top+15.
    int halfLineLength = 15;
    // top-left corner
    canvas.drawRect(frame.left - halfLineLength, frame.top - halfLineLength, frame.left + halfLineLength, frame.top,
        paint);
    canvas.drawRect(frame.left - halfLineLength, frame.top, frame.left, frame.top + halfLineLength, paint);

    // top-right corner
    canvas.drawRect(frame.right - halfLineLength, frame.top - halfLineLength, frame.right + halfLineLength, frame.top,
        paint);
    canvas.drawRect(frame.right, frame.top - halfLineLength, frame.right + halfLineLength, frame.top + halfLineLength,
        paint);

    // bottom-left corner
    canvas.drawRect(frame.left - halfLineLength, frame.bottom, frame.left + halfLineLength,
        frame.bottom + halfLineLength, paint);
    canvas.drawRect(frame.left - halfLineLength, frame.bottom - halfLineLength, frame.left, frame.bottom, paint);

    // bottom-right corner
    canvas.drawRect(frame.right - halfLineLength, frame.bottom, frame.right + halfLineLength,
        frame.bottom + halfLineLength, paint);
    canvas.drawRect(frame.right, frame.bottom - halfLineLength, frame.right + halfLineLength,
        frame.bottom + halfLineLength, paint);
  }

  /**
   * Set the frame size for framingRect.
   *
   * @param rect is the real frame.
   */
  public void setFramingRect(Rect rect) {
    this.realFrame = rect;
  }

  /**
   * Sets the bounds of the picture area.
   *
   * @param rect the picture area.
   */
  public synchronized void setPictureFrameRect(Rect rect) {
    this.pictureFrameRect = rect;
  }

  /**
   * Save the screen resolution.
   *
   * @param screenResolution the screen size in pixels.
   */
  public void setScreenResolution(Point screenResolution) {
    this.screenResolution = screenResolution;
  }

  /**
   * Last detected border points and whether they matched.
   */
  int[] border;

  boolean match;

  /**
   * Stores the detected border and updates the frame color.
   *
   * @param border the detected border points.
   * @param match  whether the border matched; selects the frame color.
   */
  public void showBorder(int[] border, boolean match) {
    // The border and match flag are only stored here. The visible effect is the frame colour
    // chosen by setColor.
    this.border = border;
    this.match = match;
    setColor(match);
    postInvalidate();// Refresh.
  }
}
