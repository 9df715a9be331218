/*
 * Shows a picture in an edit view, detects its document border and lets the user drag the corners
 * before cropping it. initView starts a thread that creates the scanner engine and its shared
 * context (mEngineContext); onResume loads the picture scaled to the view and then starts
 * DetectBorderTask, which places the quadrilateral. Dragging recolours the outline by asking the
 * engine whether the region can be trimmed. The trim button runs TrimImageTask, which crops and
 * saves over the source, writes the destination file through convertImage and returns the outcome
 * with setResult. mScale, set while loading, links the original pixel coordinates to the displayed
 * bitmap.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.welvilio.agent.android.engine.external.MethodInfo;
import com.pelrofen.scanner.ScannerSDK;
import com.pelrofen.view.ImageEditView;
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
import java.util.Arrays;

import magick.MagickException;

/**
 * Clipping activity.
 */
@Instrumented
public class EditPictureActivity extends Activity {

  /**
   * Outline colours: grey while the region can be trimmed, red otherwise; the view starts in grey.
   */
  private static final int mNormalColor = 0xFFD6D6D6;
  private static final int mErrorColor = 0xFFFF0000;
  private static final int mDefaultColor = mNormalColor;
  /**
   * Passed to trimImage as its size limit.
   */
  private static final int TRIM_IMAGE_MAXSIDE = 1024;

  /**
   * Path of the source picture.
   */
  private String mSourceImage;

  /**
   * The path to save a file.
   */
  private String mDistImage;

  /**
   * Scale factor.
   */
  private float mScale = 1;

  /**
   * Border detection results:8 values.
   */
  private int[] mLastDetectBorder;

  /**
   * Scanner engine context.
   */
  private volatile int mEngineContext;

  private ImageEditView mImageEditView;
  private ScannerSDK mScannerSDK;
  private ProgressDialog indeterminateDialog;
  private Button mTrimButton;

  /**
   * Scanner SDK app key.
   */
  private String APPKEY = "";

  // logger
  private Logger logger = LoggerFactory.getLogger(EditPictureActivity.class);

  /**
   * Converts the source picture from jpeg to webp into the target path; falls back to copying it.
   */
  private void convertImage() {
    // A failed format conversion falls back to copying the source file unchanged; if the copy also
    // fails, the activity ends with RESULT_CANCELED and an error text under "result". The
    // conversion's stack trace is printed after either fallback path.
    try {
      ImageUtil.convert(mSourceImage, mDistImage, "jpeg", "webp");
    } catch (MagickException e1) {
      try {
        ImageUtil.copyFile(mSourceImage, mDistImage);
      } catch (IOException e) {
        e.printStackTrace();
        Intent data = new Intent();
        data.putExtra("result", "图片保存出错！");
        setResult(RESULT_CANCELED, data);
        finish();
      }
      e1.printStackTrace();
    }
  }

  /**
   * Reads the image size without decoding the pixels.
   *
   * @param imagePath the image file path.
   * @return the width and height of the image, or null if it cannot be read.
   */
  private static int[] getImageSizeBound(String imagePath) {
    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; an outWidth or
    // outHeight of -1 means the header could not be read, so null is returned.
    BitmapFactory.Options ops = new BitmapFactory.Options();
    ops.inJustDecodeBounds = true;
    ops.inSampleSize = 1;
    BitmapFactoryInstrumentation.decodeFile(imagePath, ops);
    if (ops.mCancel || ops.outWidth == -1 || ops.outHeight == -1)
      return null;
    return new int[]{ops.outWidth, ops.outHeight};
  }

  /**
   * Clamps the detected border to the image bounds; uses the whole image if no border is given.
   *
   * @param imageSize   the width and height of the image.
   * @param imageBorder the detected border, 8 values.
   * @return the border of the picture.
   */
  private static float[] getScanBoundF(int[] imageSize, int[] imageBorder) {
    // Returns null when the size is unknown. Otherwise each point is clamped into the image: on a
    // 1000x800 image, a detected x of -5 becomes 0 and a y of 900 becomes 800.
    float[] scanBoundF = null;
    if (imageSize != null) {
      if (imageBorder == null) {
        // With no border the whole image is used, corners clockwise from top-left; an 800x600
        // image gives 0,0, 800,0, 800,600, 0,600.
        scanBoundF = new float[]{0, 0, imageSize[0], 0, imageSize[0], imageSize[1], 0, imageSize[1]};
      } else {
        scanBoundF = new float[8];
        // Expects at least 8 values; a shorter array throws an index error here.
        for (int i = 0; i < scanBoundF.length; i++) {
          scanBoundF[i] = imageBorder[i];
        }

        // Even indices hold x and odd indices hold y, one pair for each of the four points.
        for (int i = 0; i < 4; ++i) {
          if (scanBoundF[2 * i] < 0) {
            scanBoundF[2 * i] = 0;
          }

          if (scanBoundF[2 * i + 1] < 0) {
            scanBoundF[2 * i + 1] = 0;
          }

          if (scanBoundF[2 * i] > imageSize[0]) {
            scanBoundF[2 * i] = imageSize[0];
          }

          if (scanBoundF[2 * i + 1] > imageSize[1]) {
            scanBoundF[2 * i + 1] = imageSize[1];
          }
        }
      }
    }
    return scanBoundF;
  }

  private void initView() {
    mImageEditView = (ImageEditView) findViewById(R.id.image_trim_view);
    mImageEditView.setOnCornorChangeListener(new CornerChangeListener());
    mImageEditView.setDrapPoint(R.drawable.dragpoint);
    mImageEditView.setLinePaintColor(mDefaultColor);
    mImageEditView.setRegionVisibility(false);
    // The drag-point diameter from resources is handed to the view as its offset.
    float pointDiameter = getResources().getDimension(R.dimen.highlight_point_diameter);
    mImageEditView.setOffset(pointDiameter);

    mTrimButton = (Button) findViewById(R.id.cut_picture);
    mTrimButton.setOnClickListener(new TrimClickListener());

    // One dialog serves both tasks; each sets its own message before showing it.
    indeterminateDialog = new ProgressDialog(this);
    indeterminateDialog.setTitle("提示");

    // Start a thread to initialize the SDK.
    mScannerSDK = new ScannerSDK();
    // Engine setup runs off the main thread; its context reaches mEngineContext only while the
    // activity lock is held.
    new Thread(new Runnable() {
      @Override
      public void run() {
        int result = mScannerSDK.initSDK(EditPictureActivity.this, APPKEY);
        if (logger.isDebugEnabled()) {
          logger.debug("scanner sdk code:" + result);
        }
        int threadContext = mScannerSDK.initThreadContext();
        // A screen destroyed before this point has freed no context, so this one is freed here.
        synchronized (EditPictureActivity.this) {
          // If onDestroy has already run, it released whatever mEngineContext held before this
          // context existed, so this context is freed here instead of being stored.
          if (isDestroyed()) {
            mScannerSDK.destroyContext(threadContext);
          } else {
            mEngineContext = threadContext;
          }
        }
      }
    }).start();
  }

  /**
   * Load and display images.
   *
   * @param imageFilePath the original image file path.
   */
  private void loadTrimImageFile(final String imageFilePath) {
    // An empty path or a missing file is only logged; no image is shown and no detection starts.
    if (TextUtils.isEmpty(imageFilePath)) {
      logger.error(imageFilePath + " is null");
      return;
    }
    File imageFile = new File(imageFilePath);
    if (!imageFile.exists()) {
      logger.error("imageFilePath is not exist");
      return;
    }
    mImageEditView.setVisibility(View.VISIBLE);
    // Deferred through the view's queue; if the view still has no size, the run returns without
    // loading anything.
    mImageEditView.post(new Runnable() {
      @Override
      public void run() {
        // Get the image size.
        int bitmapWidth;
        int bitmapHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(imageFilePath, options);
        bitmapWidth = options.outWidth;
        bitmapHeight = options.outHeight;
        if (logger.isDebugEnabled()) {
          logger.debug("bitmapWidth=" + bitmapWidth + " bitmapHeight=" + bitmapHeight);
        }

        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
          if (logger.isDebugEnabled()) {
            logger.debug("bitmapWidth=" + bitmapWidth + " bitmapHeight=" + bitmapHeight);
          }
          return;
        }
        // Need to zoom for display.
        float scaleWidth, scaleHeight, scale;
        int imageViewWidth, imageViewHeight;
        imageViewWidth = mImageEditView.getWidth();
        imageViewHeight = mImageEditView.getHeight();
        if (imageViewWidth <= 0 || imageViewHeight <= 0)
          return;

        // The smaller ratio fits the whole image. View 1080x1500 with image 4000x3000 gives 0.27
        // and 0.5, so 0.27; inSampleSize becomes (int)(1/0.27) = 3, which BitmapFactory rounds
        // down to 2, giving a 2000-wide bitmap and mScale 0.5.
        scaleWidth = imageViewWidth * 1.0F / bitmapWidth;
        scaleHeight = imageViewHeight * 1.0F / bitmapHeight;
        if (scaleWidth <= scaleHeight) {
          scale = scaleWidth;
        } else {
          scale = scaleHeight;
        }
        options.inSampleSize = (int) (1 / scale);
        // A scale above 1 (image smaller than the view) truncates to 0, which is replaced by 1 to
        // decode at full size.
        if (options.inSampleSize == 0)
          options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(imageFilePath, options);
        // Measured from the decoded bitmap, not from inSampleSize, because the decoder may sample
        // differently than requested.
        mScale = bitmap.getWidth() * 1.0F / bitmapWidth;
        int[] originalBound = {bitmapWidth, bitmapHeight};
        // The view receives the original size together with the smaller bitmap.
        mImageEditView.setRawImageBounds(originalBound);
        mImageEditView.loadDrawBitmap(bitmap);
        mSourceImage = imageFilePath;

        // Trigger to detect the boundaries.
        new DetectBorderTask(imageFilePath).execute();
      }
    });
  }

  /**
   * Start asynchronous cropping.
   */
  private void startTrim() {
    // Without a source path a click does nothing.
    if (!TextUtils.isEmpty(mSourceImage)) {
      new TrimImageTask(mSourceImage).execute();
    }
  }

  @Override
  public void finish() {
    super.finish();
    ActivityInfo.finishActivity(getClass().getName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Each lifecycle method brackets its super call between a start and an end ActivityInfo call.
    ActivityInfo.startTraceActivity(getClass().getName());
    super.onCreate(savedInstanceState);
    // Window features are requested before setContentView, which requestWindowFeature requires.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_edit_picture);
    Intent intent = getIntent();
    // The intent carries the picture to edit and the path where the finished file goes.
    mSourceImage = intent.getStringExtra("sourceImage");
    mDistImage = intent.getStringExtra("distImage");
    // Set before initView because the init thread reads APPKEY.
    APPKEY = KeyUtil.getKey(this.getApplication().getPackageName());
    initView();
    ActivityInfo.endTraceActivity(getClass().getName());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // This releases the context created by the init thread in initView, if it has made one.
    synchronized (this) {
      // Shares the lock with the init thread; if that thread finishes after this, it frees its own
      // context.
      mScannerSDK.destroyContext(mEngineContext);
    }
  }

  @Override
  @SensorsDataInstrumented
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    PushAutoTrackHelper.onNewIntent(this, intent);
  }

  @Override
  public void onPause() {
    ActivityInfo.pauseActivity(getClass().getName());
    super.onPause();
    ActivityInfo.endPauseActivity(getClass().getName());
  }

  @Override
  public void onRestart() {
    ActivityInfo.onReStartTrace(getClass().getName());
    super.onRestart();
    ActivityInfo.endReStartTrace(getClass().getName());
  }

  @Override
  protected void onResume() {
    ActivityInfo.resumeActivity(getClass().getName());
    super.onResume();
    // Runs on every resume, so the image is reloaded and detection repeated each time the screen
    // returns.
    loadTrimImageFile(mSourceImage);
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
   * Click listener that starts trimming.
   */
  @Instrumented
  private class TrimClickListener implements View.OnClickListener {

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
      MethodInfo.onClickEventEnter(v, EditPictureActivity.class);
      startTrim();
      MethodInfo.onClickEventEnd();
      SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
  }

  /**
   * Editor corner change listener.
   */
  private class CornerChangeListener implements ImageEditView.OnCornorChangeListener {

    @Override
    public void onCornorChanged() {
      if (mImageEditView != null) {
        // The engine judges the current quadrilateral through mEngineContext; a rejected one is
        // drawn red.
        mImageEditView.setLinePaintColor(
            mImageEditView.isCanTrim(mEngineContext) ? mNormalColor : mErrorColor);
        mImageEditView.invalidate();
      }
    }

    @Override
    public void onPostMove() {
    }

    @Override
    public void onPreMove() {
    }
  }

  /**
   * Trims the picture in the background.
   */
  class TrimImageTask extends AsyncTask<Void, Void, Boolean> {

    private String imagePath;

    public TrimImageTask(String imagePath) {
      this.imagePath = imagePath;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Runs on a worker thread; its Boolean is delivered to onPostExecute on the main thread.
      return trimInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      showTrimResult(result);
    }

    @Override
    protected void onPreExecute() {
      indeterminateDialog.setMessage("正在裁剪图片...");
      indeterminateDialog.show();
    }

    protected Boolean trimInBackground(Void... params) {
      // Each task creates and destroys its own thread context within this method, separate from
      // mEngineContext.
      int docID = -1;
      int threadContext = mScannerSDK.initThreadContext();
      docID = mScannerSDK.decodeImageS(imagePath);
      boolean result = false;
      // The image is decoded successfully.
      if (docID != 0) {
        // getRegion(false) reads the quadrilateral as the user last left it.
        int[] bound = mImageEditView.getRegion(false);
        if (logger.isDebugEnabled()) {
          logger.debug("bound=" + Arrays.toString(bound));
        }
        mScannerSDK.trimImage(threadContext, docID, bound, TRIM_IMAGE_MAXSIDE);
        // The cropped image overwrites the source path at quality 80; convertImage then builds the
        // destination file from it.
        mScannerSDK.saveImage(docID, mSourceImage, 80);
        mScannerSDK.releaseImage(docID);
        result = true;
      }
      mScannerSDK.destroyContext(threadContext);
      // Runs even after a failed decode, so the destination still receives the untouched source.
      convertImage();
      return result;
    }

    protected void showTrimResult(Boolean result) {
      indeterminateDialog.dismiss();
      if (logger.isDebugEnabled()) {
        logger.debug("result=" + result);
      }
      Intent data = new Intent();
      // RESULT_OK only when the image was decoded and trimmed; the Boolean is also sent under
      // "result".
      data.putExtra("result", result.booleanValue());
      setResult(result ? RESULT_OK : RESULT_CANCELED, data);
      finish();
    }
  }

  /**
   * Border detection background call.
   */
  class DetectBorderTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Filled on the worker thread and read in showDetectResult on the main thread.
     */
    private float[] scanBounds = null;
    private String imagePath;

    public DetectBorderTask(String imagePath) {
      this.imagePath = imagePath;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      return detectBorderInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      showDetectResult(result);
    }

    @Override
    protected void onPreExecute() {
      indeterminateDialog.setMessage("检测图片边缘...");
      indeterminateDialog.show();
    }

    protected Boolean detectBorderInBackground(Void... params) {
      int docID;
      int threadContext = mScannerSDK.initThreadContext();
      docID = mScannerSDK.decodeImageS(imagePath);
      boolean result = false;
      // Cleared first so a failed decode leaves no border from an earlier run.
      mLastDetectBorder = null;
      int[] size = getImageSizeBound(imagePath);
      if (docID != 0) {
        mLastDetectBorder = mScannerSDK.detectBorder(threadContext, docID);
        scanBounds = getScanBoundF(size, mLastDetectBorder);
        mScannerSDK.releaseImage(docID);
        result = true;
      } else {
        // A failed decode still yields whole-image bounds, but the false result keeps
        // showDetectResult from applying them.
        scanBounds = getScanBoundF(size, null);
      }
      mScannerSDK.destroyContext(threadContext);
      return result;
    }

    protected void showDetectResult(Boolean result) {
      indeterminateDialog.dismiss();
      if (logger.isDebugEnabled()) {
        logger.debug("result=" + result);
      }
      if (result == true) {
        // A scale of about zero is replaced by 1 before being handed to the view.
        if (mScale < 0.001 && mScale > -0.001) {
          mScale = 1;
        }
        if (scanBounds != null) {
          // Bounds are in original-image pixels; mScale, the ratio of decoded bitmap to original,
          // goes with them.
          mImageEditView.setRegion(scanBounds, mScale);
          mImageEditView.setRegionVisibility(true);
        }
      }
    }
  }
}
