/*
 * Runs a full-screen portrait camera scanner that darkens everything outside a card-shaped guide
 * rectangle and looks for a card inside it. onResume opens the back camera and arms a one-shot
 * preview callback. Each frame goes from onPreviewFrame into a DetectThread through a one-slot
 * queue. There detectBorder finds corners, isStableBorder compares them with the guide,
 * recognizeCard runs on a match, and resumePreviewCallback then arms the next frame. Preview hosts
 * the SurfaceView and the DetectView overlay and starts the camera preview when the surface
 * changes. A Handler repeats autofocus while mCamera is set, and onPause releases the camera and
 * sets mCamera to null, which the other camera paths check for.
 */
package com.pelrofen.ccrengine.bigkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.welvilio.agent.android.engine.external.MethodInfo;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Implements Camera.PreviewCallback so that each arming through setOneShotPreviewCallback delivers
 * one frame to onPreviewFrame.
 */
@Instrumented
public class ISBaseScanActivity extends Activity implements Camera.PreviewCallback {

    private final String TAG = "ISCardScanActivity";
    RelativeLayout mRootView;
    private Preview mPreview;
    /**
     * Intent extra keys. onCreate reads the tips, both colours, the close flag, the orientation,
     * the tip font size and colour, and the full-screen flag.
     */
    public static final String EXTRA_KEY_APP_KEY = "EXTRA_KEY_APP_KEY";
    public static final String EXTRA_KEY_TIPS = "EXTRA_KEY_TIPS";
    public static final String EXTRA_KEY_COLOR_NORMAL = "EXTRA_KEY_COLOR_NORMAL";
    public static final String EXTRA_KEY_COLOR_MATCH = "EXTRA_KEY_COLOR_MATCH";
    public static final String EXTRA_KEY_SHOW_CLOSE = "EXTRA_KEY_SHOW_CLOSE";
    public static final String EXTRA_KEY_ORIENTATION = "EXTRA_KEY_ORIENTATION";
    public static final String EXTRA_KEY_TIPS_FONT_SIZE = "EXTRA_KEY_TIPS_FONT_SIZE";
    public static final String EXTRA_KEY_TIPS_FONT_COLOR = "EXTRA_KEY_TIPS_FONT_COLOR";
    public static final String EXTRA_KEY_BOOL_ALL_SCREEN = "EXTRA_KEY_BOOL_ALL_SCREEN";
    public static final String EXTRA_KEY_DEBUG_MODE = "EXTRA_KEY_DEBUG_MODE";
    /**
     * Only ORIENTATION_VERTICAL changes behaviour: onCreate turns on mSmallCardRectMode for it,
     * while any other value or no value keeps the tall guide.
     */
    public static final String ORIENTATION_VERTICAL = "ORIENTATION_VERTICAL";
    public static final String ORIENTATION_HORIZONTAL = "ORIENTATION_HORIZONTAL";
    private boolean boolAllScreen = true;
    int numberOfCameras;
    int tipFontSize;
    private int tipFontColor = Color.WHITE;
    private String mTips = null;
    /**
     * Set only by setCardType, which makes it true for TYPE_BANKCARD and false for any other type.
     */
    private boolean mPreviewForBankCard = false;// 设置扫描的类型为false 表示扫描身份证
    boolean mDebugMode = false;
    /**
     * Selects the guide shape used alike by computeBorderRect, DetectThread.run and yuv2rgba. When
     * true the guide is wide, with 5% side margins and a height of 0.618 × its width. When false
     * it is tall, with 12.5% margins and a height of width / 0.618.
     */
    boolean mSmallCardRectMode = false;
    /**
     * These initial colours are replaced in onCreate whenever an Intent is present, with green and
     * white as the defaults when the extras are missing.
     */
    private int mColorNormal = 0xFF2A7DF3;
    private int mColorMatch = 0xFF01D2FF;
    int cameraCurrentlyLocked;
    int defaultCameraId;
    /**
     * Set in onResume and cleared in onPause. The autofocus handler, click listeners, flash
     * toggles and detect thread all read it and check it for null.
     */
    Camera mCamera;
    /**
     * Makes addTipsView run its body once, although onSizeChanged may call it on every resize.
     */
    boolean mHasAddTips = false;
    boolean mShowClose = false;
    /**
     * Tracks the flash icon shown. It is not read back from the camera, so after a pause and
     * reopen it may disagree with the real flash mode.
     */
    boolean isFlashOn = false;
    protected final int TYPE_BANKCARD = 0;
    protected final int TYPE_IDCARD = 1;
    /**
     * False until the first onResume ends, so that resume relies on the surface callbacks.
     * surfaceDestroyed clears it again.
     */
    boolean mNeedInitCameraInResume = false;

    /**
     * Re-arms the one-shot callback after the detect thread has handled a frame, so the camera
     * never queues a new frame while one is being processed. It stops once the activity is
     * finishing or the camera has been released.
     */
    private void resumePreviewCallback() {
        if (mCamera != null && !isFinishing()) {
            try {
                // Called from the detect thread. Any exception from a camera released in between
                // is caught and printed rather than ending the loop.
                mCamera.setOneShotPreviewCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static helper that switches the flash to off. It returns quietly when there is no camera, no
     * parameters, or no flash modes, which means there is no flash unit.
     */
    public static void turnLightOff(Camera mCamera) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();

        // Parameters are written back only when the mode actually changes, which avoids a
        // setParameters call on every toggle.
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            } else {
                Log.d("turnLightOff", "FLASH_MODE_OFF not supported");
            }
        }
    }

    /**
     * Mirror of turnLightOff for torch mode. Unlike it, it logs nothing when torch is unsupported
     * and simply leaves the mode alone.
     */
    public static void turnLightOn(Camera mCamera) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            // Turn on the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            }
        }

    }

    /**
     * Builds the tip text and, when mShowClose is set, the close and flash buttons, and positions
     * them around the guide. partTop is the guide's top edge in pixels. The layout depends on the
     * card mode, and mHasAddTips ensures it is built once.
     */
    void addTipsView(int partTop) {
        if (mHasAddTips) {
            return;
        }
        TextView tv = new TextView(this);
        tv.setTextSize(tipFontSize);
        tv.setTextColor(tipFontColor);
        tv.setText(mTips);
        ImageView closeBt = new ImageView(this);
        ImageView flashBt = new ImageView(this);
        RelativeLayout.LayoutParams tvParams = null;
        RelativeLayout.LayoutParams closeParams = null;
        RelativeLayout.LayoutParams flashParams = null;
        // Wide-guide mode, or a platform without View.setRotation, gets a horizontal layout with
        // the tip above the guide. Otherwise the tip is rotated to read along the right edge.
        if (mSmallCardRectMode || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // The tip sits 32 dp above the guide, for example partTop 514 at density 3 gives 514 −
            // 96 = 418 px.
            tvParams.topMargin = (int) (partTop - 32 * getResources().getDisplayMetrics().density);
            mRootView.addView(tv, tvParams);
            float density = getResources().getDisplayMetrics().density;
            if (mShowClose) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 1 decodes the asset at full resolution.
                    options.inSampleSize = 1;
                    InputStream closeInput = getAssets().open("cui_close.png");
                    closeBt.setImageBitmap(BitmapFactoryInstrumentation.decodeStream(closeInput, null, options));
                    closeInput.close();
                    closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    closeParams.leftMargin = (int) (20 * density);
                    closeParams.topMargin = (int) (30 * density);
                    closeBt.setFocusableInTouchMode(false);
                    closeBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View view) {
                            MethodInfo.onClickEventEnter(view, ISBaseScanActivity.class);
                            Log.e("closeImageViewonClick", "onClick");
                            // In this layout the close button cancels and finishes directly,
                            // returning RESULT_CANCELED to the caller.
                            setResult(RESULT_CANCELED);
                            ISBaseScanActivity.this.finish();
                            MethodInfo.onClickEventEnd();
                            SensorsDataAutoTrackHelper.trackViewOnClick(view);
                        }
                    });
                    // Both flash icons are decoded up front so that the click handler only swaps
                    // bitmaps. A null decode returns before any button is placed.
                    BitmapFactory.Options options1 = new BitmapFactory.Options();
                    options1.inSampleSize = 1;
                    InputStream onInput = getAssets().open("cui_flash.png");
                    final Bitmap flashOnBitmap = BitmapFactoryInstrumentation.decodeStream(onInput, null, options1);
                    onInput.close();
                    InputStream offInput = getAssets().open("cui_flash_close.png");
                    final Bitmap flashOffBitmap = BitmapFactoryInstrumentation.decodeStream(offInput, null, options1);
                    offInput.close();
                    if (flashOnBitmap == null) {
                        return;
                    }
                    if (flashOffBitmap == null) {
                        return;
                    }
                    flashBt.setImageBitmap(flashOffBitmap);
                    flashParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    flashParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    flashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    flashParams.rightMargin = (int) (20 * density);
                    flashParams.topMargin = (int) (30 * density);
                    flashBt.setFocusableInTouchMode(false);
                    flashBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View view) {
                            MethodInfo.onClickEventEnter(view, ISBaseScanActivity.class);
                            // isFlashOn follows the icon state. turnLightOn and turnLightOff
                            // quietly do nothing when the camera is null or the mode is
                            // unsupported.
                            if (isFlashOn) {
                                flashBt.setImageBitmap(flashOffBitmap);
                                turnLightOff(mCamera);
                                isFlashOn = false;
                            } else {
                                flashBt.setImageBitmap(flashOnBitmap);
                                turnLightOn(mCamera);
                                isFlashOn = true;
                            }
                            MethodInfo.onClickEventEnd();
                            SensorsDataAutoTrackHelper.trackViewOnClick(view);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Rotated layout: the tip view is as wide as the screen and is turned 90° about its
            // own centre.
            int width = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;
            tvParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int rightMargin = (int) (20 * density);
            // A negative right margin of −W/2 + 20 dp puts the view's right edge past the parent,
            // so its centre lands 20 dp inside the right edge. For example, with W = 1080 and
            // density 3 the margin is −540 + 60 = −480, and the centre is at x = 1020.
            tvParams.rightMargin = -(width / 2) + rightMargin;
            tv.setRotation(90);
            tv.setGravity(Gravity.CENTER);
            tvParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            mRootView.addView(tv, tvParams);
            if (mShowClose) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    InputStream closeInput = getAssets().open("cui_close.png");
                    closeBt.setImageBitmap(BitmapFactoryInstrumentation.decodeStream(closeInput, null, options));
                    closeInput.close();
                    closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Close goes bottom-right and flash top-right, both 20 dp from the right edge,
                    // matching the rotated tip column.
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    Log.e("density", density + "");
                    Log.e("width", width + "");
                    closeParams.rightMargin = rightMargin;
                    closeParams.bottomMargin = (int) (30 * density);
                    closeBt.setFocusableInTouchMode(false);
                    closeBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View view) {
                            MethodInfo.onClickEventEnter(view, ISBaseScanActivity.class);
                            Log.e("closeImageViewonClick", "onClick");
                            // Here the close button delegates to closePreviewUI, which does
                            // nothing in this class, instead of finishing the activity.
                            ISBaseScanActivity.this.closePreviewUI();
                            MethodInfo.onClickEventEnd();
                            SensorsDataAutoTrackHelper.trackViewOnClick(view);
                        }
                    });
                    BitmapFactory.Options options1 = new BitmapFactory.Options();
                    options1.inSampleSize = 1;
                    InputStream onInput = getAssets().open("cui_flash.png");
                    final Bitmap flashOnBitmap = BitmapFactoryInstrumentation.decodeStream(onInput, null, options1);
                    onInput.close();
                    InputStream offInput = getAssets().open("cui_flash_close.png");
                    final Bitmap flashOffBitmap = BitmapFactoryInstrumentation.decodeStream(offInput, null, options1);
                    offInput.close();
                    if (flashOnBitmap == null) {
                        return;
                    }
                    if (flashOffBitmap == null) {
                        return;
                    }
                    flashBt.setImageBitmap(flashOffBitmap);
                    flashParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The flash button is placed 30 dp from the top against the right edge, like
                    // the close button below it.
                    flashParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
                    flashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    Log.e("density", density + "");
                    Log.e("width", width + "");
                    flashParams.rightMargin = rightMargin;
                    flashParams.topMargin = (int) (30 * density);
                    flashBt.setFocusableInTouchMode(false);
                    flashBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View view) {
                            MethodInfo.onClickEventEnter(view, ISBaseScanActivity.class);
                            // Same toggle as in the horizontal layout: the icon, the camera flash
                            // mode and isFlashOn change together.
                            if (isFlashOn) {
                                flashBt.setImageBitmap(flashOffBitmap);
                                turnLightOff(mCamera);
                                isFlashOn = false;
                            } else {
                                flashBt.setImageBitmap(flashOnBitmap);
                                turnLightOn(mCamera);
                                isFlashOn = true;
                            }
                            MethodInfo.onClickEventEnd();
                            SensorsDataAutoTrackHelper.trackViewOnClick(view);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // If an asset fails to open after closeParams is built, the close button is still added
        // while flashParams stays null and the flash button is left out.
        if (mShowClose && closeParams != null) {
            mRootView.addView(closeBt, closeParams);
        }
        if (mShowClose && flashParams != null) {
            mRootView.addView(flashBt, flashParams);
        }
        mHasAddTips = true;
    }

    /**
     * Called by the close button in the rotated layout. It has no body here, so that button has no
     * effect on this class.
     */
    public void closePreviewUI() {
    }

    /**
     * Overlay drawn above the camera surface. It dims everything outside the rounded guide
     * rectangle and draws corner markers there, coloured by whether the last detected border
     * matched the guide. In debug mode it also draws the detected quadrilateral.
     */
    class DetectView extends View {
        Path borderPath = new Path();
        RectF borderRect = new RectF();
        /**
         * cornerRadius and markerPadding start in dp units and are multiplied by density in the
         * constructor. tipLength and strokeWidth are overwritten there.
         */
        float cornerRadius = 12;
        int markerPadding = 9;
        float tipLength = 30;
        float strokeWidth = 8;
        /**
         * Eight ints giving four corners as x0,y0 … x3,y3 in rotated preview coordinates, where x
         * runs across previewHeight.
         */
        int[] borderPoints;
        boolean matched;
        Paint maskPaint;
        Paint paint = new Paint();
        int previewWidth, previewHeight;
        float defaultTipLength;
        float tipOffset;

        public DetectView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            float density = getResources().getDisplayMetrics().density;
            cornerRadius *= density;
            markerPadding *= density;
            paint.setTextSize(16 * density);
            // clipPath in onDraw is drawn on a software layer, because hardware-accelerated
            // canvases on older platforms do not support clipPath.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
            maskPaint = new Paint();
            maskPaint.setColor(0xCCEEEEEE);
            maskPaint.setAntiAlias(true);
            tipLength = defaultTipLength = 30 * density;
            tipOffset = 20 * density;
            strokeWidth = 4 * density;
        }

        /**
         * Places the guide so it is horizontally centred with fixed side margins and vertically
         * centred in the view. For example, a 1080×2340 view in tall mode gives left 135, right
         * 945, height 810 / 0.618 ≈ 1310.7, top ≈ 514.7 and bottom ≈ 1825.3. DetectThread.run uses
         * the same proportions in preview pixels, so both rectangles cover the same part of the
         * frame.
         */
        public void computeBorderRect() {
            float left, right, top, bottom;
            Log.e("onDraw", "getWidth:" + getWidth() + ",getHeight:" + getHeight());
            Log.e("onDraw", "previewHeight:" + previewHeight + ",previewWidth:" + previewWidth);
            float cardHeight;
            if (mSmallCardRectMode) {
                left = getWidth() * 0.05f;
                right = getWidth() - left;
                bottom = getHeight();
                cardHeight = (getWidth() - left - left) * 0.618f;
            } else {
                left = getWidth() * 0.125f;
                right = getWidth() - left;
                bottom = getHeight();
                cardHeight = (getWidth() - left - left) / 0.618f;
            }
            // top is half the spare height, and subtracting it from the full height gives the
            // bottom edge, keeping the card vertically centred.
            top = (bottom - cardHeight) / 2;
            bottom -= top;
            borderPath.reset();
            borderRect.set(left, top, right, bottom);
            borderPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }

        /**
         * Stored only for the debug scale and label. surfaceChanged supplies it from the chosen
         * preview size.
         */
        public void setPreviewSize(int w, int h) {
            previewWidth = w;
            previewHeight = h;
        }

        /**
         * Called from the detect thread, so it uses postInvalidate to redraw on the UI thread.
         * Passing null points hides the debug outline.
         */
        public void setBorders(int[] points, boolean match) {
            borderPoints = points;
            matched = match;
            postInvalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Filling with DIFFERENCE clipping darkens everything except the guide's interior, and
            // save/restore stops the clip from affecting the markers drawn next.
            canvas.save();
            canvas.clipPath(borderPath, Region.Op.DIFFERENCE);
            canvas.drawColor(0xAA000000);
            canvas.restore();

            if (mDebugMode && borderPoints != null) {
                paint.setStrokeWidth(3);
                paint.setColor(Color.BLUE);
                // Rotated preview x spans previewHeight pixels, so view width / previewHeight
                // scales corner coordinates to view pixels. For example, 1080 / 720 = 1.5, which
                // sends corner x 200 to 300 px.
                float p2b = getWidth() / (float) previewHeight;
                canvas.drawLine(borderPoints[0] * p2b, borderPoints[1] * p2b, borderPoints[2] * p2b, borderPoints[3] * p2b, paint);
                canvas.drawLine(borderPoints[2] * p2b, borderPoints[3] * p2b, borderPoints[4] * p2b, borderPoints[5] * p2b, paint);
                canvas.drawLine(borderPoints[4] * p2b, borderPoints[5] * p2b, borderPoints[6] * p2b, borderPoints[7] * p2b, paint);
                canvas.drawLine(borderPoints[6] * p2b, borderPoints[7] * p2b, borderPoints[0] * p2b, borderPoints[1] * p2b, paint);
            }
            // Two lines per corner, each tipLength long. Offsetting by half the stroke keeps the
            // thick line inside the guide instead of centred on its edge.
            paint.setColor(matched ? mColorMatch : mColorNormal);
            float inWidth = tipLength;
            float lineWidth = strokeWidth;
            paint.setStrokeWidth(lineWidth);
            canvas.drawLine(borderRect.left, borderRect.top + lineWidth / 2, borderRect.left + inWidth + lineWidth / 2, borderRect.top + lineWidth / 2, paint);
            canvas.drawLine(borderRect.left + lineWidth / 2, borderRect.top + lineWidth / 2, borderRect.left + lineWidth / 2, borderRect.top + inWidth + lineWidth / 2, paint);

            canvas.drawLine(borderRect.right - inWidth - lineWidth / 2, borderRect.top + lineWidth / 2, borderRect.right, borderRect.top + lineWidth / 2, paint);
            canvas.drawLine(borderRect.right - lineWidth / 2, borderRect.top + lineWidth / 2, borderRect.right - lineWidth / 2, borderRect.top + inWidth + lineWidth / 2, paint);


            canvas.drawLine(borderRect.right - inWidth - lineWidth / 2, borderRect.bottom - lineWidth / 2, borderRect.right, borderRect.bottom - lineWidth / 2, paint);
            canvas.drawLine(borderRect.right - lineWidth / 2, borderRect.bottom - inWidth - lineWidth / 2, borderRect.right - lineWidth / 2, borderRect.bottom - lineWidth / 2, paint);

            canvas.drawLine(borderRect.left, borderRect.bottom - lineWidth / 2, borderRect.left + inWidth + lineWidth / 2, borderRect.bottom - lineWidth / 2, paint);
            canvas.drawLine(borderRect.left + lineWidth / 2, borderRect.bottom - inWidth - lineWidth / 2, borderRect.left + lineWidth / 2, borderRect.bottom - lineWidth / 2, paint);

            if (mDebugMode) {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(1);
                canvas.drawText("preview：" + previewWidth + "," + previewHeight, 100, 50, paint);
            }
        }

        /**
         * The guide depends on the view size, so it is recomputed on every resize. The tip view is
         * then anchored to the new top, although addTipsView acts only on its first call.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            computeBorderRect();
            addTipsView((int) borderRect.top);
        }
    }

    /**
     * Hosts the camera SurfaceView and, above it, the DetectView. It chooses the preview size
     * during measuring and configures and starts the camera when the surface changes.
     */
    class Preview extends ViewGroup implements SurfaceHolder.Callback {
        SurfaceView surfaceView;
        DetectView detectView;
        SurfaceHolder surfaceHolder;
        List<Camera.Size> supportedPreviewSizes;
        Camera camera;
        Camera.Size previewSize;
        Camera.Size pictureSize;

        /**
         * Children are drawn in order, so adding the overlay after the surface keeps it on top.
         */
        Preview(Context context) {
            super(context);
            surfaceView = new SurfaceView(context);
            addView(surfaceView);

            detectView = new DetectView(context);
            addView(detectView);

            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }

        /**
         * Picks the camera size whose aspect ratio is within 0.15 of long side / short side and
         * whose width is closest to the long side. For example, a 1080×2340 request gives a ratio
         * of 2.167 and a target of 2340, so 1920×1080 (ratio 1.78) is skipped and 2340×1080 wins
         * with a difference of 0.
         */
        private Camera.Size chooseBestPreviewSize(List<Camera.Size> sizes, Camera.Size standard, int requestedWidth, int requestedHeight) {
            float reqRatio;
            if (requestedWidth > 0 && requestedHeight > 0) {
                if (requestedWidth > requestedHeight) {
                    reqRatio = ((float) requestedWidth) / requestedHeight;
                } else {
                    reqRatio = ((float) requestedHeight) / requestedWidth;
                }
            } else {
                // The standard size is consulted only when a requested dimension is zero or
                // negative.
                reqRatio = ((float) standard.width) / standard.height;
            }
            Camera.Size result = null;
            // Camera sizes are listed landscape, so their width is compared with the longer
            // requested side.
            int targetWidth = Math.max(requestedWidth, requestedHeight);
            // Starting the minimum at the target itself means a size is picked only if its width
            // differs by less than the target.
            int minDis = targetWidth;
            for (Camera.Size size : sizes) {
                float ratio;
                ratio = ((float) size.width) / size.height;
                Log.e("fox", size.width + ",h:" + size.height + ",r:" + ratio + ",radio:" + reqRatio);
                if (Math.abs(ratio - reqRatio) >= 0.15f) {
                    continue;
                }
                int diff = Math.abs(size.width - targetWidth);
                Log.d(TAG, "h:" + size.height + ",dif:" + minDis);
                if (minDis > diff) {
                    result = size;
                    minDis = diff;
                }
            }
            // When no size passes the ratio filter, the first supported size is used.
            if (result == null) {
                result = sizes.get(0);
            }
            return result;
        }

        /**
         * Takes or drops the camera used by the surface callbacks. For a non-null camera it caches
         * the supported preview sizes and requests layout, so onMeasure runs chooseBestPreviewSize
         * again.
         */
        public void setCamera(Camera camera) {
            this.camera = camera;
            if (this.camera != null) {
                try {
                    supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
                    requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void showBorders(int[] points, boolean matched) {
            detectView.setBorders(points, matched);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Both products are the same, so the else branch runs and previewHeight stays equal to
            // height. The surface and overlay therefore both get the full bounds (0, 0, width,
            // height).
            if (changed && getChildCount() > 0) {
                final View child = getChildAt(0);
                int width = r - l;
                int height = b - t;
                int previewWidth = width, previewHeight = height;
                int areawidth = width * height;
                int areaheight = width * height;
                if (areawidth > areaheight) {
                    previewWidth = areawidth / height;
                } else {
                    previewHeight = areaheight / width;
                }
                child.layout((width - previewWidth) / 2, (height - previewHeight) / 2, (width + previewWidth) / 2, (height + previewHeight) / 2);
                detectView.layout((width - previewWidth) / 2, (height - previewHeight) / 2, (width + previewWidth) / 2, (height + previewHeight) / 2);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The group takes whatever size its parent allows, and that size drives the preview
            // size choice, so previewSize stays unset until setCamera has supplied sizes.
            final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
            Log.e(TAG, "xxxx onMesaure " + width + " " + height);
            if (supportedPreviewSizes != null) {
                previewSize = chooseBestPreviewSize(supportedPreviewSizes, null, width, height);
            }
        }

        /**
         * Applies the preview size chosen in onMeasure, the NV21 format, and the picture size
         * nearest 4,000,000 pixels, then starts the preview. Any failure, including a null
         * previewSize, is caught and printed, and the preview is not started.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.e(TAG, "xxxx surfaceChanged " + w + ", " + h);
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    // NV21 is the layout yuv2rgba assumes when it wraps frames in a YuvImage.
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    requestLayout();
                    detectView.setPreviewSize(previewSize.width, previewSize.height);
                    List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
                    int minDiff = Integer.MAX_VALUE;
                    for (Camera.Size size : sizes) {
                        // Distance in total pixels from 4,000,000. For example, 2592×1944 =
                        // 5,038,848 differs by 1,038,848 and loses to 2304×1728 = 3,981,312, which
                        // differs by 18,688.
                        int diff = Math.abs(size.width * size.height - 4000 * 1000);
                        if (diff < minDiff) {
                            minDiff = diff;
                            pictureSize = size;
                        }
                    }
                    if (pictureSize != null) {
                        parameters.setPictureSize(pictureSize.width, pictureSize.height);
                        System.out.println("xxxxxxxxxxx setPictureSize " + pictureSize.width + "," + pictureSize.height);
                    }
                    // Parameters are applied in one call before startPreview, since preview size
                    // changes made after the preview has started would need a stop first.
                    this.camera.setParameters(parameters);
                    if (mDebugMode) {
                        Log.e(TAG, "xxx  " + parameters.flatten());
                    }
                    this.camera.startPreview();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Binds the camera to the new surface. Failure shows the error dialog, which finishes the
         * activity once the user confirms.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (camera != null) {
                    camera.setPreviewDisplay(holder);
                }
            } catch (Exception exception) {
                showFailedDialogAndFinish();
                Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
            }
        }

        /**
         * Stops the preview but keeps the camera, which onPause releases.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clearing the flag makes the next resume wait for fresh surfaceCreated and
            // surfaceChanged callbacks instead of invoking them by hand.
            mNeedInitCameraInResume = false;
        }
    }

    /**
     * Message 100 drives the periodic autofocus loop, started by onPreviewFrame and onResume and
     * removed in onDestroy.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 100) {
                try {
                    // A null callback starts focusing without reporting the result, and exceptions
                    // from a camera that is busy or released are only printed.
                    if (mCamera != null)
                        mCamera.autoFocus(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Rescheduling only while mCamera is set lets onPause end the loop: the next
                // message finds null and posts nothing.
                if (mCamera != null)
                    mHandler.sendEmptyMessageDelayed(100, 2000);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Worker that takes frames from a one-slot queue, finds and checks card borders off the UI
     * thread, and asks for the next frame after each one.
     */
    class DetectThread extends Thread {
        /**
         * Capacity one: add throws when a frame is already waiting. The one-shot callback gives
         * one frame per arming, and the thread re-arms only after taking and handling a frame.
         */
        ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<byte[]>(1);
        int stableCount = 0;
        int previewWidth, previewHeight;

        public DetectThread() {

        }

        /**
         * A one-byte array is the stop signal that run checks for. The −1 width leaves the stored
         * preview size unchanged.
         */
        public void quit() {
            addFrame(new byte[]{0}, -1, -1);
        }

        /**
         * The preview size is updated only for positive widths, so the stop signal cannot
         * overwrite it.
         */
        public void addFrame(byte[] data, int w, int h) {
            Log.e(TAG, "xxx adddetect " + w + " " + h);
            if (w > 0) {
                previewWidth = w;
                previewHeight = h;
            }
            frameQueue.add(data);
        }

        /**
         * Counts how many detected corners lie within 60 px on both axes of the matching guide
         * corner. Index 6/7 is checked against top-left, 0/1 against top-right, 2/3 against
         * bottom-right and 4/5 against bottom-left. Three or more matches reports the border as
         * stable.
         */
        public boolean isStableBorder(int lx, int ty, int rx, int by, int[] border) {
            int count = 0;
            if (Math.abs(lx - border[6]) < 60 && Math.abs(ty - border[7]) < 60) {
                count++;
            }
            if (Math.abs(rx - border[0]) < 60 && Math.abs(ty - border[1]) < 60) {
                count++;
            }
            if (Math.abs(rx - border[2]) < 60 && Math.abs(by - border[3]) < 60) {
                count++;
            }
            if (Math.abs(lx - border[4]) < 60 && Math.abs(by - border[5]) < 60) {
                count++;
            }
            Log.e(TAG, "inside " + Arrays.toString(border) + " <>" + lx + ", " + ty + ", " + rx + ", " + by + "           " + count);
            // stableCount is at least 1 after the increment, so a single frame with three or more
            // matching corners is enough. Fewer matches reset it to 0.
            if (count > 2) {
                stableCount++;
                if (stableCount >= 1) {
                    return true;
                }
            } else {
                stableCount = 0;
            }

            return false;
        }

        /**
         * Blocks on the queue and leaves the loop on the stop signal, on a positive recognizeCard
         * result, or on any exception. The guide rectangle is computed from the first frame's size
         * and then reused.
         */
        public void run() {
            float left = -1, top = -1, right = -1, bottom = -1;
            try {
                while (true) {
                    byte[] data = frameQueue.take();

                    if (data.length == 1) { // stop
                        break;
                    }
                    // Same proportions as computeBorderRect, but in rotated preview pixels, where
                    // x spans previewHeight and y spans previewWidth. For example, 1280×720 in
                    // tall mode gives left 90, right 630, card height 540 / 0.618 ≈ 873.8, top ≈
                    // 203.1 and bottom ≈ 1076.9.
                    if (left < 0) {
                        float cardHeight;
                        if (mSmallCardRectMode) {
                            left = 0.05f * previewHeight;
                            right = previewHeight - left;
                            cardHeight = (right - left) * 0.618f;
                        } else {
                            left = 0.125f * previewHeight;
                            right = previewHeight - left;
                            cardHeight = (right - left) / 0.618f;
                        }
                        top = (previewWidth - cardHeight) / 2;
                        bottom = previewWidth - top;
                    }

                    Log.e(TAG, "XXXXXXX " + previewWidth + ", " + previewHeight + "- [ " + top + ", " + (previewHeight - right) + ", " + bottom + ", " + (previewHeight - left) + "]");
                    long p = System.currentTimeMillis();
                    // The guide is mapped back to sensor coordinates as l = top, t = previewHeight
                    // − right, r = bottom, b = previewHeight − left. With the numbers above that
                    // is (203, 90, 1076, 630).
                    int[] cardBorder = detectBorder(data, previewWidth, previewHeight, (int) top, (int) (previewHeight - right), (int) bottom, (int) (previewHeight - left));
                    long p1 = System.currentTimeMillis();
                    Log.e(TAG, "DetectCard retXX " + cardBorder + "  " + (p1 - p) + "           " + Arrays.toString(cardBorder));
                    if (cardBorder != null) {
                        // rotate the detected corners into the screen orientation
                        for (int i = 0; i < 4; i++) {
                            int tx = cardBorder[i * 2 + 0];
                            // A sensor point (x, y) becomes (previewHeight − y, x), a 90°
                            // clockwise turn. For example, (300, 100) at height 720 becomes (620,
                            // 300).
                            cardBorder[i * 2 + 0] = previewHeight - cardBorder[i * 2 + 1];
                            cardBorder[i * 2 + 1] = tx;
                        }
                        boolean isStable = isStableBorder((int) left, (int) top, (int) right, (int) bottom, cardBorder);
                        mPreview.showBorders(cardBorder, isStable);

                        if (isStable) {
                            p = System.currentTimeMillis();
                            // Only stable borders are handed to recognition. Any positive result
                            // ends the thread without re-arming the callback, so frames stop
                            // arriving.
                            int ret = recognizeCard(data, previewWidth, previewHeight);
                            if (ret > 0) {
                                break;
                            }

                        }
                    } else {
                        mPreview.showBorders(null, false);
                    }
                    // Reached after every frame that did not end the loop, whether or not a border
                    // was found.
                    resumePreviewCallback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaced in onPreviewFrame whenever the previous thread has ended, and told to quit in
     * onDestroy.
     */
    DetectThread mDetectThread;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read from the camera for each frame, so the thread always receives
        // the size the buffer was captured at.
        Camera.Parameters p = camera.getParameters();
        Camera.Size psize = p.getPreviewSize();
        // The detect thread and the autofocus loop start lazily, on the first preview frame, or
        // on the first after the thread has ended.
        if (mDetectThread == null || !mDetectThread.isAlive()) {
            mDetectThread = new DetectThread();
            mDetectThread.start();
            mHandler.sendEmptyMessageDelayed(100, 100);
        }
        mDetectThread.addFrame(data, psize.width, psize.height);
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getName());
    }

    /**
     * Returns true only for a non-null list containing the key.
     */
    public boolean isSupported(String key, List<String> supported) {
        return supported != null && supported.indexOf(key) >= 0;
    }

    /**
     * Called in onResume right after the camera opens. It has no body here, and a RuntimeException
     * from it would take the same error path as a failed open.
     */
    public void updatePreviewUI(RelativeLayout root, Camera camera) {

    }

    /**
     * Locks portrait, sets up the window, reads the Intent options, builds the root layout with
     * the Preview, and picks the back camera. The camera itself is opened later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Window myWindow = this.getWindow();
        myWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        myWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            myWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        String orientation = null;
        Intent intent = this.getIntent();
        if (intent != null) {
            orientation = intent.getStringExtra(EXTRA_KEY_ORIENTATION);
            // Read only when an Intent exists, so these defaults, green normal and white match,
            // override the field initializers in that case.
            mColorMatch = intent.getIntExtra(EXTRA_KEY_COLOR_MATCH, Color.WHITE);
            mColorNormal = intent.getIntExtra(EXTRA_KEY_COLOR_NORMAL, Color.GREEN);
            mTips = intent.getStringExtra(EXTRA_KEY_TIPS);
            mShowClose = intent.getBooleanExtra(EXTRA_KEY_SHOW_CLOSE, false);
            tipFontSize = intent.getIntExtra(EXTRA_KEY_TIPS_FONT_SIZE, 16);
            tipFontColor = intent.getIntExtra(EXTRA_KEY_TIPS_FONT_COLOR, tipFontColor);
            boolAllScreen = intent.getBooleanExtra(EXTRA_KEY_BOOL_ALL_SCREEN, true);
        }
        if (orientation != null) {
            if (orientation.equals(ORIENTATION_VERTICAL)) {
                mSmallCardRectMode = true;
            }
        }
        mPreview = new Preview(this);
        float density = getResources().getDisplayMetrics().density;
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(0xAA666666);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        root.addView(mPreview, mainParams);

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        closeParams.bottomMargin = (int) (50 * density);

        setContentView(root);
        mRootView = root;
        numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Takes the first back-facing camera. If there is none, defaultCameraId stays at its
        // default of 0.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                defaultCameraId = i;
                break;
            }
        }
        String sdkPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        File bcsDir = new File(sdkPath + "/bcs");
        // The result of mkdir is not checked, so an existing or uncreatable directory makes no
        // difference here.
        bcsDir.mkdir();
        // Tapping the preview requests a single autofocus, on top of the periodic loop.
        mPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                MethodInfo.onClickEventEnter(view, ISBaseScanActivity.class);
                try {
                    if (mCamera != null)
                        mCamera.autoFocus(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MethodInfo.onClickEventEnd();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    /**
     * Returns 0 here, which the detect loop treats as not recognized, so it keeps requesting
     * frames.
     */
    public int recognizeCard(byte[] yuv, int w, int h) {
        return 0;
    }

    /**
     * Receives the NV21 frame, its size, and the guide in sensor coordinates, and returns eight
     * corner ints or null. It returns null here, so the overlay is cleared after every frame.
     */
    public int[] detectBorder(byte[] yuv, int w, int h, int l, int t, int r, int b) {
        return null;
    }

    protected void setCardType(int type) {
        mPreviewForBankCard = (type == TYPE_BANKCARD);
    }


    /**
     * Sends the stop signal so the detect thread's blocking take returns, and drops pending
     * autofocus messages.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDetectThread != null) {
            mDetectThread.quit();
        }
        mHandler.removeMessages(100);
    }

    @Override
    @SensorsDataInstrumented
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    /**
     * Reopens the camera on each resume, since onPause releases it, then attaches it to the
     * preview, sets its orientation and arms the first frame. A failed open shows the error dialog
     * and returns before any of that.
     */
    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName());
        super.onResume();
        try {
            mCamera = Camera.open(defaultCameraId);
            updatePreviewUI(mRootView, mCamera);
        } catch (RuntimeException ioe) {
            ioe.printStackTrace();
            showFailedDialogAndFinish();
            ActivityInfo.endResumeTrace(this.getClass().getName());
            return;
        }
        // Recorded once the open has succeeded.
        cameraCurrentlyLocked = defaultCameraId;
        mPreview.setCamera(mCamera);
        setDisplayOrientation();
        try {
            mCamera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This branch is skipped on the first resume, where the surface callbacks set up the
        // preview. On later resumes the surface may still exist and send no new callbacks, so they
        // are invoked by hand. The autofocus loop, stopped by onPause, is restarted whenever a
        // detect thread runs, because onPreviewFrame starts it only with a new detect thread.
        if (mNeedInitCameraInResume) {
            mPreview.surfaceCreated(mPreview.surfaceHolder);
            mPreview.surfaceChanged(mPreview.surfaceHolder, 0, mPreview.surfaceView.getWidth(), mPreview.surfaceView.getHeight());
        }
        if (mDetectThread != null && mDetectThread.isAlive()) {
            mHandler.sendEmptyMessageDelayed(100, 100);
        }
        mNeedInitCameraInResume = true;
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    /**
     * Clears mCamera before releasing, so the handler, listeners and detect thread see null
     * instead of a released camera. The callback is removed and the preview detached before
     * release.
     */
    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        if (mCamera != null) {
            Camera old = mCamera;
            mCamera = null;
            try {
                old.setOneShotPreviewCallback(null);
                mPreview.setCamera(null);
                old.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ActivityInfo.endPauseActivity(this.getClass().getName());
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(this.getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(this.getClass().getName());
    }

    /**
     * Modal, non-cancelable error dialog whose OK button finishes the activity. The message comes
     * from Resource.getCameraErrorString.
     */
    void showFailedDialogAndFinish() {
        new AlertDialog.Builder(this).setMessage(Resource.getCameraErrorString()).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(DialogInterface dialog, int whichButton) {
                ISBaseScanActivity.this.finish();
                SensorsDataAutoTrackHelper.trackDialog(dialog, whichButton);
            }
        }).create().show();
    }

    /**
     * Rotates the preview to match the display. For a back camera mounted at 90° with the display
     * at ROTATION_0 the result is (90 − 0 + 360) % 360 = 90.
     */
    void setDisplayOrientation() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(defaultCameraId, info);
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Adding 360 before the modulo keeps the result non-negative when degrees exceeds the
        // sensor orientation.
        int result = (info.orientation - degrees + 360) % 360;
        try {
            mCamera.setDisplayOrientation(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts an NV21 frame to a Bitmap by way of a quality-80 JPEG. When corner points are given
     * it crops to their bounding box and rotates the crop. It returns null on any failure.
     */
    protected Bitmap yuv2rgba(byte[] yuv, int w, int h, int[] ret, int rotation) {
        try {
            YuvImage image = new YuvImage(yuv, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, w, h), 80, os);
            Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(os.toByteArray(), 0, os.size());
            // Without corner points the full decoded frame is returned, unrotated.
            if (ret == null) {
                return bitmap;
            }
            // The requested rotation is applied, plus 90° more in wide-guide mode.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            if (mSmallCardRectMode) {
                matrix.postRotate(90);
            }
            // Bounding box of the four corners. For example, (100,50), (500,60), (510,300),
            // (90,290) give a 420×250 crop at (90,50). The corners must lie within the w×h frame,
            // or createBitmap throws and the method returns null.
            int ll = Integer.MAX_VALUE, tt = Integer.MAX_VALUE, bb = 0, rr = 0;
            for (int i = 0; i < 4; i++) {
                if (ll > ret[i * 2 + 0]) {
                    ll = ret[i * 2 + 0];
                }
                if (rr < ret[i * 2 + 0]) {
                    rr = ret[i * 2 + 0];
                }
                if (tt > ret[i * 2 + 1]) {
                    tt = ret[i * 2 + 1];
                }
                if (bb < ret[i * 2 + 1]) {
                    bb = ret[i * 2 + 1];
                }
            }

            // The source is recycled only after the rotated crop has been created from it.
            Bitmap ret2 = Bitmap.createBitmap(bitmap, ll, tt, rr - ll, bb - tt, matrix, false);
            bitmap.recycle();
            return ret2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
