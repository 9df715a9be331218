/*
 * Shows a portrait camera preview with a card-shaped guide frame and looks for a card in it.
 * onResume opens the back camera and arms a one-shot preview callback. onPreviewFrame hands each
 * NV21 frame to a single-slot queue read by DetectThread, which asks detectBorder for four
 * corners, rotates them into view orientation and checks them against the guide. When they line up
 * it calls recognizeCard; otherwise it re-arms the callback so the next frame arrives only after
 * the current one is processed. Preview sizes the SurfaceView and the DetectView overlay. The
 * first size change of DetectView adds the tips text and the optional close and flash buttons.
 * detectBorder, recognizeCard, closePreviewUI and updatePreviewUI do nothing here and are meant to
 * be overridden.
 */
package com.pelrofen.idcardscan.sdk.key;

import android.annotation.SuppressLint;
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
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
 * Registers itself only through setOneShotPreviewCallback, so each onPreviewFrame call answers
 * exactly one arming, either in onResume or in resumePreviewCallback.
 */
@Instrumented
@SuppressLint("InlinedApi")
public class ISBaseScanActivityJH extends Activity implements
        Camera.PreviewCallback {
    private final String TAG = "ISCardScanActivity";
    /**
     * 提示字体大小
     */
    public static final String EXTRA_KEY_TIPS_FONT_SIZE = "EXTRA_KEY_TIPS_FONT_SIZE";
    /**
     * 提示字体颜色
     */
    public static final String EXTRA_KEY_TIPS_FONT_COLOR = "EXTRA_KEY_TIPS_FONT_COLOR";
    public static final String EXTRA_KEY_APP_KEY = "EXTRA_KEY_APP_KEY";
    /**
     * 是否进入调试模式
     */
    public static final String EXTRA_KEY_DEBUG_MODE = "EXTRA_KEY_DEBUG_MODE";
    /**
     * 提示字符串
     */
    public static final String EXTRA_KEY_TIPS = "EXTRA_KEY_TIPS";
    /**
     * 扫描线匹配时颜色
     */
    public static final String EXTRA_KEY_COLOR_MATCH = "EXTRA_KEY_COLOR_MATCH";
    /**
     * 扫描线不匹配时颜色
     */
    public static final String EXTRA_KEY_COLOR_NORMAL = "EXTRA_KEY_COLOR_NORMAL";
    /**
     * 是否显示关闭按钮 boolean值
     */
    public static final String EXTRA_KEY_SHOW_CLOSE = "EXTRA_KEY_SHOW_CLOSE";

    /**
     * 卡横向扫描模式，默认值
     */
    public static final String ORIENTATION_HORIZONTAL = "ORIENTATION_HORIZONTAL";
    /**
     * 卡竖向扫描模式
     */
    public static final String ORIENTATION_VERTICAL = "ORIENTATION_VERTICAL";
    /**
     * 预览模式
     */
    public static final String EXTRA_KEY_ORIENTATION = "EXTRA_KEY_ORIENTATION";

    /**
     * 竖卡默认支持大屏模式
     */
    public static final String EXTRA_KEY_BOOL_ALL_SCREEN = "EXTRA_KEY_BOOL_ALL_SCREEN";
    public static final String EXTRA_KEY_BOOL_SUPPORT_PAD_UI = "EXTRA_KEY_BOOL_SUPPORT_PAD_UI";

    /**
     * Values for setCardType. Only TYPE_BANKCARD changes behaviour; any other value, TYPE_IDCARD
     * included, clears bank-card mode.
     */
    protected final int TYPE_BANKCARD = 0;
    protected final int TYPE_IDCARD = 1;

    /**
     * Assigned in onResume and set back to null in onPause before the camera is released. The
     * autofocus handler, the tap-to-focus listener and the flash toggles all test it for null
     * before use.
     */
    Camera mCamera;
    /**
     * Replaced in onPreviewFrame whenever it is null or no longer alive, for example after run()
     * returned on a recognizeCard result or after an exception.
     */
    DetectThread mDetectThread;
    /**
     * Read from EXTRA_KEY_TIPS and null when that extra is absent. Shown outside bank-card mode,
     * and put back by the detect thread when recognizeCard returns -3.
     */
    private String mTips = null;

    /**
     * Read from EXTRA_KEY_TIPS_FONT_SIZE with a default of 16 and passed to TextView.setTextSize,
     * which treats it as scaled pixels.
     */
    int tipFontSize;
    private int tipFontColor = Color.WHITE;

    /**
     * Chooses the tips text once in addTipsView, and on every onDraw decides whether the
     * card-number hint is painted inside the guide.
     */
    private boolean mPreviewForBankCard = false;

    /**
     * When true, the overlay outlines the detected corners and prints the preview size, and
     * surfaceChanged logs the flattened camera parameters.
     */
    boolean mDebugMode = false;

    /**
     * Set in onCreate when the orientation extra equals ORIENTATION_VERTICAL. It switches the
     * guide to a wide, short shape in both DetectView and DetectThread, moves the tips and buttons
     * to the unrotated layout, and adds a 90 degree turn in yuv2rgba.
     */
    boolean mSmallCardRectMode = false;

    /**
     * These initial values matter only without a launch intent. onCreate replaces both with
     * getIntExtra results whose defaults are white for match and green for normal.
     */
    private int mColorNormal = 0xff2a7df3;
    private int mColorMatch = 0xff01d2ff;
    /**
     * When false, neither the close nor the flash button is created.
     */
    private boolean mShowClose = false;
    /**
     * Read in onCreate from EXTRA_KEY_BOOL_ALL_SCREEN with a default of true. When true, onLayout
     * stretches the surface over the whole Preview instead of keeping the camera aspect ratio.
     */
    private boolean mBoolSupportPad = false;

    int numberOfCameras;
    int cameraCurrentlyLocked;

    // The first rear facing camera
    int defaultCameraId;
    /**
     * Created once by addTipsView on the UI thread. The detect thread's runnables test it for null
     * because a frame can be processed before the overlay has been sized.
     */
    TextView tips;
    /**
     * Set at the end of addTipsView. It keeps later size changes of the overlay from adding a
     * second tips view and set of buttons.
     */
    boolean mHasAddTips = false;
    /**
     * Tracks the torch state the user last asked for. Both flash click handlers flip it and swap
     * the icon to match.
     */
    boolean isFlashOn = false;
    /**
     * Assigned at the end of onCreate. addTipsView adds views to it and runs only from
     * DetectView.onSizeChanged, which comes after onCreate.
     */
    RelativeLayout mRootView;

    /**
     * Returns without effect when the camera, its parameters or its list of flash modes is null.
     * Parameters are written back only when the mode is not already off and off is supported;
     * otherwise it just logs.
     */
    public static void turnLightOff(Camera mCamera) {
        if (mCamera == null) {
            return;
        }
        Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes
                    .contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            } else {
                Log.d("turnLightOff", "FLASH_MODE_OFF not supported");
            }
        }

    }

    /**
     * Mirrors turnLightOff with torch mode, except that a device without torch support is skipped
     * silently, with no log line.
     */
    public static void turnLightOn(Camera mCamera) {
        if (mCamera == null) {
            return;
        }
        Parameters parameters = mCamera.getParameters();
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
            if (flashModes
                    .contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Returns false for a null list, so callers need not test whether the camera reported any
     * values for a feature.
     */
    public boolean isSupported(String key, List<String> supported) {
        if (supported == null) {
            return false;
        }
        return supported.indexOf(key) >= 0;
    }

    /**
     * Receives the guide's top edge in overlay pixels from onSizeChanged. It places the tips text
     * and, when mShowClose is true, loads the close and flash icons from assets. Both buttons are
     * added to mRootView only at the end, and only when their layout params were built.
     */
    protected void addTipsView(int topPadding) {
        if (mHasAddTips) {
            return;
        }
        tips = new TextView(this);
        tips.setTextSize(tipFontSize);
        tips.setTextColor(tipFontColor);
        if (mPreviewForBankCard) {
            tips.setText(Resource.getTipsString(true));
        } else {
            tips.setText(mTips);
        }
        ImageView closeImageView = new ImageView(this);
        final ImageView flashImageView = new ImageView(this);

        LayoutParams closeParams = null;
        LayoutParams flashParams = null;

        // The rotated layout, text along the right edge with buttons on the right, is used for
        // horizontal cards on API 11 and up, where View.setRotation exists. Vertical-card mode and
        // older platforms use the upright layout in the else branch.
        if (!mSmallCardRectMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int width = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;
            LayoutParams p = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
            // rightMargin is 20dp. The tips view is screen-wide and rotated about its centre, so a
            // margin of 20dp minus half the width puts that centre 20dp from the right edge. For
            // example, width 1080 and density 3 give 60 - 540 = -480, and the centre lands at x =
            // 1080 + 480 - 540 = 1020.
            int rightMargin = (int) (20 * density);
            p.rightMargin = rightMargin - width / 2;
            tips.setRotation(90);
            tips.setGravity(Gravity.CENTER);
            p.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            mRootView.addView(tips, p);
            if (mShowClose) {
                InputStream is;
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = 1;
                    is = this.getAssets().open("cui_close.png");
                    Bitmap bm = BitmapFactoryInstrumentation.decodeStream(is,
                            null, opt);
                    is.close();
                    // Returns before either button is added when the close icon cannot be decoded.
                    if (bm == null) {
                        return;
                    }
                    closeImageView.setImageBitmap(bm);
                    closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    Log.e("density", density + "");
                    Log.e("width", width + "");
                    // Puts the close icon at the bottom right, 20dp from the right edge and 30dp
                    // from the bottom, rotated to read sideways like the tips.
                    closeParams.rightMargin = rightMargin;
                    closeParams.bottomMargin = (int) (30 * density);

                    closeImageView.setFocusableInTouchMode(false);
                    closeImageView.setRotation(90);
                    closeImageView.setOnClickListener(new OnClickListener() {

                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View view) {
                            MethodInfo.onClickEventEnter(view, ISBaseScanActivityJH.class);
                            Log.e("closeImageViewonClick", "onClick");
                            closePreviewUI();
                            MethodInfo.onClickEventEnd();
                            SensorsDataAutoTrackHelper.trackViewOnClick(view);
                        }
                    });

                    // Both flash icons must decode. If either is null the method returns and
                    // neither button is added, because the buttons are only attached at the end.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;

                    InputStream oninput = this.getAssets().open("cui_flash.png");
                    Bitmap onbmp = BitmapFactoryInstrumentation.decodeStream(oninput,
                            null, options);
                    oninput.close();
                    InputStream offinput = this.getAssets().open("cui_flash_close.png");
                    final Bitmap offbmp = BitmapFactoryInstrumentation.decodeStream(offinput,
                            null, options);
                    offinput.close();
                    if (onbmp == null) {
                        return;
                    }
                    if (offbmp == null) {
                        return;
                    }
                    flashImageView.setImageBitmap(offbmp);
                    flashParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    flashParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
                    flashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    Log.e("density", density + "");
                    Log.e("width", width + "");
                    flashParams.rightMargin = rightMargin;
                    // The flash icon sits at the top right, with the same 30dp inset from the top
                    // that the close icon has from the bottom.
                    flashParams.topMargin = closeParams.bottomMargin;

                    flashImageView.setFocusableInTouchMode(false);
                    flashImageView.setRotation(90);
                    flashImageView.setOnClickListener(new OnClickListener() {

                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            MethodInfo.onClickEventEnter(v, ISBaseScanActivityJH.class);
                            // isFlashOn records the last requested state, and the icon follows it.
                            // The torch helpers return quietly when the camera is null or lacks
                            // the mode.
                            if (isFlashOn) {
                                flashImageView.setImageBitmap(offbmp);
                                turnLightOff(mCamera);
                                isFlashOn = false;
                            } else {
                                flashImageView.setImageBitmap(onbmp);
                                turnLightOn(mCamera);
                                isFlashOn = true;
                            }
                            MethodInfo.onClickEventEnd();
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });
                } catch (IOException e) {
                    // An asset read failure in this layout leaves the method early, so no button
                    // is added and mHasAddTips stays false.
                    return;
                }
            }
        } else {
            // Upright layout: the tips span the width and are centred horizontally above the
            // guide.
            LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tips.setGravity(Gravity.CENTER_HORIZONTAL);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Places the tips 50dp above the guide's top edge. For example, a guide top of 304 at
            // density 3 gives 304 - 150 = 154 px.
            p.topMargin = (int) (topPadding - 50
                    * getResources().getDisplayMetrics().density);

            mRootView.addView(tips, p);

            float density = getResources().getDisplayMetrics().density;
            if (mShowClose) {
                InputStream is;
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = 1;
                    is = this.getAssets().open("cui_close.png");
                    Bitmap bm = BitmapFactoryInstrumentation.decodeStream(is,
                            null, opt);
                    is.close();
                    closeImageView.setImageBitmap(bm);
                    closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    int margin = (int) (density * 20);
                    closeParams.leftMargin = margin;
                    // A chained assignment that makes the close icon 30dp square and also sets its
                    // top margin to 30dp, 90 px at density 3.
                    closeParams.topMargin =
                            closeParams.width = closeParams.height = (int) (density * 30);

                    closeImageView.setFocusableInTouchMode(false);
                    closeImageView.setOnClickListener(new OnClickListener() {

                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View view) {
                            MethodInfo.onClickEventEnter(view, ISBaseScanActivityJH.class);
                            Log.e("closeImageViewonClick", "onClick");
                            // In this layout, close ends the activity with RESULT_CANCELED. In the
                            // rotated layout it calls closePreviewUI instead.
                            setResult(RESULT_CANCELED);
                            finish();
                            MethodInfo.onClickEventEnd();
                            SensorsDataAutoTrackHelper.trackViewOnClick(view);
                        }
                    });

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    InputStream oninput = this.getAssets().open("cui_flash.png");
                    Bitmap onbmp = BitmapFactoryInstrumentation.decodeStream(oninput,
                            null, options);
                    oninput.close();
                    InputStream offinput = this.getAssets().open("cui_flash_close.png");
                    final Bitmap offbmp = BitmapFactoryInstrumentation.decodeStream(offinput,
                            null, options);
                    offinput.close();
                    if (onbmp == null) {
                        return;
                    }
                    if (offbmp == null) {
                        return;
                    }
                    flashImageView.setImageBitmap(offbmp);
                    flashParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // The flash button is a 60dp square, centred horizontally 80dp above the
                    // bottom.
                    flashParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    flashParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    flashParams.rightMargin =
                            margin;
                    flashParams.bottomMargin = (int) (density * 80);
                    flashParams.width = flashParams.height = (int) (density * 60);
                    flashImageView.setFocusableInTouchMode(false);
                    flashImageView.setOnClickListener(new OnClickListener() {

                        @Override
                        @SensorsDataInstrumented
                        public void onClick(View v) {
                            MethodInfo.onClickEventEnter(v, ISBaseScanActivityJH.class);
                            if (isFlashOn) {
                                flashImageView.setImageBitmap(offbmp);
                                turnLightOff(mCamera);
                                isFlashOn = false;
                            } else {
                                flashImageView.setImageBitmap(onbmp);
                                turnLightOn(mCamera);
                                isFlashOn = true;
                            }
                            MethodInfo.onClickEventEnd();
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        }
                    });

                } catch (IOException e) {
                    // Unlike the rotated branch, this only logs and carries on. The buttons whose
                    // params were already built are still added below, so a failure on the flash
                    // icons still leaves the close button.
                    e.printStackTrace();
                }
            }
        }
        // The buttons are attached last, after both icons have loaded, so a partial failure never
        // adds a flash button without its click handler.
        if (mShowClose) {
            if (closeParams != null) {
                mRootView.addView(closeImageView, closeParams);
            }
            if (flashParams != null) {
                mRootView.addView(flashImageView, flashParams);
            }
        }
        mHasAddTips = true;
    }

    /**
     * Does nothing in this class. The close button in the rotated layout calls it instead of
     * finishing.
     */
    public void closePreviewUI() {
    }

    /**
     * addTipsView reads this flag only once, when the overlay is first sized. A later call
     * therefore changes the drawn number hint but not the tips text.
     */
    protected void setCardType(int cardType) {
        // Bank-card mode shows the built-in tips string and draws the
        // card-number hint.
        mPreviewForBankCard = (cardType == TYPE_BANKCARD);
    }

    /**
     * Returns 0 in this class. run() treats a positive result as success and ends the thread. It
     * maps -1, -2 and -3 to tip updates and keeps scanning, and any other value, 0 included, ends
     * the thread.
     */
    public int recognizeCard(final byte[] data, final int width,
                             final int height) {
        return 0;
    }

    /**
     * Converts an NV21 frame to a Bitmap by compressing it to JPEG at quality 80 and decoding it
     * again. With null corners the whole frame is returned unrotated. Otherwise the bounding box
     * of the four corner points is cropped and rotated by angle, plus another 90 degrees in
     * vertical-card mode. Returns null if any step throws.
     */
    protected Bitmap yuv2rgba(byte[] data, int width, int height, int[] corners,
                              int angle) {
        try {
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height,
                    null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
            byte[] rawImage = baos.toByteArray();

            Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(rawImage, 0,
                    rawImage.length);
            if (corners == null) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            if (mSmallCardRectMode) {
                matrix.postRotate(90);
            }
            // Takes the axis-aligned box around corners read as x,y pairs. For example, (100,50),
            // (400,60), (410,300), (90,290) give l=90, t=50, r=410, b=300, a 320x250 crop.
            int l = Integer.MAX_VALUE, r = 0, t = Integer.MAX_VALUE, b = 0;
            for (int i = 0; i < 4; i++) {
                if (l > corners[2 * i]) {
                    l = corners[2 * i];
                }
                if (r < corners[2 * i]) {
                    r = corners[2 * i];
                }
                if (t > corners[2 * i + 1]) {
                    t = corners[2 * i + 1];
                }
                if (b < corners[2 * i + 1]) {
                    b = corners[2 * i + 1];
                }
            }
            // createBitmap crops the box and applies the rotation matrix in one step; the full
            // decoded frame is then recycled.
            Bitmap cropped = Bitmap.createBitmap(bitmap, l, t, r - l, b - t, matrix, false);
            bitmap.recycle();

            return cropped;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Re-arms the one-shot callback once the current frame has been handled, so the camera never
     * delivers faster than detection runs. The null check covers the case where onPause has
     * already released the camera.
     */
    private void resumePreviewCallback() {
        if (mCamera != null) {
            try {
                mCamera.setOneShotPreviewCallback(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs until it takes the one-byte stop frame, recognizeCard returns a value that ends it, or
     * an exception escapes. A new instance is created by onPreviewFrame after that.
     */
    class DetectThread extends Thread {
        /**
         * Capacity one is enough because the one-shot callback is re-armed only after a frame is
         * handled, which keeps at most one frame waiting.
         */
        ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<byte[]>(
                1);

        int frameWidth;
        int frameHeight;
        /**
         * Reset to 0 when fewer than three corners match. Because it is tested with >= 1, a single
         * good frame is enough.
         */
        int matchCount = 0;// 待识别次数

        /**
         * Queues a one-byte array, which run() recognises and returns on. The -1 sizes leave the
         * stored frame dimensions unchanged.
         */
        public void stopThread() {
            addFrame(new byte[]{0}, -1, -1);
        }

        /**
         * Called on the camera callback thread. Real frames update the dimensions that run() reads
         * next. Uses add rather than put, so it does not block the caller.
         */
        public void addFrame(byte[] data, int width, int height) {
            Log.e(TAG, "xxx adddetect " + width + " " + height);
            if (width > 0) {
                frameWidth = width;
                frameHeight = height;
            }
            frameQueue.add(data);
        }

        /**
         * 判断当前识别的内框是否与检测的外框接近
         */
        public boolean matchBorder(int left, int top, int right, int bottom,
                                   int[] points) {
            int count = 0;
            if (Math.abs(left - points[6]) < 120
                    && Math.abs(top - points[7]) < 120) {
                count++;
            }
            if (Math.abs(right - points[0]) < 120
                    && Math.abs(top - points[1]) < 120) {
                count++;
            }
            if (Math.abs(right - points[2]) < 120
                    && Math.abs(bottom - points[3]) < 120) {
                count++;
            }
            if (Math.abs(left - points[4]) < 120
                    && Math.abs(bottom - points[5]) < 120) {
                count++;
            }
            Log.e(TAG, "inside " + Arrays.toString(points) + " <>" + left + ", " + top + ", " + right + ", "
                    + bottom + "           " + count);

            if (count > 2) {
                matchCount++;
                if (matchCount >= 1) {
                    return true;
                }

            } else {
                matchCount = 0;
            }
            return false;
        }

        @Override
        public void run() {

            // The -1 sentinel makes the guide rectangle be computed from the first real frame
            // only. Later frames are assumed to have the same size.
            float left = -1;
            float top = -1;
            float right = -1;
            float bottom = -1;
            try {
                while (true) {
                    byte[] data = frameQueue.take();
                    // a one-byte frame is the stop signal
                    if (data.length == 1) {
                        return;
                    }
                    if (top < 0) {
                        if (mSmallCardRectMode) {
                            top = frameHeight * 0.05f;
                            bottom = frameHeight - top;
                            // The vertical-card guide is 90% of frameHeight along the short axis,
                            // with the other side at 0.618 of that. For example, 1280x720 gives
                            // top 36, bottom 684, and left = (1280 - 648 * 0.618) / 2 ≈ 439.8.
                            left = (frameWidth - (bottom - top) * .618f) / 2;
                            right = frameWidth - left;
                        } else {
                            top = frameHeight * 0.125f;
                            bottom = frameHeight - top;
                            // The horizontal-card guide is 75% of frameHeight, with the long side
                            // at that span divided by 0.618. For example, 1280x720 gives top 90,
                            // bottom 630, and left = (1280 - 540 / 0.618) / 2 ≈ 203.1, right ≈
                            // 1076.9.
                            left = (frameWidth - (bottom - top) / 0.618f) / 2;
                            right = frameWidth - left;
                        }
                    }
                    Log.e(TAG, "XXXXXXX " + frameWidth + ", " + frameHeight + "- [ " + left
                            + ", " + (frameHeight - bottom) + ", " + right
                            + ", " + (frameHeight - top) + "]");
                    long t = System.currentTimeMillis();
                    // The vertical bounds are passed flipped, as frameHeight minus bottom and
                    // frameHeight minus top. The guide is centred, so for 720 high they are still
                    // 90 and 630.
                    int[] ret = detectBorder(data, frameWidth, frameHeight, (int) left,
                            (int) (frameHeight - bottom), (int) right,
                            (int) (frameHeight - top));
                    long t2 = System.currentTimeMillis();
                    Log.e(TAG, "DetectCard retXX " + ret + "  " + (t2 - t)
                            + "           " + Arrays.toString(ret));
                    if (ret != null) {
                        // rotate the detected corners into view coordinates
                        for (int i = 0; i < 4; i++) {
                            int x = ret[i * 2 + 0];
                            ret[i * 2 + 0] = frameHeight - ret[i * 2 + 1];
                            ret[i * 2 + 1] = x;
                        }
                        // After the rotation, view x is frameHeight minus frame y and view y is
                        // frame x. The guide's frame top and bottom therefore become view left and
                        // right, and frame left and right become view top and bottom. That is why
                        // top, left, bottom and right are passed in this order.
                        boolean matched = matchBorder((int) top, (int) left,
                                (int) bottom, (int) right, ret);
                        // Called from this worker thread. DetectView.setDetection only stores the
                        // values and uses postInvalidate, which may be called off the UI thread.
                        mPreview.updateDetection(ret, matched);
                        if (matched) {
                            t = System.currentTimeMillis();
                            int retCode = recognizeCard(data, frameWidth,
                                    frameHeight);
                            if (retCode > 0) {
                                Log.e(TAG, " recognizeCard alltime:"
                                        + (System.currentTimeMillis() - t) + "           ");
                                return;
                            } else {
                                // -1 and -2 each replace the tips with a fixed prompt and keep
                                // scanning. Text changes go through runOnUiThread because this is
                                // the worker thread.
                                if (retCode == -1) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (tips != null) {
                                                tips.setText("注意：请将身份证正面放入预览框");
                                            }
                                        }
                                    });
                                } else if (retCode == -2) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tips != null) {

                                                tips.setText("注意：请将身份证反面放入预览框");
                                            }
                                        }
                                    });
                                } else if (retCode == -3) {
                                    runOnUiThread(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (tips != null) {

                                                        // -3 puts back the caller's tips text, which may be
                                                        // null.
                                                        tips.setText(mTips);
                                                    }
                                                }
                                            });
                                } else {
                                    // Any other non-positive code ends the thread without
                                    // re-arming the callback. The next thread then starts only if
                                    // a frame is still delivered.
                                    return;
                                }
                            }
                        }
                    } else {
                        mPreview.updateDetection(null, false);
                    }
                    // Reached for frames with no corners, corners that do not match, and codes -1
                    // to -3. Each of these asks for one more frame.
                    resumePreviewCallback();
                }
            } catch (Exception ex) {
                // Any exception, including an interrupt during take, ends the thread. A later
                // frame would then start a new one.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Overlay drawn above the SurfaceView. It dims everything outside a rounded guide rectangle,
     * draws corner brackets coloured by match state, and optionally draws the bank-card number
     * hint and debug outlines.
     */
    class DetectView extends View {
        int[] corners;
        RectF clipRect = new RectF();
        Path clipPath = new Path();

        /**
         * These pixel defaults are replaced in the constructor by density-scaled values.
         */
        float cornerRadius = 12f;

        int previewWidth, previewHeight;
        int cornerPadding = 9;
        float cornerLength = 30;
        float strokeWidth = 8;
        boolean matched;

        Paint paint = new Paint();

        Paint textPaint;
        float textSize;
        float textPadding;

        /**
         * Recomputes the guide from the view size and centres it vertically. For example,
         * horizontal mode at 1080x1920 gives left 135, right 945, card height 810 / 0.618 ≈
         * 1310.7, top ≈ 304.6. Vertical mode at width 1080 gives left 54 and height 972 * 0.618 ≈
         * 600.7.
         */
        public void updateClipRegion() {
            float left;
            float right;
            float cardHeight;

            final float widthRatio = 0.618f;
            if (mSmallCardRectMode) {
                left = getWidth() * 0.05f;
                right = getWidth() - left;
                cardHeight = (getWidth() - left - left) * widthRatio;
            } else {
                left = getWidth() * 0.125f;
                right = getWidth() - left;
                cardHeight = (getWidth() - left - left) / widthRatio;
            }
            float top = (getHeight() - cardHeight) / 2;
            float bottom = getHeight() - top;
            Log.e("upateClipRegion ", getWidth() + ",getHeight():" + getHeight());
            Log.e("upateClipRegion ", left + ",right:" + right + ",top:" + top + ",bottom:" + bottom);
            clipPath.reset();
            clipRect.set(left, top, right, bottom);
            clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }

        public DetectView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);

            paint.setAntiAlias(true);
            float density = getResources().getDisplayMetrics().density;
            cornerRadius = 12f * density;
            cornerPadding = (int) (9 * density);
            paint.setTextSize(16 * density);

            // Draws into a software layer, so the path clip used in onDraw is rendered by the
            // software canvas.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(
                        View.LAYER_TYPE_SOFTWARE,
                        null);
            }
            textPaint = new Paint();
            textPaint.setColor(0xffeeeeee);
            textPaint.setAntiAlias(true);
            textSize = 30 * density;
            textPadding = 20 * density;
            cornerLength = 30 * density;
            strokeWidth = 4 * density;
        }

        /**
         * Kept only so that debug drawing can scale corners and print the size; surfaceChanged
         * sets it.
         */
        public void setPreviewSize(int previewWidth, int previewHeight) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;

        }

        /**
         * Text is centred at half the width, with the number line at 35/54 of the height and the
         * expiry line one sixth of the height lower. The text size is set on the field paint,
         * which both callers also pass as the textPaint argument.
         */
        void drawCardHint(Canvas canvas, float width, float height,
                          Paint textPaint, float textSize) {

            float x = width / 2f;
            float y = height * 35 / 54f;
            textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setTextSize(textSize);
            canvas.drawText(" 0000  0000  0000  0000", x, y, textPaint);
            canvas.drawText("      00/00", x, y + height / 6f, this.textPaint);

        }

        /**
         * May be called from the detect thread. postInvalidate schedules the redraw on the UI
         * thread.
         */
        public void setDetection(int[] corners, boolean matched) {

            this.corners = corners;
            this.matched = matched;
            postInvalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {

            canvas.save();
            // The DIFFERENCE clip limits the dark fill to outside the guide, leaving the card area
            // undimmed. save and restore drop the clip before the hint and brackets are drawn.
            canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
            canvas.drawColor(0xaa000000);
            canvas.restore();

            // draw card hint
            if (mPreviewForBankCard) {
                canvas.save();
                float w, h;
                Paint p;
                float size;
                // In horizontal-card mode, the canvas is moved to the guide's top-right and turned
                // 90 degrees, so the hint runs along the tall side. Width and height are swapped
                // to match.
                if (!mSmallCardRectMode) {

                    canvas.translate(clipRect.right, clipRect.top);
                    canvas.rotate(90, 0,
                            0);
                    w = clipRect.height();
                    h = clipRect.width();
                    p = textPaint;
                    size = textSize;

                } else {
                    canvas.translate(clipRect.left, clipRect.top);
                    w = clipRect.width();
                    h = clipRect.height();
                    p = textPaint;
                    size = textSize * 4 / 5;
                }

                drawCardHint(canvas, w, h, p, size);

                canvas.restore();
            }

            if (mDebugMode) {
                if (corners != null) {
                    paint.setStrokeWidth(3);
                    paint.setColor(0xff0000ff);

                    // Scales by view width over previewHeight. After rotation the camera's short
                    // side runs across the view's width. For example, a 1080 px wide view and a
                    // 1920x1080 preview give a factor of 1.0.
                    float factor = getWidth() / (float) previewHeight;
                    int s = 0;
                    canvas.drawLine(corners[s] * factor, corners[s + 1] * factor,
                            corners[s + 2] * factor, corners[s + 3] * factor, paint);
                    canvas.drawLine(corners[s + 2] * factor, corners[s + 3] * factor,
                            corners[s + 4] * factor, corners[s + 5] * factor, paint);
                    canvas.drawLine(corners[s + 4] * factor, corners[s + 5] * factor,
                            corners[s + 6] * factor, corners[s + 7] * factor, paint);
                    canvas.drawLine(corners[s + 6] * factor, corners[s + 7] * factor,
                            corners[s] * factor, corners[s + 1] * factor, paint);

                }
            }

            // Match state comes from the latest setDetection call. A null detection clears it to
            // the normal colour.
            paint.setColor(matched ? mColorMatch : mColorNormal);
            float len = cornerLength;
            // Each stroke is inset by half its width, so the brackets lie inside the guide
            // rectangle and are not cut by its edge.
            float hw = strokeWidth / 2f;
            paint.setStrokeWidth(strokeWidth);

            // Eight strokes, two per corner, each cornerLength long, drawn clockwise from the
            // top-left.
            canvas.drawLine(clipRect.left, clipRect.top + hw, clipRect.left + len
                    + hw, clipRect.top + hw, paint);
            canvas.drawLine(clipRect.left + hw, clipRect.top + hw, clipRect.left
                    + hw, clipRect.top + len + hw, paint);

            canvas.drawLine(clipRect.right - len - hw, clipRect.top + hw,
                    clipRect.right, clipRect.top + hw, paint);
            canvas.drawLine(clipRect.right - hw, clipRect.top + hw, clipRect.right
                    - hw, clipRect.top + len + hw, paint);

            canvas.drawLine(clipRect.right - len - hw, clipRect.bottom - hw,
                    clipRect.right, clipRect.bottom - hw, paint);
            canvas.drawLine(clipRect.right - hw, clipRect.bottom - len - hw,
                    clipRect.right - hw, clipRect.bottom - hw, paint);

            canvas.drawLine(clipRect.left, clipRect.bottom - hw, clipRect.left
                    + len + hw, clipRect.bottom - hw, paint);
            canvas.drawLine(clipRect.left + hw, clipRect.bottom - len - hw,
                    clipRect.left + hw, clipRect.bottom - hw, paint);

            if (mDebugMode) {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(1);
                canvas.drawText("preview：" + previewWidth + "," + previewHeight,
                        100, 50, paint);
            }

        }


        /**
         * The first size change is what creates the tips and buttons, because it supplies the
         * guide's top edge that the upright layout needs.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            updateClipRegion();
            addTipsView((int) clipRect.top);
        }

    }

    /**
     * Holds the camera SurfaceView and the DetectView overlay and lays both out in the same
     * rectangle. onMeasure picks the camera preview size, and the surface callbacks apply it and
     * start or stop the preview.
     */
    class Preview extends ViewGroup implements SurfaceHolder.Callback {

        SurfaceView surfaceView;

        SurfaceHolder holder;

        DetectView detectView;

        List<Size> supportedSizes;

        Camera camera;
        Size previewSize;

        /**
         * The SurfaceView is added first because onLayout finds it at index 0. The overlay is
         * added second so it draws on top.
         */
        Preview(Context context) {
            super(context);

            surfaceView = new SurfaceView(context);
            addView(surfaceView);
            detectView = new DetectView(context);
            addView(detectView);

            holder = surfaceView.getHolder();
            // Older platforms need the push-buffers surface type to show a camera preview.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            holder.addCallback(this);
        }

        /**
         * width and height arrive swapped by onMeasure, so aspectRatio is the view's long side
         * over its short side, like a landscape camera size. The first pass keeps sizes near 1.77
         * that are also within 0.2 of that ratio, preferring a height close to maxSize. Returns
         * null when no size is near 1.77.
         */
        private Size chooseOptimalSize(final List<Size> choices, int width,
                                       int height, int maxSize) {
            final double aspectRatio = width / (double) height;
            if (choices == null) {
                return null;
            }
            double minDiff = Double.MAX_VALUE;
            double targetRatio = 1.77f;
            Size best = null;

            for (Size option : choices) {
                Log.e("size list:", option.width + ",h:" + option.height + "");
                double r = option.width / (double) option.height;
                if (Math.abs(r - aspectRatio) <= .2
                        && Math.abs(option.height - maxSize) < minDiff
                        && Math.abs(r - targetRatio) < 0.02) {
                    Log.e("optimalSize:", option.width + ",h:" + option.height + "");
                    best = option;
                    minDiff = Math.abs(option.height - maxSize);
                }
            }
            // Fallback for tall screens. For example, with a 1080x2160 view the ratio is 2.0;
            // 1920x1080 at 1.778 misses the 0.2 window, but is chosen here as the near-1.77 size
            // whose height is closest to 1080.
            if (best == null) {
                minDiff = Double.MAX_VALUE;
                for (Size option : choices) {
                    double r = option.width / (double) option.height;

                    if (Math.abs(option.height - maxSize) < minDiff
                            && Math.abs(r - targetRatio) < 0.02) {
                        best = option;
                        Log.e("optimalSize null:", option.width + ",h:" + option.height + "");
                        minDiff = Math.abs(option.height - maxSize);
                    }
                }
            }

            return best;
        }

        /**
         * Caches the supported sizes and asks for a new layout so onMeasure can choose a preview
         * size. Passing null only clears the field and keeps the cached sizes.
         */
        public void setCamera(Camera camera) {
            this.camera = camera;
            if (this.camera != null) {
                try {

                    supportedSizes = camera.getParameters()
                            .getSupportedPreviewSizes();
                    requestLayout();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public void updateDetection(int[] corners, boolean match) {
            detectView.setDetection(corners, match);
        }

        /**
         * Acts only when the bounds changed. Both children get the same rectangle, so overlay
         * coordinates match the visible preview.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (changed && getChildCount() > 0) {

                final View child = getChildAt(0);
                final int width = r - l;
                final int height = b - t;
                int previewWidth, previewHeight;
                // Camera sizes are landscape, so their height is used as the portrait width. For
                // example, a 1080x2000 view with a 1920x1080 preview compares 1080*1920 with
                // 2000*1080; the height branch gives a child 1920 tall with top 40 and bottom
                // 1960.
                if (mBoolSupportPad || previewSize == null) {
                    previewWidth = width;
                    previewHeight = height;
                } else {
                    previewWidth = previewSize.height;
                    previewHeight = previewSize.width;
                }
                // Fit the preview's aspect ratio, centered in this view.
                if (width * previewHeight > height * previewWidth) {
                    final int scaledChildWidth = height * previewWidth
                            / previewHeight;
                    int left, right;
                    left = (width - scaledChildWidth) / 2;
                    right = (width + scaledChildWidth) / 2;
                    child.layout(left, 0, right, height);
                    detectView.layout(left, 0, right, height);
                } else {
                    final int scaledChildHeight = width * previewHeight
                            / previewWidth;
                    int top, bottom;
                    top = (height - scaledChildHeight) / 2;
                    bottom = (height + scaledChildHeight) / 2;
                    child.layout(0, top, width, bottom);
                    detectView.layout(0, top, width, bottom);
                }
            }
        }

        /**
         * Measures to whatever the parent allows, then picks a preview size once supported sizes
         * are known. Until setCamera runs, previewSize stays unset.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = resolveSize(
                    Preview.this.getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(
                    Preview.this.getSuggestedMinimumHeight(), heightMeasureSpec);


            setMeasuredDimension(width, height);
            Log.e(TAG, "xxxx onMesaure " + width + " " + height);
            if (supportedSizes != null) {
                // Uses the view width as the target preview height when it is above 720 and at
                // most 1080, and 720 otherwise. For example, 1080 gives 1080, while 1440 and 600
                // give 720.
                int maxSize = width > 720 && width <= 1080 ? width : 720;
                previewSize = chooseOptimalSize(supportedSizes, height, width,
                        maxSize);
                if (previewSize != null) {
                    Log.e(TAG, "xxxx mPreviewSize " + previewSize.width + " "
                            + previewSize.height);
                }
            }
        }

        /**
         * Applies the chosen preview size and NV21 format, picks a picture size, writes the
         * parameters and starts the preview. It is also replayed from onResume when the surface
         * survived a pause. A null previewSize throws inside the try and is only logged.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w,
                                   int h) {
            Log.e(TAG, "fox20190724-xxxx surfaceChanged " + w + ", " + h);
            if (camera != null) {
                try {
                    Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(previewSize.width,
                            previewSize.height);
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    requestLayout();
                    detectView.setPreviewSize(previewSize.width,
                            previewSize.height);
                    // A picture size equal to the preview size wins outright. Otherwise the one
                    // whose pixel count is nearest 16000 * 250 = 4,000,000 is chosen. For example,
                    // 4000x3000 differs by 8,000,000, but a later 1920x1080 entry matching the
                    // preview replaces it and ends the loop.
                    List<Size> pictureSizes = parameters.getSupportedPictureSizes();

                    int pixelTarget = 16000 * 250;
                    int minDiff = Integer.MAX_VALUE;

                    Size bestSize = null;

                    for (Size pictureSize : pictureSizes) {
                        if (pictureSize.width == previewSize.width && previewSize.height == pictureSize.height) {
                            bestSize = pictureSize;
                            break;
                        }
                        Log.e(TAG, "xxxx pictureSizes " + pictureSize.width
                                + ", " + pictureSize.height);
                        int diff = Math.abs(
                                pictureSize.width * pictureSize.height
                                        - pixelTarget);
                        if (diff < minDiff) {
                            minDiff = diff;
                            bestSize = pictureSize;
                        }
                    }
                    if (bestSize != null) {
                        parameters.setPictureSize(bestSize.width,
                                bestSize.height);
                        Log.e(TAG, "xxxxxxxxxxx setPictureSize "
                                + bestSize.width + "," + bestSize.height);
                    }
                    camera.setParameters(parameters);
                    Log.e("mDebugMode", mDebugMode + "  ");
                    if (mDebugMode) {
                        Log.e(TAG,
                                "xxx  " + parameters.flatten());
                    }

                    // Preview starts only after the parameters are applied. Frames then flow
                    // through the one-shot callback armed in onResume.
                    camera.startPreview();

                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }

        /**
         * On a later resume, onResume also calls this directly, with the new camera and the
         * existing holder.
         */
        public void surfaceCreated(SurfaceHolder holder) {

            // The Surface has been created, tell the camera where to draw.
            try {

                if (camera != null) {
                    camera.setPreviewDisplay(holder);
                }

            } catch (Exception e) {
                // Any failure to attach the surface shows the camera error dialog, which finishes
                // the activity.
                showFailedDialogAndFinish();
                Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Surface will be destroyed when we return, so stop the preview.
            if (camera != null) {
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared so that the next onResume does not replay setup on a destroyed surface. The
            // new surface's own callbacks will do it instead.
            mNeedInitCameraInResume = false;

        }

    }

    private Preview mPreview;
    boolean mNeedInitCameraInResume = false;
    /**
     * Message 100 triggers autofocus without a callback and schedules itself again 2 seconds
     * later, but only while a camera is open. Once onPause clears mCamera the loop stops on its
     * own.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // periodic autofocus while the camera is open
            if (msg.what == 100) {
                try {
                    if (mCamera != null) {
                        mCamera.autoFocus(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mCamera != null) {
                    mHandler.sendEmptyMessageDelayed(100, 2000);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Adds a tracing call after the normal finish.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    /**
     * Locks portrait, reads styling and mode extras, builds the Preview inside a RelativeLayout
     * root, sets fullscreen flags, and finds the first back-facing camera. The camera itself is
     * opened later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        //竖屏，和使用纵向的资源同一模式。
        ISBaseScanActivityJH.this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Window window = getWindow();
        // FLAG_SECURE makes the window's content secure, so it is kept out of screenshots and
        // non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Log.e("ISBaseScanActivity", "coming no set requestWindowFeature");

        String orientation = null;
        Intent intent = getIntent();
        // Without a launch intent, every field keeps its initial value; note that mBoolSupportPad
        // then stays false rather than taking the extra's default of true.
        if (intent != null) {
            orientation = intent.getStringExtra(EXTRA_KEY_ORIENTATION);
            mColorMatch = intent.getIntExtra(EXTRA_KEY_COLOR_MATCH, Color.WHITE);
            mColorNormal = intent.getIntExtra(EXTRA_KEY_COLOR_NORMAL,
                    Color.GREEN);
            mTips = intent.getStringExtra(EXTRA_KEY_TIPS);
            mShowClose = intent.getBooleanExtra(EXTRA_KEY_SHOW_CLOSE, false);
            tipFontSize = intent.getIntExtra(EXTRA_KEY_TIPS_FONT_SIZE, 16);
            tipFontColor = intent.getIntExtra(EXTRA_KEY_TIPS_FONT_COLOR, tipFontColor);
            mBoolSupportPad = intent.getBooleanExtra(EXTRA_KEY_BOOL_ALL_SCREEN, true);

        }
        // Any orientation value other than ORIENTATION_VERTICAL, null included, keeps
        // horizontal-card mode.
        if (orientation != null && orientation.equals(ORIENTATION_VERTICAL)) {
            mSmallCardRectMode = true;
        }
        mPreview = new Preview(this);
        float density = getResources().getDisplayMetrics().density;

        RelativeLayout.LayoutParams params;
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(0xaa666666);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The Preview fills the root. The tips and buttons are added to the same root later, by
        // addTipsView.
        root.addView(mPreview, params);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.bottomMargin = (int) (density * 50);

        setContentView(root);
        Log.e("ISBaseScanActivity", "coming setContentView");
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = 8;
            decorView.setSystemUiVisibility(uiOptions);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // On API 19 and up, the status and navigation bars are also made translucent over the
        // preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        mRootView = root;
        // Find the total number of cameras available
        numberOfCameras = Camera.getNumberOfCameras();

        // Find the ID of the rear facing camera
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Stops at the first back-facing camera. If none is found or every lookup throws,
        // defaultCameraId keeps its default of 0.
        for (int i = 0; i < numberOfCameras; i++) {
            Log.e("Camera index", "" + i);
            try {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Log.e("Camera defaultCameraId", "" + i);
                    defaultCameraId = i;
                    break;
                }
            } catch (Exception e) {

            }

        }

        // Creates a bcs folder under external storage root; the boolean result of mkdir is
        // ignored.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();

        final File fdir = new File(dir + "/bcs");
        fdir.mkdir();
        // A tap on the preview requests one autofocus, separate from the timed loop in mHandler.
        mPreview.setOnClickListener(new OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                MethodInfo.onClickEventEnter(view, ISBaseScanActivityJH.class);
                try {
                    if (mCamera != null) {
                        mCamera.autoFocus(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MethodInfo.onClickEventEnd();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * Sends the stop frame to the detect thread and drops any pending autofocus message. The
     * camera itself was already released in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mDetectThread != null) {
            mDetectThread.stopThread();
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
     * Nulls mCamera before releasing it, so the autofocus loop, tap focus and flash toggles find
     * no camera. The local copy is then detached from callbacks and the Preview and released.
     */
    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();

        Camera mTempCamera = mCamera;
        if (mTempCamera != null) {
            mCamera = null;
            try {
                mTempCamera.setOneShotPreviewCallback(null);
                mPreview.setCamera(null);
                mTempCamera.release();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        ActivityInfo.endPauseActivity(getClass().getName());
    }

    /**
     * Runs once per arming of the one-shot callback. It reads the current preview size so the
     * detect thread knows the frame dimensions.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Size size = camera.getParameters().getPreviewSize();
        if (mDetectThread == null || !mDetectThread.isAlive()) {
            mDetectThread = new DetectThread();
            mDetectThread.start();
            // The first delivered frame, or the first after the thread has ended, starts a detect
            // thread and the autofocus loop. Later frames only feed the queue.
            mHandler.sendEmptyMessageDelayed(100, 100);
        }
        // Hands the camera's buffer straight to the queue. This activity does not register
        // callback buffers, so each frame comes in its own array.
        mDetectThread.addFrame(data, size.width, size.height);

    }

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(getClass().getName());
    }

    /**
     * Opens the default camera, attaches it to the Preview, sets the display orientation and arms
     * the first one-shot callback. If open throws a RuntimeException, it shows the error dialog
     * and returns.
     */
    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(getClass().getName());
        super.onResume();
        try {

            mCamera = Camera.open(defaultCameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            showFailedDialogAndFinish();
            ActivityInfo.endResumeTrace(getClass().getName());
            return;
        }

        cameraCurrentlyLocked = defaultCameraId;
        mPreview.setCamera(mCamera);
        // Needs mCamera to be open, so it runs after the open succeeded.
        setDisplayOrientation();

        try {

            mCamera.setOneShotPreviewCallback(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // False on the first resume, where the surface callbacks perform the setup. On later
        // resumes the surface may have survived and its callbacks will not fire again, so they are
        // replayed here. The autofocus loop, stopped by onPause, is restarted whenever a detect
        // thread runs, because onPreviewFrame starts it only with a new detect thread.
        if (mNeedInitCameraInResume) {
            mPreview.surfaceCreated(mPreview.holder);
            mPreview.surfaceChanged(mPreview.holder, 0, mPreview.surfaceView.getWidth(),
                    mPreview.surfaceView.getHeight());
        }
        if (mDetectThread != null && mDetectThread.isAlive()) {
            mHandler.sendEmptyMessageDelayed(100, 100);
        }
        // Set after the check, so only resumes after the first one replay the surface setup,
        // unless surfaceDestroyed clears it again in between.
        mNeedInitCameraInResume = true;
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    /**
     * Returns null in this class. run() expects either null or eight ints: four corners as x,y
     * pairs in frame pixels, which it rotates into view orientation. The bounds passed in are the
     * guide rectangle with its vertical coordinates flipped.
     */
    public int[] detectBorder(final byte[] b, final int width,
                              final int height, final int left, final int top, final int right,
                              final int bottom) {
        return null;
    }

    /**
     * Uses the usual back-camera formula of sensor orientation minus display rotation. For
     * example, a sensor mounted at 90 with rotation 0 gives (90 - 0 + 360) % 360 = 90.
     */
    void setDisplayOrientation() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(defaultCameraId, info);
        int degrees = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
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
        int result;

        result = (info.orientation - degrees + 360) % 360;

        try {

            mCamera.setDisplayOrientation(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A modal dialog that cannot be cancelled. Its only button finishes the activity, so both
     * camera-open and surface-attach failures end the screen once the user confirms.
     */
    void showFailedDialogAndFinish() {
        AlertDialog dialog = new AlertDialog.Builder(
                this).setMessage(Resource.getCameraErrorString())
                .setCancelable(false).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        }).create();
        dialog.show();
    }

    /**
     * Does nothing in this class; it receives the root layout and the camera.
     */
    public void updatePreviewUI(RelativeLayout root, Camera camera) {
    }
}
