/*
 * Runs a camera screen that photographs a card, recognises its fields and returns them, with a
 * saved copy of the image, to the activity that started it. While the preview runs, onPreviewFrame
 * passes frames through a one-slot queue to BorderDetectThread, which asks CCREngine for the
 * card's corners and draws them on DetectView once they line up with the guide rectangle. A
 * shutter press saves the JPEG to a temp file, doRecogWork initialises the recognisers and calls
 * HRCardSDK, and the listener posts the outcome through mHandler into showResult. On success
 * TrimImageTask crops the temp image with ScannerSDK, writes the final file to mTakePicPath and
 * only then shows the result dialog, whose buttons either return the fields or open
 * EditPictureActivity. initView starts the engines and onDestroy tears them down, while
 * CameraManager.init in onResume and close in onPause bracket camera use.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.welvilio.agent.android.engine.external.MethodInfo;
import com.pelrofen.ccrengine.CCREngine;
import com.pelrofen.hrrecog.sdk.CardEntity;
import com.pelrofen.hrrecog.sdk.HRCardSDK;
import com.pelrofen.hrrecog.sdk.IRecogStatusListener;
import com.pelrofen.icrecog.sdk.ICCardUtil;
import com.pelrofen.scanner.ScannerSDK;
import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;
import com.reactlibrary.ocr.util.ImageUtil;
import com.reactlibrary.ocr.util.KeyUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import magick.MagickException;

/**
 * Also receives camera preview frames directly, as Camera.PreviewCallback; onPreviewFrame feeds
 * those frames to the border detector.
 */
@Instrumented
public class HRCardActivity extends Activity implements Camera.PreviewCallback {

    /**
     * Request code given to startActivityForResult for EditPictureActivity; onActivityResult does
     * not check it, so any returning activity is handled the same way.
     */
    private static int EDIT_PICTURE = 1;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Button mTakePicture;
    private DetectView mDetectView;
    private TextView mTextView;
    private ProgressDialog mIndeterminateDialog;
    private BorderDetectThread mDetectThread;
    private HRCardSDK mHRCardSDK;
    /**
     * Side limit passed to ScannerSDK.trimImage when TrimImageTask crops the shot.
     */
    private static final int TRIM_IMAGE_MAXSIDE = 1024;
    /**
     * Outcome codes that only showResult switches on; they are never sent to the caller, so
     * RES_AUTHORIZE_FAIL sharing the value -1 with SUCCESS_RESULT_CODE does not affect the
     * returned result.
     */
    private static final int RES_SUCCES = 0;
    private static final int RES_AUTHORIZE_FAIL = -1;
    private static final int RES_OCR_FAIL = -2;
    private static final int RES_SAVEFILE_FAIL = -1000;
    /**
     * Final image path, DIR_ICR followed directly by fileName; convertImage and
     * EditPictureActivity write here and onActivityResult returns it as the uri.
     */
    private String mTakePicPath = null;
    /**
     * Temp file name from ImageUtil; joined to DIR_TEMP it names the raw shot that is saved,
     * recognised, trimmed and handed to EditPictureActivity as its source.
     */
    private String mPicTemp = ImageUtil.getTempPicName();
    private String DIR_TEMP = null;
    private CameraManager mCameraManager = null;
    /**
     * Start of the current two-minute detection window; reset in onResume, on long click, on a
     * DetectView touch and after dismissing an OCR failure, and read by onPreviewFrame.
     */
    private long mStartTime = 0;
    private ScannerSDK mScannerSDK;
    /**
     * Context created on the ScannerSDK init thread and destroyed in onDestroy; both accesses hold
     * the activity's lock.
     */
    private volatile int mEngineContext;
    private CCREngine mCCREngine;
    // enable ccr engine or not
    private boolean ccrEngineUseable = false;
    /**
     * Key from KeyUtil for this app's package name, set in onCreate and passed to every engine
     * init call in this class.
     */
    private String APPKEY = "";

    private Logger logger = LoggerFactory.getLogger(HRCardActivity.class);

    /**
     * Static, so each onCreate sets it anew from the launching intent and every instance of this
     * activity shares it.
     */
    private static String fileName;
    private static String DIR_ICR;
    /**
     * Same value as Activity.RESULT_OK (-1), while ERROR_RESULT_CODE equals RESULT_CANCELED (0);
     * onActivityResult uses 2 instead for an edited image.
     */
    private static final int SUCCESS_RESULT_CODE = -1;
    private static final int ERROR_RESULT_CODE = 0;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it binds to
     * that thread's Looper and the recognition listener's posts run on the UI thread.
     */
    private Handler mHandler = new Handler(){

    };
    /**
     * Whether the IC card recogniser init returned 0; doRecogWork clears it before each run, so
     * authorize initialises both recognisers again every time.
     */
    private boolean hasInitSuccess = false;

    /**
     * Reports the finish to ActivityInfo after the platform call, matching the trace calls wrapped
     * around the other lifecycle methods.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    /**
     * 检测四边形边框的线程
     */
    @Instrumented
    class BorderDetectThread extends Thread {
        /**
         * When true the guide rectangle is narrower than tall (width = height × 0.618); when
         * false, as initialised, it is wider (width = height ÷ 0.618).
         */
        boolean ratioMode = false; // 截景率模式
        /**
         * Capacity one: it holds at most one frame or the one-byte stop marker, handing each from
         * the preview callback to run().
         */
        ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<byte[]>(1);
        int previewWidth;
        int previewHeight;

        public void requestStop() {
            // A one-byte array is the stop marker: run() exits on any frame of length 1, so real
            // preview frames must never be that short. A frame still pending is dropped so that
            // the marker always finds room in the one-slot queue.
            frameQueue.clear();
            frameQueue.add(new byte[]{0});
        }

        public void offerFrame(byte[] frame, int width, int height) {
            try {
                // add() throws IllegalStateException when the one-slot queue is full, so frames
                // arriving while the detector is busy are discarded instead of piling up. The
                // preview size is recorded before the frame is queued, so the detector reads it.
                previewWidth = width;
                previewHeight = height;
                frameQueue.add(frame);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Consecutive detected frames with at least three corners on the guide rectangle; any
         * other detected frame resets it to 0.
         */
        int matchCount = 0;

        /**
         * Expects borders already converted by run(): four points as eight ints, the even index
         * compared with top or bottom and the odd index with left or right, each needing to be
         * within 200 of the guide edge.
         */
        public boolean isBorderStable(int cropTop, int cropLeft, int cropBottom,
                                      int cropRight, int[] borders) {
            int count = 0;
            // Point 3 is matched to top-left, point 0 to bottom-left, point 1 to bottom-right and
            // point 2 to top-right. Example: cropTop 90, cropLeft 203 and point 3 at (150, 260)
            // give differences 60 and 57, both under 200, so it counts.
            if (Math.abs(cropTop - borders[6]) < 200 //
                    && Math.abs(cropLeft - borders[7]) < 200) {
                count++;
            }
            if (Math.abs(cropBottom - borders[0]) < 200 //
                    && Math.abs(cropLeft - borders[1]) < 200) {
                count++;
            }
            if (Math.abs(cropBottom - borders[2]) < 200 //
                    && Math.abs(cropRight - borders[3]) < 200) {
                count++;
            }
            if (Math.abs(cropTop - borders[4]) < 200 //
                    && Math.abs(cropRight - borders[5]) < 200) {
                count++;
            }

            // The counter is at least 1 right after the increment, so one matching frame already
            // returns true.
            if (count > 2) { // 至少有3个角点与取景框基本重合表示图像稳定
                matchCount++;
                if (matchCount >= 1) {
                    return true;
                } else {
                    return false;
                }
            }

            // Fewer than three matching corners: the run of stable frames starts over.
            matchCount = 0;
            return false;
        }

        @Override
        public void run() {
            try {
                // Blocks on take() between frames and leaves only through the stop marker or an
                // exception.
                BorderDetector: while (true) {
                    byte[] frame = frameQueue.take(); // 这里会阻塞
                    // The marker ends the loop; clear drops any frame offered after the marker so
                    // nothing stays queued for a finished thread.
                    if (frame.length == 1) {
                        frameQueue.clear();
                        break BorderDetector;
                    }
                    // Copied once per frame so the whole computation uses one size, the one stored
                    // by the latest offerFrame call.
                    int sourceWidth = previewWidth; // 相机预览宽
                    int sourceHeight = previewHeight; // 相机预览高

                    // frameBottom is the bottom edge of the guide rectangle. The
                    // rectangle spans margin..frameBottom vertically and is centred horizontally.
                    // Example, normal mode with a 1280x720 preview: margin 90, bottom 630, width
                    // 540 / 0.618 ≈ 873.8, so left ≈ 203 and right ≈ 1077.
                    float margin, frameWidth, frameBottom;
                    // 计算取景框
                    if (ratioMode) {
                        // Ratio mode example with a 720-high preview: margin 72, bottom 648, width
                        // 576 × 0.618 ≈ 356.
                        margin = sourceHeight * 0.1f;
                        frameBottom = sourceHeight - margin;
                        frameWidth = (frameBottom - margin) * 0.618f;
                    } else {
                        margin = sourceHeight * 0.125f;
                        frameBottom = sourceHeight - margin;
                        frameWidth = (frameBottom - margin) / 0.618f;
                    }
                    // Centres the rectangle horizontally; in normal mode a guide wider than the
                    // preview, such as 873.8 on an 800x720 preview, makes cropLeft negative (about
                    // -37).
                    float cropLeft = (sourceWidth - frameWidth) / 2;
                    float cropRight = sourceWidth - cropLeft;
                    float cropTop = margin;
                    float cropBottom = frameBottom;

                    // The engine receives the guide rectangle with its vertical edges mirrored
                    // (previewHeight minus bottom, minus top); in the 1280x720 example they stay
                    // 90 and 630 because the margins are equal.
                    int[] borders = mCCREngine.detectBorder(frame, //
                            previewWidth, previewHeight, //
                            (int) cropLeft, (int) (previewHeight - cropBottom), //
                            (int) cropRight, (int) (previewHeight - cropTop));
                    if (borders != null) {
                        // Each point becomes (previewHeight − y, x), the frame isBorderStable
                        // compares against. Example: a detected point (300, 100) in a 720-high
                        // preview becomes (620, 300).
                        for (int i = 0; i < 4; i++) {
                            // 此处将坐标转换一下
                            int tempY = borders[2 * i + 0];
                            borders[2 * i + 0] = //
                                    previewHeight - borders[2 * i + 1];
                            borders[2 * i + 1] = tempY;
                        }
                        // Also updates matchCount, which persists across frames on this thread.
                        boolean isStable = isBorderStable(
                                (int) cropTop, (int) cropLeft,
                                (int) cropBottom, (int) cropRight, borders);
                        // A border that is found but not stable makes no showBorder call at all.
                        if (isStable) {
                            mDetectView.showBorder(borders, isStable);
                        }
                    } else {
                        // 未找到边框
                        mDetectView.showBorder(null, false);
                    }
                    // Reached after every handled frame, border found or not, so frames are
                    // requested from CameraManager again only once this frame is done.
                    resumePreviewCallback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Crops the saved shot, writes the final image and only then shows the success dialog it was
     * given, with a progress dialog up meanwhile. Raw AsyncTask type, so doInBackground and
     * onPostExecute forward to doTrim and onTrimFinished with a cast.
     */
    class TrimImageTask extends AsyncTask {
        private String imagePath;
        private int[] borderPoints;
        private AlertDialog resultDialog = null;

        public TrimImageTask(String imagePath, AlertDialog dialog) {
            this.imagePath = imagePath;
            this.resultDialog = dialog;
        }

        /**
         * Runs on the AsyncTask background thread with its own ScannerSDK context, separate from
         * mEngineContext.
         */
        protected Boolean doTrim(Void... params) {

            boolean isSuccess = false;

            int context = mScannerSDK.initThreadContext();
            int img = mScannerSDK.decodeImageS(imagePath);
            // A zero handle means decoding failed: no border detection or trimming happens and
            // isSuccess stays false.
            if (img != 0) {

                // detectBorder
                borderPoints = mScannerSDK
                        .detectBorder(context, img);

                // trimImage、saveImage
                isSuccess = mScannerSDK.trimImage(context, img,
                        borderPoints, TRIM_IMAGE_MAXSIDE);
                // Saved back over the temp file whether or not trimImage succeeded, before the
                // handle is released.
                mScannerSDK.saveImage(img, imagePath, 80);
                mScannerSDK.releaseImage(img);
            }
            // convertImage runs even when decoding failed, so the final file is still produced
            // from the temp file as it stands.
            mScannerSDK.destroyContext(context);
            convertImage();
            if (logger.isDebugEnabled()) {
                logger.debug("trim success?:" + isSuccess);
            }
            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reuses the shared progress dialog, which showResult dismissed just before starting
            // this task.
            mIndeterminateDialog.setMessage("图片裁剪处理中...");
            mIndeterminateDialog.setCancelable(false);
            mIndeterminateDialog.show();
        }


        /**
         * The result dialog is shown even when trimming reported failure, but not once
         * convertImage has finished the activity with an error.
         */
        protected void onTrimFinished(Boolean result) {
            super.onPostExecute(result);
            mIndeterminateDialog.dismiss();

            if (resultDialog != null && !isFinishing()) {
                resultDialog.show();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doTrim();
        }

        @Override
        protected void onPostExecute(Object o) {
            onTrimFinished((Boolean) o);
        }
    }


    /**
     * Receives the EditPictureActivity result; this screen closes afterwards whatever the outcome.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (logger.isDebugEnabled()) {
            logger.debug("resultCode=" + resultCode);
        }
        Intent intent = new Intent();
        // 裁剪编辑图片后，点击确认，返回uri给调用方
        if (resultCode == RESULT_OK) {
            HashMap<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("uri", mTakePicPath);
            intent.putExtra("resultMap", resultMap);
            setResult(2, intent);
        }
        finish();
    }

    /**
     * APPKEY and the paths are read before initView, whose engine inits use APPKEY.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.take_picture);
        DIR_TEMP = ImageUtil.getTempPicPath(getApplicationContext());
        Intent intent = getIntent();
        fileName = intent.getStringExtra("fileName");
        DIR_ICR = intent.getStringExtra("filePath");
        // No separator is inserted, so the caller's filePath must end with one; ImageUtil.initDir
        // prepares that directory.
        mTakePicPath = DIR_ICR + fileName;
        ImageUtil.initDir(DIR_ICR);
        APPKEY = KeyUtil.getKey(getApplication().getPackageName());
        initView();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The detector is stopped only when the engine is usable, the only case in which
        // onPreviewFrame creates it. The engine is released once the detector has ended.
        if (ccrEngineUseable) {
            if (mDetectThread != null) {
                mDetectThread.requestStop();
                try {
                    mDetectThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mCCREngine.release();
        }
        // Takes the same lock as the ScannerSDK init thread, which checks isDestroyed under it
        // before storing its context.
        if (mScannerSDK != null) {
            synchronized (this) {
                mScannerSDK.destroyContext(mEngineContext);
            }
        }
    }

    /**
     * Forwards the new intent to PushAutoTrackHelper; the screen's own state is unchanged.
     */
    @Override
    @SensorsDataInstrumented
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    /**
     * Closes the camera through CameraManager; onResume sets it up again with init.
     */
    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        mCameraManager.close(mSurfaceHolder);
        ActivityInfo.endPauseActivity(this.getClass().getName());
    }

    /**
     * Ignores frames until the CCREngine init has reported success. The detector thread is created
     * lazily on the first frame, and again after the touch handler discards a finished one.
     */
    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        if (!ccrEngineUseable) {
            return;
        }
        // Read from the camera on each frame and passed with it, since the detector sizes its
        // rectangle from the frame's own dimensions.
        Camera.Size cameraSize = camera.getParameters().getPreviewSize();
        if (this.mDetectThread == null) {
            this.mDetectThread = new BorderDetectThread();
            this.mDetectThread.start();
        }
        // After 120 s from mStartTime each frame sends the stop marker instead; touching
        // DetectView or long-pressing the shutter resets the clock.
        if (System.currentTimeMillis() - mStartTime > 120 * 1000) {
            this.mDetectThread.requestStop();
        } else {
            this.mDetectThread.offerFrame(frame, cameraSize.width, cameraSize.height);
        }
    }

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(this.getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(this.getClass().getName());
    }

    /**
     * Sets up the camera, starts the detection window and resumes frame callbacks; onPause undoes
     * the camera part.
     */
    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName());
        super.onResume();
        mCameraManager.init(mSurfaceHolder);
        mStartTime = System.currentTimeMillis();
        resumePreviewCallback();

        if (this.mCameraManager.isFrameOK()) {
            Rect frameRect = this.mCameraManager.getFrameRect(); // 取得预览框的位置和长宽
            // Gives the hint text the height of the area above the guide rectangle, frameRect.top.
            mTextView.setHeight(frameRect.top);
            mTextView.setText("请将户口本置于方框内，拍照进行识别"); // 设置提示文字
        }
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    /**
     * Single entry for asking CameraManager to send preview frames to this activity again, used by
     * onResume, the detector loop, the touch handler and the OCR failure dialog.
     */
    private void resumePreviewCallback() {
        mCameraManager.resumePreviewCallback(this);
    }

    /**
     * The code is only logged; the user sees the fixed failure message in the RES_OCR_FAIL dialog.
     */
    private void showHRCardErrorResult(int error) {
        logger.error("id card ocr error, code=" + error);
        showResult(RES_OCR_FAIL, "哎呀呀，啥都木有识别出来，请摆好姿势找个光线好的地方重拍吧！", null);
    }

    /**
     * Builds the six-line summary: each label bold and coloured 0xFF5F9EA0 (opaque ARGB), each
     * non-null value bold only, and a null value leaves its label with nothing after it.
     */
    private void showHRCardResult(CardEntity entity) {
        SpannableStringBuilder info = new SpannableStringBuilder();
        // Marks where the current span starts; moved to info.length() before each label and each
        // value.
        int idx = 0;
        info.append("姓名：");
        info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(0xFF5F9EA0), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getName() != null) {
            idx = info.length();
            info.append(entity.getName());
            info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        info.append("\n");
        idx = info.length();
        info.append("性别：");
        info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(0xFF5F9EA0), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getSex() != null) {
            idx = info.length();
            info.append(entity.getSex());
            info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        info.append("\n");
        idx = info.length();
        info.append("民族：");
        info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(0xFF5F9EA0), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getNation() != null) {
            idx = info.length();
            info.append(entity.getNation());
            info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        info.append("\n");
        idx = info.length();
        info.append("出生：");
        info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(0xFF5F9EA0), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getBirthday() != null) {
            idx = info.length();
            info.append(entity.getBirthday());
            info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        info.append("\n");
        idx = info.length();
        info.append("籍贯：");
        info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(0xFF5F9EA0), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getNativePlace() != null) {
            idx = info.length();
            info.append(entity.getNativePlace());
            info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        info.append("\n");
        idx = info.length();
        info.append("公民身份号码：");
        info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(0xFF5F9EA0), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (entity.getIdnumber() != null) {
            idx = info.length();
            info.append(entity.getIdnumber());
            info.setSpan(new StyleSpan(Typeface.BOLD), idx, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The entity is passed on so the confirm button returns its raw fields rather than the
        // styled text.
        showResult(RES_SUCCES, info, entity);
    }

    /**
     * Dismisses the progress dialog first, so every outcome replaces it; the success case then
     * hands its dialog to TrimImageTask instead of showing it.
     */
    private void showResult(int resultCode, CharSequence message, final CardEntity entity) {
        mIndeterminateDialog.dismiss();

        SpannableString remindMessage = new SpannableString("提示：请您仔细核对信息是否与证件一致");
        // Red from index 3 to the end, leaving the three-character prefix in the default colour.
        remindMessage.setSpan(new ForegroundColorSpan(Color.RED), 3, remindMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        switch (resultCode) {
            case RES_SUCCES://识别成功
                AlertDialog resultDialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setTitle(remindMessage)
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int whichButton) {
                                {
                                    // Cancelling the result opens the editor on the temp image;
                                    // onActivityResult then ends this screen.
                                    callEditPictureActivity();
                                }
                                {
                                    //sensor_analyst_tag
                                    SensorsDataAutoTrackHelper.trackDialog(dialog, whichButton);
                                }
                            }

                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent returnIntent = new Intent();
                                String text = message.toString().replace("    民族", "\n民族");
                                String[] lines = text.split("\n");
                                String recognizeResult = "";
                                for (int i = 0; i < lines.length; i++) {
                                    if (!"".equals(lines[i])) {
                                        String[] pair = lines[i].split(":");
                                        if (pair != null && pair.length == 2) {
                                            //需要去除冒号
                                            recognizeResult = recognizeResult + "&" + pair[1];
                                        } else {
                                            recognizeResult = recognizeResult + "&null";
                                        }
                                    }
                                }
                                recognizeResult = recognizeResult.substring(1);
                                HashMap<String, Object> resultMap = new HashMap<>();
                                // Values come straight from the entity, so a field the recogniser
                                // left null is stored as a null value.
                                resultMap.put("name", entity.getName());
                                resultMap.put("gender", entity.getSex());
                                resultMap.put("nationality", entity.getNation());
                                resultMap.put("IDNumber", entity.getIdnumber());
                                resultMap.put("birthDate", entity.getBirthday());
                                resultMap.put("nativePlace", entity.getNativePlace());
                                // Same path as mTakePicPath, which TrimImageTask filled before
                                // this dialog became visible.
                                resultMap.put("uri", DIR_ICR + fileName);

                                returnIntent.putExtra("resultMap", resultMap);
                                setResult(SUCCESS_RESULT_CODE, returnIntent);
                                finish();
                                //sensor_analyst_tag
                                SensorsDataAutoTrackHelper.trackDialog(dialog, whichButton);
                            }
                        })
                        .create();
                // TrimImageTask shows this dialog after cropping and conversion, so it can only be
                // confirmed once that work is done.
                new TrimImageTask(DIR_TEMP + mPicTemp, resultDialog).execute();
                break;
            // Authorisation failure still lets the user edit the captured shot; the editor's
            // result closes this screen.
            case RES_AUTHORIZE_FAIL:
                Toast.makeText(this, "授权失败", Toast.LENGTH_LONG).show();
                {
                    {
                        callEditPictureActivity();
                    }
                }
                break;
            // OCR failure offers a retake: confirming re-enables the shutter and restarts preview
            // and detection, cancelling opens the editor.
            case RES_OCR_FAIL:
                AlertDialog ocrFailDialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setTitle("提示")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // 恢复拍照和预览
                                mTakePicture.setClickable(true);
                                mTakePicture.setLongClickable(true);
                                // authorize stopped the preview before recognition, so it has to
                                // restart here before another shot.
                                mCameraManager.startPreview();
                                if (ccrEngineUseable) {
                                    resumePreviewCallback();
                                }
                                // Restarts the two-minute detection window.
                                mStartTime = System.currentTimeMillis();
                                //sensor_analyst_tag
                                SensorsDataAutoTrackHelper.trackDialog(dialog, whichButton);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int whichButton) {
                                {
                                    callEditPictureActivity();
                                }
                                {
                                    //sensor_analyst_tag
                                    SensorsDataAutoTrackHelper.trackDialog(dialog, whichButton);
                                }
                            }
                        })
                        .create();
                ocrFailDialog.show();
                break;
            // Save failure ends the screen with ERROR_RESULT_CODE and an errorInfo map once the
            // user acknowledges it.
            case RES_SAVEFILE_FAIL://保存图片出错，通知调用方
                AlertDialog saveErrorDialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setTitle("敬告")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent returnIntent = new Intent();
                                // 保存图片出错返回错误码
                                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                                resultMap.put("errorMessage", "图片保存出错！");
                                returnIntent.putExtra("errorInfo", resultMap);
                                setResult(ERROR_RESULT_CODE, returnIntent);
                                finish();
                                //sensor_analyst_tag
                                SensorsDataAutoTrackHelper.trackDialog(dialog, whichButton);
                            }
                        })
                        .create();
                saveErrorDialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * Receives the captured shot, stores it at DIR_TEMP + mPicTemp and starts recognition on that
     * file.
     */
    class PictureCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] data, Camera camera) {
            Camera.Parameters params = camera.getParameters();
            // Only a JPEG picture format is handled; for any other format nothing further happens
            // after the shot.
            if (params.getPictureFormat() == PixelFormat.JPEG) {
                Bitmap sourceBitmap = BitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length);

                Boolean success = ImageUtil.saveFile(sourceBitmap, mPicTemp, DIR_TEMP, "jpeg");

                // The progress dialog from takePicture stays up; doRecogWork only changes its
                // message.
                if (success) {
                    doRecogWork(DIR_TEMP + mPicTemp);
                } else {
                    // Re-enables the shutter the click handler disabled; the dialog's button then
                    // ends the screen.
                    showResult(RES_SAVEFILE_FAIL, "保存图片出错，请检查手机SD卡", null);
                    mTakePicture.setClickable(true);
                }
            }
        }
    }

    /**
     * Writes the final image to mTakePicPath, converted from the temp JPEG by ImageUtil.convert
     * or, if that throws MagickException, copied unchanged. Called from TrimImageTask's background
     * work.
     */
    private void convertImage() {
        try {
            ImageUtil.convert(DIR_TEMP + mPicTemp, mTakePicPath, "jpeg", "webp");
        } catch (MagickException e) {
            try {
                // 转换失败时直接复制原图
                ImageUtil.copyFile(DIR_TEMP + mPicTemp, mTakePicPath);
            } catch (IOException e1) {
                logger.error(e1.getMessage());
                e1.printStackTrace();
                // Same errorInfo result as the save-failure dialog, but set without asking the
                // user.
                Intent returnIntent = new Intent();
                // 保存图片出错返回错误码
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("errorMessage", "图片保存出错！");
                returnIntent.putExtra("errorInfo", resultMap);
                setResult(ERROR_RESULT_CODE, returnIntent);
                finish();
            }
            // Logged whether or not the fallback copy worked.
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs recognition off the UI thread; card data returns through listener callbacks posted to
     * mHandler, init failures through onPostExecute.
     */
    private void doRecogWork(String imagePath) {
        mIndeterminateDialog.setMessage("识别中，请稍等...");
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Forces authorize to initialise both recognisers on every run, and blocks further
                // shots until a failure path re-enables the shutter.
                hasInitSuccess = false;
                mTakePicture.setClickable(false);
                mTakePicture.setLongClickable(false);
            }

            protected Integer authorize(Void... params) {
                // Single-element holder returned as the status: it stays 0 unless the IC card
                // recogniser init fails.
                int[] retRes = new int[1];
                if (!hasInitSuccess) {
                    // Only the result of the IC card init that follows is checked to decide
                    // whether recognition proceeds.
                    mHRCardSDK.initRecognizer(
                            (Application) HRCardActivity.this.getApplicationContext(), R.raw.hr_classifier, APPKEY);
                    int result = ICCardUtil.initICCardRecognizer(
                            (Application) HRCardActivity.this.getApplicationContext(), //
                            APPKEY, R.raw.classifier, new File(DIR_TEMP));
                    if (result == 0) {
                        hasInitSuccess = true;
                    } else {
                        retRes[0] = result;
                        logger.error("result = " + retRes[0]);
                    }
                }

                // On init failure no recognition starts and onAuthorized reports the non-zero
                // code.
                if (hasInitSuccess) {
                    try {
                        // Freezes the preview during recognition; a failure to stop is logged and
                        // recognition continues.
                        mCameraManager.stopPreview();
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                    // Both callbacks post to mHandler, so showResult and its dialogs run on the UI
                    // thread whichever thread the SDK calls from.
                    mHRCardSDK.recognizeCard(imagePath, new IRecogStatusListener() {

                        public void onRecognizeStarted() {

                        }

                        public void onRecognizeError(final int code) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showHRCardErrorResult(code);
                                }

                            });
                        }

                        public void onRecognizeHRCard(final CardEntity entity) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showHRCardResult(entity);
                                }

                            });
                        }
                    });
                }

                return retRes[0];
            }

            // Runs on the UI thread; 0 is only logged, since the card result arrives separately
            // through the listener.
            protected void onAuthorized(Integer result) {
                if (result == 0) {
                    logger.info("授权成功");
                } else {
                    logger.error("授权失败:" + "result=" + result);
                    showResult(RES_AUTHORIZE_FAIL, "授权失败(resultCode=" + result + ")", null);
                }
            }

            @Override
            protected Integer doInBackground(Void... arg0) {
                return authorize(arg0);
            }

            @Override
            protected void onPostExecute(Integer result) {
                onAuthorized(result);
            }
        }.execute();
    }

    /**
     * Wires the views and camera, then starts two engine inits in the background; until
     * CCREngine's finishes, onPreviewFrame ignores frames.
     */
    private void initView() {
        mIndeterminateDialog = new ProgressDialog(this);
        mIndeterminateDialog.setTitle("提示");
        mTakePicture = (Button) findViewById(R.id.take_picture);
        mDetectView = (DetectView) findViewById(R.id.detect_preview);
        mSurfaceView = (SurfaceView) findViewById(R.id.preview_view_surface);
        mSurfaceHolder = mSurfaceView.getHolder();
        // CameraManager is a shared instance; it is given this activity and DetectView before any
        // camera call.
        mCameraManager = CameraManager.getInstance();
        mCameraManager.setActivity(this);
        mCameraManager.setDetectView(mDetectView);

        mTextView = (TextView) findViewById(R.id.reminder);

        mTakePicture.setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, HRCardActivity.class);
                // Disabled first so a second tap cannot start another capture; the failure paths
                // turn it back on.
                mTakePicture.setClickable(false);
                takePicture();
                MethodInfo.onClickEventEnd();
                //sensor_analyst_tag
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }

        });

        // long click 对焦
        mTakePicture.setLongClickable(true);
        // Returning true consumes the long press, so it only focuses and restarts the detection
        // clock and never takes a picture.
        mTakePicture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCameraManager.requireOnceFocus();
                mStartTime = System.currentTimeMillis();
                return true;
            }
        });

        // A touch refocuses and restarts detection: a detector thread that has already ended is
        // dropped so onPreviewFrame builds a new one. Returning false leaves the event unconsumed.
        mDetectView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //点击时只聚焦
                mCameraManager.requireOnceFocus();
                //重新启动四边形检测
                mStartTime = System.currentTimeMillis();
                if (mDetectThread != null && !mDetectThread.isAlive()) {
                    mDetectThread = null;
                }
                resumePreviewCallback();
                return false;
            }
        });

        mHRCardSDK = new HRCardSDK();

        //CCREngine
        mCCREngine = new CCREngine();

        // Asynchronous CCREngine init
        new AsyncTask() {
            // Raw AsyncTask: doInBackground calls CCREngine.init on a worker thread, and
            // onPostExecute, on the UI thread, marks the engine usable only when init returned 0.
            @Override
            protected void onPostExecute(Object result) {
                onEngineInitialized((Integer) result);
            }

            protected Integer initEngine(Void... params) {
                return mCCREngine.init(HRCardActivity.this, APPKEY);
            }

            protected void onEngineInitialized(Integer engineInitStatus) {
                ccrEngineUseable = engineInitStatus == 0;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return initEngine();
            }
        }.execute();

        // trimImage
        // init scannerSDK
        mScannerSDK = new ScannerSDK();
        // ScannerSDK is initialised on a plain thread; TrimImageTask creates its own contexts,
        // while the context made here is stored in mEngineContext for onDestroy.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The init code is only logged at debug level; a failure does not stop the screen.
                int initSuccess = mScannerSDK.initSDK(HRCardActivity.this, APPKEY);
                // mEngineContext is assigned on this thread and destroyed in onDestroy; a screen
                // destroyed before then has freed no context, so this one is freed here.
                int threadContext = mScannerSDK.initThreadContext();
                synchronized (HRCardActivity.this) {
                    if (isDestroyed()) {
                        mScannerSDK.destroyContext(threadContext);
                    } else {
                        mEngineContext = threadContext;
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("code=" + initSuccess);
                }
            }
        }).start();


    }

    /**
     * Shows the progress dialog before the shot; the recognition flow later dismisses it through
     * showResult.
     */
    private void takePicture() {
        mIndeterminateDialog.setMessage("图片处理中...");
        mIndeterminateDialog.setCancelable(false);
        mIndeterminateDialog.show();
        try {
            mCameraManager.takePicture(new PictureCallback());
        } catch (Exception e) {
            // If the camera call throws, the shutter is enabled again for another try.
            mTakePicture.setClickable(true);
            e.printStackTrace();
        }
    }

    /**
     * Call the edit picture activity
     */
    private void callEditPictureActivity() {
        // Gives the editor the raw temp shot as source and mTakePicPath as destination; its result
        // arrives in onActivityResult under EDIT_PICTURE.
        Intent intent = new Intent(getApplicationContext(), EditPictureActivity.class);
        intent.putExtra("sourceImage", DIR_TEMP + mPicTemp); // 临时路径
        intent.putExtra("distImage", mTakePicPath);
        startActivityForResult(intent, EDIT_PICTURE);
    }
}
