package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a four-corner region on it; the user drags the
 * corners. The region is kept in raw image coordinates (the picture file's pixels): four x,y
 * points clockwise from top-left. The drawn bitmap may be a downsampled copy of the raw image,
 * rawToBitmap scaling raw coordinates to its pixels.
 */
public class ImageEditView extends View {

    public interface OnCornorChangeListener {
        /** A corner moved (or a new region was set). */
        void onCornorChanged();

        /** A corner drag ended. */
        void onPostMove();

        /** A corner drag begins. */
        void onPreMove();
    }

    private OnCornorChangeListener mListener;
    private Drawable mDragPoint;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean mRegionVisible = true;
    /** Diameter of a drawn corner handle, and the reach of a touch that grabs one. */
    private float mOffset;
    private int[] mRawBounds;
    private Bitmap mBitmap;
    private float mRawToBitmap = 1;
    private float[] mRegion;
    /** Index (0-3) of the corner being dragged, or -1. */
    private int mDragging = -1;
    private final RectF mBitmapRect = new RectF();
    private final Path mPath = new Path();

    public ImageEditView(Context context) {
        this(context, null);
    }

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnCornorChangeListener(OnCornorChangeListener listener) {
        mListener = listener;
    }

    public void setDrapPoint(int drawableRes) {
        mDragPoint = getResources().getDrawable(drawableRes);
        invalidate();
    }

    public void setLinePaintColor(int color) {
        mLinePaint.setColor(color);
        invalidate();
    }

    public void setRegionVisibility(boolean visible) {
        mRegionVisible = visible;
        invalidate();
    }

    public void setOffset(float offset) {
        mOffset = offset;
        invalidate();
    }

    /** The raw image's width and height; dragged corners stay inside them. */
    public void setRawImageBounds(int[] bounds) {
        mRawBounds = bounds;
    }

    public void loadDrawBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        layoutBitmap();
        invalidate();
    }

    /**
     * @param region      8 values, raw image coordinates, clockwise from top-left.
     * @param rawToBitmap the drawn bitmap's size over the raw image's.
     */
    public void setRegion(float[] region, float rawToBitmap) {
        mRegion = region.clone();
        mRawToBitmap = rawToBitmap;
        invalidate();
        if (mListener != null) {
            mListener.onCornorChanged();
        }
    }

    /**
     * @param inView true for view coordinates, false for raw image coordinates.
     * @return the 8 corner values, or null when no region is set.
     */
    public int[] getRegion(boolean inView) {
        if (mRegion == null) {
            return null;
        }
        int[] out = new int[8];
        for (int i = 0; i < 8; i += 2) {
            out[i] = Math.round(inView ? toViewX(mRegion[i]) : mRegion[i]);
            out[i + 1] = Math.round(inView ? toViewY(mRegion[i + 1]) : mRegion[i + 1]);
        }
        return out;
    }

    /**
     * True when the region is a convex quadrilateral with no collapsed corner, the shape a
     * perspective trim can take.
     */
    public boolean isCanTrim(int engineContext) {
        if (mRegion == null) {
            return false;
        }
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            float ax = mRegion[2 * ((i + 1) % 4)] - mRegion[2 * i];
            float ay = mRegion[2 * ((i + 1) % 4) + 1] - mRegion[2 * i + 1];
            float bx = mRegion[2 * ((i + 2) % 4)] - mRegion[2 * ((i + 1) % 4)];
            float by = mRegion[2 * ((i + 2) % 4) + 1] - mRegion[2 * ((i + 1) % 4) + 1];
            float cross = ax * by - ay * bx;
            if (cross == 0 || sign != 0 && (cross > 0) != (sign > 0)) {
                return false;
            }
            sign = cross > 0 ? 1 : -1;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutBitmap();
    }

    /** Fits the bitmap into the view, centred, keeping its aspect. */
    private void layoutBitmap() {
        if (mBitmap == null) {
            return;
        }
        float fit = Math.min(getWidth() / (float) mBitmap.getWidth(),
                getHeight() / (float) mBitmap.getHeight());
        float w = mBitmap.getWidth() * fit, h = mBitmap.getHeight() * fit;
        mBitmapRect.set((getWidth() - w) / 2, (getHeight() - h) / 2,
                (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    /** View pixels per raw pixel. */
    private float viewScale() {
        return mBitmap == null ? mRawToBitmap : mRawToBitmap * mBitmapRect.width() / mBitmap.getWidth();
    }

    private float toViewX(float rawX) {
        return mBitmapRect.left + rawX * viewScale();
    }

    private float toViewY(float rawY) {
        return mBitmapRect.top + rawY * viewScale();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        canvas.drawBitmap(mBitmap, null, mBitmapRect, mBitmapPaint);
        if (!mRegionVisible || mRegion == null) {
            return;
        }
        mPath.reset();
        mPath.moveTo(toViewX(mRegion[0]), toViewY(mRegion[1]));
        for (int i = 2; i < 8; i += 2) {
            mPath.lineTo(toViewX(mRegion[i]), toViewY(mRegion[i + 1]));
        }
        mPath.close();
        canvas.drawPath(mPath, mLinePaint);
        if (mDragPoint != null) {
            int r = Math.round(mOffset > 0 ? mOffset / 2 : mDragPoint.getIntrinsicWidth() / 2f);
            for (int i = 0; i < 8; i += 2) {
                int x = Math.round(toViewX(mRegion[i])), y = Math.round(toViewY(mRegion[i + 1]));
                mDragPoint.setBounds(x - r, y - r, x + r, y + r);
                mDragPoint.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mRegionVisible || mRegion == null || mBitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = nearestCorner(event.getX(), event.getY());
                if (mDragging < 0) {
                    return false;
                }
                if (mListener != null) {
                    mListener.onPreMove();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging < 0) {
                    return false;
                }
                float x = (event.getX() - mBitmapRect.left) / viewScale();
                float y = (event.getY() - mBitmapRect.top) / viewScale();
                if (mRawBounds != null) {
                    x = Math.max(0, Math.min(x, mRawBounds[0]));
                    y = Math.max(0, Math.min(y, mRawBounds[1]));
                }
                mRegion[2 * mDragging] = x;
                mRegion[2 * mDragging + 1] = y;
                invalidate();
                if (mListener != null) {
                    mListener.onCornorChanged();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging < 0) {
                    return false;
                }
                mDragging = -1;
                if (mListener != null) {
                    mListener.onPostMove();
                }
                return true;
            default:
                return mDragging >= 0;
        }
    }

    /** The corner within reach of (x, y) in view coordinates, the closest if several; else -1. */
    private int nearestCorner(float x, float y) {
        float reach = Math.max(mOffset, 24 * getResources().getDisplayMetrics().density);
        int best = -1;
        float bestDist = reach * reach;
        for (int i = 0; i < 4; i++) {
            float dx = toViewX(mRegion[2 * i]) - x, dy = toViewY(mRegion[2 * i + 1]) - y;
            float d = dx * dx + dy * dy;
            if (d <= bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }
}
