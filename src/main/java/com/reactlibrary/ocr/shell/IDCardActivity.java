/*
 * Runs a full-screen camera screen that photographs an identity card, recognizes its front or
 * back, and returns either the recognized fields or the path of a saved image to the calling
 * activity. onCreate reads the "fileName" and "filePath" extras and prepares the directories, and
 * initView then wires the controls and starts the CCR engine and scanner SDK initialisation in the
 * background. A capture goes from takePicture to a temp JPEG, then doRecogWork, then recognizer
 * callbacks posted to the main thread, then showResult, which trims and converts the image in
 * TrimImageTask before showing the result dialog. Failures lead to EditPictureActivity, and
 * onActivityResult returns its saved path. In parallel, onPreviewFrame feeds preview frames to
 * PreviewDetectThread to outline the card on the DetectView while ccrEngineUseable is true and
 * fewer than 120 seconds have passed since mStartTime.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.welvilio.agent.android.engine.external.MethodInfo;
import com.pelrofen.ccrengine.CCREngine;
import com.pelrofen.icrecog.sdk.BackIDCardEntity;
import com.pelrofen.icrecog.sdk.FrontIDCardEntity;
import com.pelrofen.icrecog.sdk.ICCardUtil;
import com.pelrofen.icrecog.sdk.IRecogStatusListener;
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
import java.util.concurrent.ArrayBlockingQueue;

import magick.MagickException;

@Instrumented
public class IDCardActivity extends Activity implements PreviewCallback {

    /**
     * Temp directory from ImageUtil.getTempPicPath, set in onCreate; every temp path is built by
     * plain concatenation with mPicTemp, so no separator is added here.
     */
    private static String DIR_TEMP;

    /**
     * Final output path, DIR_ICR + fileName from the launching intent; convertImage writes it and
     * onActivityResult returns it.
     */
    private String mTakePicPath = null;

    /**
     * Temp file name fixed for this instance, so each new capture overwrites the previous temp
     * photo.
     */
    private String mPicTemp = ImageUtil.getTempPicName();

    private TextView mTextView;

    private DetectView mDetectView;

    private Button mTakePicture;

    private SurfaceView mSurfaceView;

    private SurfaceHolder mSurfaceHolder;

    private ProgressDialog mIndeterminateDialog;

    /**
     * Shared CameraManager singleton; initView hands it this activity and the DetectView, onResume
     * opens it and onPause closes it.
     */
    private CameraManager mCameraManager = null;

    /**
     * Longest side passed to the scanner's trimImage in TrimImageTask.
     */
    private static final int TRIM_IMAGE_MAXSIDE = 1024;

    /**
     * Time of the last touch, long press, retry or resume; onPreviewFrame stops border detection
     * once more than 120 000 ms have passed since it.
     */
    private long mStartTime = 0;

    /**
     * Set only on the main thread, from the CCR init task's result; true only when CCREngine.init
     * returned 0, and it gates preview detection, retry resumes and the release in onDestroy.
     */
    private boolean ccrEngineUseable = false;

    /**
     * Created lazily by onPreviewFrame; the touch handler clears it once it has ended, because a
     * finished Thread cannot be started again.
     */
    private PreviewDetectThread mDetectThread;

    /**
     * Scanner thread context from the init thread; written and freed only while holding the
     * activity's monitor, and 0 until the init thread stores it.
     */
    private volatile int mEngineContext;

    /**
     * Filled from KeyUtil in onCreate before initView, so every engine initialisation sees the
     * real key.
     */
    private String APPKEY = "";

    private ScannerSDK mScannerSDK;

    private CCREngine mCCREngine;

    private static String fileName;

    private static String DIR_ICR;

    private Logger logger = LoggerFactory.getLogger(IDCardActivity.class);

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and recognizer callbacks posted to it run on the UI thread.
     */
    private Handler mHandler = new Handler() {

    };

    /**
     * Request code for EditPictureActivity; onActivityResult does not check it.
     */
    private static int EDIT_PICTURE = 1;

    /**
     * Whether ICCardUtil has been initialised in the current recognition run.
     */
    private boolean hasInitSuccess = false;

    /**
     * SUCCESS_RESULT_CODE and ERROR_RESULT_CODE are the values of Activity.RESULT_OK and
     * RESULT_CANCELED and go back to the caller.
     */
    private static final int SUCCESS_RESULT_CODE = -1;

    private static final int ERROR_RESULT_CODE = 0;

    /**
     * The RES_ codes are internal to showResult's switch and never leave this activity;
     * RES_AUTHORIZE_FAIL shares the value -1 with SUCCESS_RESULT_CODE but the two are never
     * compared.
     */
    private static final int RES_FRONT_SUCCES = 0;

    private static final int RES_AUTHORIZE_FAIL = -1;

    private static final int RES_OCR_FAIL = -2;

    private static final int RES_SAVEFILE_FAIL = -1000;

    private static final int RES_OPPOSITE_SUCCESS = 1;

    // 调用编辑图片的界面
    private void callEditPictureActivity() {
        // The temp photo is the editor's source and mTakePicPath its destination, so an edited
        // image ends up where the caller expects it.
        Intent intent = new Intent(getApplicationContext(), EditPictureActivity.class);
        intent.putExtra("sourceImage", DIR_TEMP + mPicTemp);
        intent.putExtra("distImage", mTakePicPath);
        startActivityForResult(intent, EDIT_PICTURE);
    }

    /**
     * Writes the temp JPEG to mTakePicPath as webp; on MagickException it falls back to a plain
     * copy, and only if that copy also fails does it set ERROR_RESULT_CODE with a message and
     * finish. It runs on TrimImageTask's background thread after the trimmed image is saved.
     */
    private void convertImage() {
        try {
            ImageUtil.convert(DIR_TEMP + mPicTemp, mTakePicPath, "jpeg", "webp");
        } catch (MagickException e) {
            try {
                ImageUtil.copyFile(DIR_TEMP + mPicTemp, mTakePicPath);
            } catch (IOException e1) {
                logger.error(e1.getMessage());
                e1.printStackTrace();
                Intent resIntent = new Intent();
                resIntent.putExtra("result", "图片保存出错！");
                setResult(ERROR_RESULT_CODE, resIntent);
                finish();
            }
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }

    // 执行识别
    private void doRecogWork(final String imagePath) {
        // The progress dialog was already shown by takePicture; only its text changes here.
        this.mIndeterminateDialog.setMessage("识别中，请稍等...");
        /* 异步执行扫描识别。 */
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                return recognizeCard(params);
            }

            protected Integer recognizeCard(Void... params) {
                // A one-element array lets the anonymous listener write the result; it starts at
                // 0, so 0 is returned unless initialisation fails.
                final int[] result = new int[1];

                // ICCardUtil is set up with the app key, the classifier raw resource and the temp
                // directory; a return of 0 means success, and any other code becomes this task's
                // result.
                if (!hasInitSuccess) {
                    /* 初始化引擎 */
                    int code = ICCardUtil.initICCardRecognizer((Application) getApplicationContext(), APPKEY,
                        R.raw.classifier, new File(DIR_TEMP));
                    if (code == 0) {
                        hasInitSuccess = true;
                    } else {
                        result[0] = code;
                        logger.error("result = " + result[0]);
                    }
                }

                // Stopping the preview freezes the camera during recognition; a failure here is
                // only logged and recognition still runs.
                if (hasInitSuccess) {
                    try {
                        mCameraManager.stopPreview();
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }

                    /* 启动运行ICR服务 */
                    ICCardUtil.recognizeCard(imagePath, new IRecogStatusListener() {
                        @Override
                        public void onRecognizeIDCardFront(final FrontIDCardEntity ficEntity) {
                            result[0] = 0;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showIDCardFrontResult(ficEntity);
                                }
                            });
                        }

                        @Override
                        public void onRecognizeIDCardBack(final BackIDCardEntity bicEntity) {
                            result[0] = 0;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showIDCardBackResult(bicEntity);
                                }
                            });
                        }

                        @Override
                        public void onRecognizeError(final int code) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showIDCardErrorResult(code);
                                }
                            });
                        }
                    });
                }

                // Either 0 or the non-zero init code; the recognizer callbacks only ever write 0.
                return result[0];
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                handleRecognizeResult(result);
            }

            // A result of 0 only logs; any other value is shown as an authorisation failure, which
            // toasts and opens the editor.
            protected void handleRecognizeResult(Integer result) {
                if (result == 0) {
                    logger.info("授权成功");
                } else {
                    showResult(RES_AUTHORIZE_FAIL, "授权失败");
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground, so each recognition run
                // initialises the recognizer again; both click kinds are blocked until a dialog
                // button turns them back on.
                hasInitSuccess = false;
                mTakePicture.setClickable(false);
                mTakePicture.setLongClickable(false);
            }
        }.execute();
    }

    // 初始化界面控件
    private void initView() {
        this.mIndeterminateDialog = new ProgressDialog(IDCardActivity.this);
        this.mIndeterminateDialog.setTitle("提示");

        this.mTakePicture = ((Button) findViewById(R.id.take_picture));
        mDetectView = (DetectView) findViewById(R.id.detect_preview);
        this.mSurfaceView = ((SurfaceView) findViewById(R.id.preview_view_surface));
        this.mSurfaceHolder = this.mSurfaceView.getHolder();

        // The singleton needs the activity and the DetectView before onResume opens the camera.
        this.mCameraManager = CameraManager.getInstance();
        mCameraManager.setActivity(this);
        this.mCameraManager.setDetectView(this.mDetectView);
        this.mTextView = ((TextView) findViewById(R.id.reminder));

        // 拍照按钮
        this.mTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                MethodInfo.onClickEventEnter(view, IDCardActivity.class);
                mTakePicture.setClickable(false);
                IDCardActivity.this.takePicture();
                MethodInfo.onClickEventEnd();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        this.mTakePicture.setLongClickable(true);
        // Returning true consumes the long press, so the click listener does not also take a
        // picture; it only refocuses and restarts the detection clock.
        this.mTakePicture.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCameraManager.requireOnceFocus();
                mStartTime = System.currentTimeMillis();
                return true;
            }
        });

        // A touch refocuses, restarts the 120 s clock, drops an ended detect thread so the next
        // frame starts a new one, and resumes preview callbacks; returning false leaves the event
        // unconsumed.
        mDetectView.setOnTouchListener(new SurfaceView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCameraManager.requireOnceFocus();
                mStartTime = System.currentTimeMillis();

                if(mDetectThread != null && !mDetectThread.isAlive()) {
                    mDetectThread = null;
                }

                // 点击屏幕后重新恢复循环
                resumePreviewCallback();

                return false;
            }
        });
        // The engine is created before the init task starts, so both the task and onDestroy have
        // an object to use.
        mCCREngine = new CCREngine();

        // CCREngine.init runs off the main thread; onPostExecute sets ccrEngineUseable back on the
        // main thread.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return initEngine(params);
            }

            protected Integer initEngine(Void... params) {
                int res = mCCREngine.init(IDCardActivity.this, APPKEY);
                return res;
            }

            @Override
            protected void onPostExecute(Integer result) {
                onEngineInit(result);
            }

            protected void onEngineInit(Integer result) {
                if(result == 0) {
                    ccrEngineUseable = true;
                } else {
                    ccrEngineUseable = false;
                }
            }
        }.execute();

        mScannerSDK = new ScannerSDK();
        (new Thread(new Runnable() {
            public void run() {
                int ret = mScannerSDK.initSDK(IDCardActivity.this, APPKEY);

                int threadContext = mScannerSDK.initThreadContext();
                // A screen destroyed before this point has freed no context, so this one is freed here.
                synchronized (IDCardActivity.this) {
                    if (isDestroyed()) {
                        mScannerSDK.destroyContext(threadContext);
                    } else {
                        mEngineContext = threadContext;
                    }
                }
                if(logger.isDebugEnabled()) {
                    logger.debug("code=" + ret);
                }
            }
        })).start();
    }

    /**
     * Re-registers this activity for preview frames; the detect thread calls it after each frame
     * it handles, and touch, resume and retry call it as well.
     */
    private void resumePreviewCallback() {
        this.mCameraManager.resumePreviewCallback(this);
    }

    // 显示识别身份证反面结果
    private void showIDCardBackResult(BackIDCardEntity bicEntity) {

        // The first line is a header and each following line is "label:value"; the OK handler in
        // showResult relies on this layout, so the back side yields exactly two values.
        String message = new StringBuffer("身份证反面:\n").
            append("签发机关:").append(bicEntity.getIssueauthority()).append("\n").
            append("有效期限:").append(bicEntity.getValidity())
            .toString();
        showResult(RES_OPPOSITE_SUCCESS, message);
    }

    // 显示识别失败结果
    private void showIDCardErrorResult(int code) {
        logger.error("id card ocr error, code=" + code);
        showResult(RES_OCR_FAIL, "识别失败，是否继续识别？");
    }

    // 显示识别身份证正面结果
    private void showIDCardFrontResult(FrontIDCardEntity ficEntity) {

        // Six "label:value" lines follow the header, so the front side yields six '&'-joined
        // values in this order.
        String message = new StringBuffer("身份证正面:\n").
            append("姓名:").append(ficEntity.getName()).append("\n").
            append("性别:").append(ficEntity.getSex()).append("\n").
            append("民族:").append(ficEntity.getNation()).append("\n").
            append("出生:").append(ficEntity.getBirthday()).append("\n").
            append("住址:").append(ficEntity.getAddress()).append("\n").
            append("公民身份证号码:").append(ficEntity.getIdnumber()).
            toString();
        showResult(RES_FRONT_SUCCES, message);
    }

    // 根据结果显示对话框
    private void showResult(int code, final String message) {
        // The progress dialog is dismissed first on every path, including the early returns below.
        this.mIndeterminateDialog.dismiss();

        Builder dlgBuilder = null;
        // Authorisation failure toasts and opens the editor; a save failure shows a non-cancelable
        // warning whose OK finishes the screen; an OCR failure offers retry or the editor; both
        // success codes fall through to the result dialog; any other code returns with nothing
        // shown.
        switch (code) {
            case RES_AUTHORIZE_FAIL:
                Toast.makeText(this, "授权失败", Toast.LENGTH_LONG).show();
                callEditPictureActivity();
                return;
            case RES_SAVEFILE_FAIL:
                dlgBuilder = new Builder(this).setMessage(message).setCancelable(false)
                        .setTitle("敬告")
                        .setPositiveButton(android.R.string.ok, new OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                IDCardActivity.this.finish();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        });
                dlgBuilder.create().show();
                return;
            case RES_OCR_FAIL:
                dlgBuilder = new Builder(this).setMessage(message)
                        .setTitle("提示")
                        .setPositiveButton("继续", new OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mTakePicture.setClickable(true);
                                mTakePicture.setLongClickable(true);
                                // The retry path turns the camera and, when the CCR engine is
                                // ready, frame detection back on, and restarts the 120 s clock.
                                mCameraManager.startPreview();
                                if(ccrEngineUseable) {
                                    resumePreviewCallback();
                                }
                                mStartTime = System.currentTimeMillis();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        })
                        .setNegativeButton("放弃", new OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                callEditPictureActivity();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        });
                dlgBuilder.create().show();
                return;
            case RES_FRONT_SUCCES:
            case RES_OPPOSITE_SUCCESS:
                break;
            default:
                return;
        }

        /* alertDialog对话框。 */
        final AlertDialog resultDialog = new Builder(this).setMessage(message)
            .setCancelable(false).setTitle("提示")
            .setNegativeButton("重新识别", new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mTakePicture.setClickable(true);
                    mTakePicture.setLongClickable(true);
                    mCameraManager.startPreview();
                    if(ccrEngineUseable) {
                        resumePreviewCallback();
                    }
                    mStartTime = System.currentTimeMillis();
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                }
            })
            .setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(DialogInterface dialog, int which) {
                    // Each line after the header is split on ':' and its second part kept; for
                    // "header\nA:x\nB:y" values becomes "&x&y", and substring(1) gives "x&y". A
                    // line with no value or with more than one ':' yields "&null" instead.
                    String values = message;
                    Intent i = new Intent();
                    String[] results = values.split("\n");
                    values = "";
                    for(int j=1; j<results.length; j++) {
                        String[] pair = results[j].split(":");
                        if(pair != null && pair.length == 2) {
                            values += '&' + pair[1];
                        } else {
                            values += "&null";
                        }
                    }
                    // Both messages have at least one line after the header, so values is never
                    // empty here and substring(1) removes only the leading '&'.
                    i.putExtra("return", values.substring(1));
                    IDCardActivity.this.setResult(SUCCESS_RESULT_CODE, i);
                    IDCardActivity.this.finish();
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                }
            }).create();

        // The task trims the temp photo, writes the final output through convertImage, and then
        // shows resultDialog.
        new TrimImageTask(DIR_TEMP + mPicTemp, resultDialog).execute();
    }

    /**
     * Trims the temp photo in the background behind the progress dialog, then shows the prepared
     * result dialog on the main thread.
     */
    class TrimImageTask extends AsyncTask<Void, Void, Boolean> {
        private String imagePath;
        private AlertDialog resultDialog = null;
        /**
         * Corner coordinates from the scanner's detectBorder, passed straight to trimImage.
         */
        private int[] borderPoints;

        public TrimImageTask(String path, AlertDialog alertDialog) {
            this.imagePath = path;
            this.resultDialog = alertDialog;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return trimImage(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIndeterminateDialog.setMessage("图片裁剪处理中...");
            mIndeterminateDialog.setCancelable(false);
            mIndeterminateDialog.show();
        }
        /**
         * A per-task scanner context is created and destroyed here, apart from mEngineContext. A
         * decode handle of 0 means the image could not be read, so trimming and saving are
         * skipped, but convertImage still runs on the untrimmed temp file. saveImage writes back
         * to the same temp path at quality 80, so convertImage reads the trimmed result.
         */
        protected Boolean trimImage(Void... params) {
            int context = mScannerSDK.initThreadContext();
            boolean success = false;
            int imageHandle = mScannerSDK.decodeImageS(this.imagePath);

            if (imageHandle != 0) {
                this.borderPoints = mScannerSDK.detectBorder(context, imageHandle);
                success = mScannerSDK.trimImage(context, imageHandle, this.borderPoints, TRIM_IMAGE_MAXSIDE);
                mScannerSDK.saveImage(imageHandle, this.imagePath, 80);
                mScannerSDK.releaseImage(imageHandle);
            }

            mScannerSDK.destroyContext(context);
            convertImage();
            if (logger.isDebugEnabled()) {
                logger.debug("trim success?:" + success);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            onTrimFinished(result);
        }

        /**
         * The dialog is shown whether or not trimming succeeded.
         */
        protected void onTrimFinished(Boolean result) {
            mIndeterminateDialog.dismiss();
            // Not once convertImage has finished the activity with an error.
            if (this.resultDialog != null && !isFinishing()) {
                this.resultDialog.show();
            }
        }
    }

    // 拍照
    private void takePicture() {
        // This dialog stays up until showResult dismisses it, which every recognition path
        // reaches.
        this.mIndeterminateDialog.setMessage("图片处理中...");
        this.mIndeterminateDialog.setCancelable(false);
        this.mIndeterminateDialog.show();

        // Runs when the camera returns the photo; only JPEG-format pictures are decoded and saved
        // as mPicTemp in DIR_TEMP. A successful save starts recognition, and a failed one shows
        // the warning and enables the button again.
        PictureCallback jpegCb = new PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                Camera.Parameters params = camera.getParameters();
                if (params.getPictureFormat() == PixelFormat.JPEG) {
                    Bitmap bm = BitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length);

                    Boolean saved = ImageUtil.saveFile(bm, mPicTemp, DIR_TEMP, "jpeg");
                    if (saved.booleanValue()) {
                        doRecogWork(DIR_TEMP + mPicTemp);
                    } else {
                        showResult(RES_SAVEFILE_FAIL, "保存图片出错，请检查手机SD卡");
                        mTakePicture.setClickable(true);
                    }
                }
            }
        };

        // If the capture throws, the button is enabled again so the user can retry.
        try {
            mCameraManager.takePicture(jpegCb);
        } catch (Exception e) {
            mTakePicture.setClickable(true);
            e.printStackTrace();
        }

    }

    @Override
    public void finish() {
        // Overridden so that every path that closes the screen also reports it to ActivityInfo.
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (logger.isDebugEnabled()) {
            logger.debug("resultCode=" + resultCode);
        }
        Intent resIntent;
        if(resultCode == RESULT_OK) {
            resIntent = new Intent();
            resIntent.putExtra("result", mTakePicPath);
            this.setResult(SUCCESS_RESULT_CODE, resIntent);
        }
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);

        // No title bar 隐藏标题栏
        // 全屏的FLAG
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Keeps the screen on while the user frames the card.
        winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; // 保持屏幕常亮
        win.setAttributes(winParams);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.take_picture);
        // The key and temp directory are set before initView, whose background initialisers read
        // them.
        APPKEY = KeyUtil.getKey(getApplication().getPackageName());
        DIR_TEMP = ImageUtil.getTempPicPath(getApplicationContext());

        Intent i = getIntent();
        IDCardActivity.fileName = i.getStringExtra("fileName");
        IDCardActivity.DIR_ICR = i.getStringExtra("filePath");
        // Directory and name are joined with no separator, so "filePath" is expected to end with
        // one.
        this.mTakePicPath = IDCardActivity.DIR_ICR + IDCardActivity.fileName;

        // 初始化临时目录
        ImageUtil.initDir(DIR_TEMP);
        ImageUtil.initDir(DIR_ICR);

        // 初始化界面控件
        initView();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The CCR engine and the detect thread are released only when the engine initialised
        // successfully; the engine once the detect thread has ended.
        if(ccrEngineUseable) {
            if(mDetectThread != null){
                mDetectThread.stopDetecting();
                try {
                    mDetectThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mCCREngine.release();
        }
        // Freeing under the same monitor as the init thread means exactly one side frees the
        // long-lived context, whichever finishes last.
        if(mScannerSDK != null) {
            synchronized (this) {
                mScannerSDK.destroyContext(mEngineContext);
            }
        }
    }

    @Override
    @SensorsDataInstrumented
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        // The camera is released on every pause; onResume opens it again through init.
        this.mCameraManager.close(this.mSurfaceHolder);
        ActivityInfo.endPauseActivity(this.getClass().getName());
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are ignored until the CCR engine has initialised successfully.
        if(!ccrEngineUseable) return;

        Camera.Parameters parameters = camera.getParameters();
        Size csize = parameters.getPreviewSize();

        // The first frame after the thread is cleared starts a new detect thread.
        if(mDetectThread == null) {
            mDetectThread = new PreviewDetectThread();
            mDetectThread.start();
        }

        // Once more than 120 000 ms have passed since mStartTime, each frame only sends the stop
        // marker again and is not queued, until a user action or onResume restarts the clock.
        if (System.currentTimeMillis() - mStartTime > 120 * 1000) {
            mDetectThread.stopDetecting();
            return;
        }

        // The queue holds a single frame, so frames that arrive while the worker is busy are
        // dropped.
        mDetectThread.pushFrame(data, csize.width, csize.height);
    }

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(this.getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(this.getClass().getName());
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName());
        super.onResume();
        this.mCameraManager.init(this.mSurfaceHolder);
        this.mStartTime = System.currentTimeMillis();

        resumePreviewCallback();

        // The reminder text gets the frame's top offset as its height, so it fills the space above
        // the viewfinder.
        if (this.mCameraManager.isFrameOK()) {
            Rect frame = this.mCameraManager.getFrameRect();
            this.mTextView.setHeight(frame.top);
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

    @Instrumented
    class PreviewDetectThread extends Thread {
        /**
         * Always false here, so run uses the 0.125 margin and the tall frame.
         */
        boolean goldenRatioMode = false;
        ArrayBlockingQueue<byte []> frameQueue = new ArrayBlockingQueue<byte[]>(1);
        /**
         * Run length of consecutive matching frames, reset to 0 by a miss.
         */
        int matchCount = 0;
        int previewWidth, previewHeight;

        public void stopDetecting() {
            // A one-byte array acts as the stop marker, because run() treats any frame of length 1
            // as the signal to exit. A frame still waiting is dropped so that the marker always
            // finds room in the single slot.
            frameQueue.clear();
            frameQueue.add(new byte[]{0});
        }

        public void pushFrame(byte[] data, int previewWidth, int previewHeight) {
            try {
                // With the single slot taken, add() throws IllegalStateException, and the catch
                // below drops the frame. The preview sizes are stored before the frame is queued,
                // so the worker that takes it reads them.
                this.previewWidth = previewWidth;
                this.previewHeight = previewHeight;
                frameQueue.add(data);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * After run's rotation, border holds four (x,y) corners: indices 0–1 top-right, 2–3
         * bottom-right, 4–5 bottom-left and 6–7 top-left. A corner counts when both axes are
         * within 200 px of the matching viewfinder corner.
         */
        public boolean matchesBorder(int left, int top, int right, int bottom, int[] border) {
            boolean ret = false;
            int count = 0;

            count += Math.abs(left - border[6]) < 200 && Math.abs(top - border[7]) < 200 ? 1 : 0;
            count += Math.abs(right - border[0]) < 200 && Math.abs(top - border[1]) < 200 ? 1: 0;
            count += Math.abs(right - border[2]) < 200 && Math.abs(bottom - border[3]) < 200 ? 1 : 0;
            count += Math.abs(left - border[4]) < 200 && Math.abs(bottom - border[5]) < 200 ? 1 : 0;

            // At least three of the four corners have to match.
            if(count > 2) {
                matchCount++;
            } else {
                matchCount = 0;
            }

            // matchCount was just incremented to at least 1 whenever count > 2, so the result is
            // simply whether this frame matched.
            if(matchCount >= 1) {
                ret = true;
            } else {
                ret = false;
            }

            return ret;
        }

        public void run() {
            try {
                while (true) {
                    // take blocks until a frame or the stop marker arrives.
                    byte[] data = frameQueue.take();
                    // The one-byte stop marker ends the loop; clearing drops anything queued after
                    // it.
                    if(data.length == 1) {
                        frameQueue.clear();
                        break;
                    }

                    // 取景框在竖屏坐标中的位置
                    float x1, y1, x2, y2, frameHeight;
                    // The viewfinder is computed in portrait coordinates, where the preview height
                    // is the width. With 1280x720 preview: x1 = 90, x2 = 630, frameHeight = 540 /
                    // 0.618 ≈ 873.8, y1 ≈ 203.1, y2 ≈ 1076.9.
                    if(goldenRatioMode) {
                        x1 = previewHeight * 0.1f;
                        x2 = previewHeight - x1;
                        frameHeight = (x2 - x1) * 0.618f;
                    } else {
                        x1 = previewHeight * 0.125f;
                        x2 = previewHeight - x1;
                        frameHeight = (x2 - x1) / 0.618f;
                    }
                    y1 = (previewWidth - frameHeight) / 2;
                    y2 = previewWidth - y1;

                    // The region is turned back into sensor (landscape) coordinates; in the
                    // 1280x720 example it is 203, 90, 1076, 630.
                    int[] border = mCCREngine.detectBorder(data, previewWidth, previewHeight,
                    (int)y1, (int)(previewHeight - x2), (int)y2, (int)(previewHeight - x1));
                    boolean match = false;

                    if(border != null) {
                        // Each corner (x, y) is rotated into portrait as (previewHeight − y, x);
                        // in the example, the sensor corner (203, 90) becomes (630, 203), which is
                        // the top-right (x2, y1) of the viewfinder.
                        for(int i = 0; i < 4; i++) {
                            int x = border[2 * i + 0];
                            int y = border[2 * i + 1];
                            border[2 * i + 0] = previewHeight - y;
                            border[2 * i + 1] = x;
                        }

                        match = matchesBorder((int)x1, (int)y1, (int)x2, (int)y2, border);
                        if(match) {
                            // A found border that does not match leaves the view as it was; only a
                            // null border clears it.
                            mDetectView.showBorder(border, match);
                        }
                    } else {
                        mDetectView.showBorder(null, false);
                    }

                    // Asks for frames again after each frame is handled, so the camera delivers
                    // new frames only as fast as this thread processes them.
                    resumePreviewCallback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
