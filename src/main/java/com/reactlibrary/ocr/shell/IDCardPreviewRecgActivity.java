/*
 * Runs an ID-card camera scan and hands the recognized fields back to the activity that started
 * it. onCreate reads the target directory, file name and certification type from the launching
 * intent and starts the scan. onActivityResult then either passes the scan's ResultData to
 * resolveResult, or turns its error code into a message and finishes with result code 0. For a
 * recognized card, resolveResult records the side and trimmed-image path on the UI thread and
 * builds styled text of the fields. showResult then runs a background task that writes the image
 * as JPEG to DIR_ICR + fileName, after which a confirmation dialog appears. Confirming returns the
 * field map plus side, image path and certification type with result code -1; the fields DIR_TEMP,
 * side and mTakePicPath carry state between these steps.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.pelrofen.idcardscan.sdk.ResultData;
import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;
import com.reactlibrary.ocr.util.CardScanUtils;
import com.reactlibrary.ocr.util.IConstants;
import com.reactlibrary.ocr.util.ImageUtil;
import com.reactlibrary.ocr.util.KeyUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.IOException;
import java.util.HashMap;

import magick.MagickException;

/**
 * The tracing agent's ActivityInfo calls bracket most lifecycle overrides below, opening a trace
 * before the super call and closing it after.
 */
@Instrumented
public class IDCardPreviewRecgActivity  extends Activity {
    /**
     * These equal Activity.RESULT_CANCELED (0) and Activity.RESULT_OK (-1), so callers can test
     * the outcome with the platform constants.
     */
    private static final int ERROR_RESULT_CODE = 0;
    private static final int SUCCESS_RESULT_CODE = -1;
    /**
     * Static, so each onCreate overwrites them for every instance of this activity; mTakePicPath
     * is built from both.
     */
    private static String fileName = null;
    private static String DIR_ICR = null;
    public static final int TRIM_IMAGE_MAXSIDE = 1024;
    /**
     * Selector values for showResult's switch; they must stay distinct because they are case
     * labels, and RES_FRONT_SUCCES is passed for both card sides.
     */
    public static final int RES_AUTHORIZE_FAIL = -1;
    public static final int RES_FRONT_SUCCES = 0;
    public static final int RES_OPPOSITE_SUCCESS = 1;
    public static final int RES_SAVEFILE_FAIL = -1 * 1000;
    public static final int RES_OCR_FAIL = -2;
    public static final int RESULT_OCR_FAIL = 2;
    private ProgressDialog mIndeterminateDialog;
    /**
     * Destination of the saved picture, formed as DIR_ICR + fileName with no separator added, so
     * the filePath extra must already end in one.
     */
    private String mTakePicPath = null;
    private String mPicTemp = ImageUtil.getTempPicName();
    /**
     * Path of the trimmed image from the scan result, set in resolveResult; convertImage reads it
     * as its source and callEditPictureActivity appends mPicTemp to it.
     */
    private String DIR_TEMP = "";
    private boolean onlyRecognize = false;
    /**
     * Returned under the "side" key; it stays "unknown" until resolveResult has run.
     */
    private String side = SIDE.UNKNOWN;
    private long mStartTime = 0;
    private String APPKEY = "";
    /**
     * From the "certificationType" extra (0 when absent) and returned unchanged, as a string, in
     * the result map.
     */
    private int certiType;

    private Logger logger = LoggerFactory.getLogger(IDCardPreviewRecgActivity.class);
    /**
     * Request code passed to startActivityForResult when opening the picture editor.
     */
    public static int EDIT_PICTURE = 1;
    public static int SLECT_PICTURE = 2;
    /**
     * The same object as this, handed to isDestroy by onDestroy and the trim tasks.
     */
    private IDCardPreviewRecgActivity mActivity;
    private int mEngineContext;
    /**
     * The string values that side takes and that the caller receives under "side".
     */
    public class SIDE {

        public static final String FRONT = "front";
        public static final String BACK = "back";
        public static final String UNKNOWN = "unknown";
    }

    /**
     * Keys of the map returned to the caller: the front fills the first six, the back fills
     * issuingAuthority and validDate, and the confirm button adds certificationType.
     */
    public class RESULT_PARAM {
        static final String NAME = "name";
        static final String NATIONALITY = "nationality";
        static final String GENDER = "gender";
        static final String ADDRESS = "address";
        static final String BIRTHDAY = "birthDate";
        static final String IDNUMBER = "IDNumber";


        static final String ISSUINGAUTHORITY = "issuingAuthority";
        static final String VALIDATE = "validDate";

        static final String NATIVEPLACE = "nativePlace";
        static final String CERTITYPE = "certificationType";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // Lets the layout draw under a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mActivity = this;
        // The key is derived from the package name and is passed to the scan call below.
        APPKEY = KeyUtil.getKey(getApplication().getPackageName());
        Intent intent = getIntent();
        onlyRecognize = intent.getBooleanExtra("onlyRecognize", false);
        fileName = intent.getStringExtra("fileName");
        DIR_ICR = intent.getStringExtra("filePath");

        certiType = intent.getIntExtra("certificationType", 0);
        mTakePicPath = DIR_ICR + fileName;
        // Prepares the target directory before it is handed to the scan.
        ImageUtil.initDir(DIR_ICR);

        // A recreated screen waits for the scan already under way.
        if (savedInstanceState == null) {
            CardScanUtils.idCardCameraScan(this, APPKEY, DIR_ICR, 0);
        }

        // Must run before any trim task starts, because the tasks' onPreExecute uses
        // mIndeterminateDialog without a null check.
        initView();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private Handler mHandler = new Handler() {
    };

    private void initView() {
        // A single spinner dialog shared by both trim tasks, each of which sets its message and
        // shows it.
        mIndeterminateDialog = new ProgressDialog(this,R.style.AlertDialog);
        mIndeterminateDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mIndeterminateDialog.setTitle("提示");
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for IConstants.REQ_CODE_CAPTURE are handled here; any other request code
        // falls through with no action.
        if (resultCode == Activity.RESULT_OK && requestCode == IConstants.REQ_CODE_CAPTURE) {
            //识别成功获取结果
            data.getStringExtra("EXTRA_KEY_RESULT_IMAGE");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            data.getStringExtra("EXTRA_KEY_RESULT_AVATAR");
            data.getStringExtra("EXTRA_KEY_RESULT_IS_REGANDDECT_TIME");
            // A null result leaves the activity open with no dialog shown.
            ResultData result = (ResultData) data.getSerializableExtra("EXTRA_KEY_RESULT");
            if (result != null) {
                // resolveResult reads the result's side and trimmed path, then builds and shows
                // the result.
                resolveResult(result);
                Log.d("result:", result.getOriImagePath() + ",trim:" + result.getTrimImagePath());
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == IConstants.REQ_CODE_CAPTURE) {
            Log.d("ISCardScanActivity", "识别失败或取消");
            if (data != null) {
                // Unknown codes leave msg null, so the caller gets an "errorInfo" map without
                // "errorMessage".
                int code = data.getIntExtra("EXTRA_KEY_RESULT_ERROR_CODE", 0);
                String msg = null;
                // Example: code 204 yields "errorInfo" = {"errorMessage": "网络错误"}, while a missing
                // extra reads as 0 and yields an empty map.
                switch (code) {
                    case 103:
                        msg = "超过时间限制";
                        break;
                    case 102:
                        msg = "appKey错误";
                        break;
                    case 101:
                        msg = "包名错误";
                        break;
                    case 201:
                        msg = "签名错误";
                        break;
                    case 203:
                        msg = "服务器错误";
                        break;
                    case 205:
                        msg = "包名/签名错误";
                        break;
                    case 204:
                        msg = "网络错误";
                        break;
                    case 104:
                        msg = "达到设备上限";
                        break;
                    case 202:
                        msg = "其他错误";
                        break;
                    default:
                        break;
                }
                Intent result = new Intent();
                HashMap<String, String> errorMap = new HashMap<String, String>();
                if (msg != null){
                    errorMap.put("errorMessage", msg);
                }
                result.putExtra("errorInfo", errorMap);
                // ERROR_RESULT_CODE is 0, the same value as RESULT_CANCELED, so the caller sees a
                // cancel carrying the error map.
                setResult(ERROR_RESULT_CODE, result);
            } else {
                // With no data the caller gets result code 0 and a null intent.
                setResult(ERROR_RESULT_CODE, data);
            }
            finish();
        }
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

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(this.getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(this.getClass().getName());
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        ActivityInfo.endPauseActivity(this.getClass().getName());
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }


    @Override
    @SensorsDataInstrumented
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    /**
     * Reports true for a null, finishing or destroyed activity; isDestroyed exists only from API
     * 17 (JELLY_BEAN_MR1), so older versions check null and finishing only.
     */
    public static boolean isDestroy(Activity activity) {
        if (activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the shared spinner so it does not outlive the window; the check passes when
        // the activity is finishing or already marked destroyed.
        if (mIndeterminateDialog != null && isDestroy(mActivity)) {
            mIndeterminateDialog.dismiss();
        }
    }

    private void callEditPictureActivity() {
        //调用手机裁剪、旋转图片
        Intent intent = new Intent(this.getApplicationContext(),
                com.reactlibrary.ocr.shell.EditPictureActivity.class);
        // The source is the trimmed-image path with the temp picture name appended; the editor is
        // told to write to the same destination the conversion uses.
        intent.putExtra("sourceImage", DIR_TEMP + mPicTemp);
        intent.putExtra("distImage", mTakePicPath);
        startActivityForResult(intent, EDIT_PICTURE);
    }

    /**
     * 将图片转换为jpeg保存到目标路径，转换失败时直接复制原图
     */
    private void convertImage() {
        // Runs on a trim task's worker thread and reads DIR_TEMP as its source, so resolveResult
        // must have set DIR_TEMP before the task starts.
        try {
            ImageUtil.convert(DIR_TEMP, mTakePicPath, "jpeg", "jpeg");
        } catch (MagickException e) {
            try {
                // When the JPEG conversion throws, the trimmed image is copied byte for byte to
                // the destination instead.
                ImageUtil.copyFile(DIR_TEMP, mTakePicPath);
            } catch (IOException e1) {
                logger.error(e1.getMessage());
                e1.printStackTrace();
                // If the copy also fails, the caller gets result code 0 with
                // errorInfo.errorMessage, and the finish call is what TrimImageWithLogTask later
                // detects through isFinishing.
                Intent intentMsg = new Intent();
                HashMap<String, String> errorMap = new HashMap<String, String>();
                errorMap.put("errorMessage", "图片保存出错！");
                intentMsg.putExtra("errorInfo", errorMap);
                setResult(ERROR_RESULT_CODE, intentMsg);
                finish();
            }
            // The conversion error is logged whether or not the fallback copy succeeded.
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 后台处理图片，完成后显示结果对话框
     */
    class TrimImageTask extends AsyncTask<Void, Void, Boolean> {
        private String imagePath = "";
        private AlertDialog dialog = null;

        /**
         * The dialog is the confirmation built by showResult; it is shown only after the
         * conversion completes.
         */
        public TrimImageTask(String imagePath, AlertDialog dialog) {
            this.imagePath = imagePath;
            this.dialog = dialog;
        }

        /**
         * Reports true whatever convertImage did, including the case where it finished the
         * activity.
         */
        protected Boolean trimImage(Void... params) {
            convertImage();
            return true;
        }

        protected void onTrimFinished(Boolean success) {
            // AsyncTask's own onPostExecute does nothing, so this call does not change the flow.
            super.onPostExecute(success);

            // Both dialogs are touched only while the activity is alive, so nothing is shown on a
            // finishing or destroyed window.
            if (mIndeterminateDialog != null && !isDestroy(mActivity)) {
                mIndeterminateDialog.dismiss();
            }
            if (dialog != null && !isDestroy(mActivity)) {
                this.dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; the conversion's file work happens here.
            return trimImage(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, where dialogs may be dismissed and shown.
            this.onTrimFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; the spinner cannot be cancelled, so
            // the user cannot act until the conversion ends.
            mIndeterminateDialog.setMessage("图片裁剪处理中...");
            mIndeterminateDialog.setCancelable(false);
            mIndeterminateDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * 后台处理图片并记录日志，完成后显示结果对话框
     */
    class TrimImageWithLogTask extends AsyncTask<Void, Void, Boolean> {
        private String imagePath;
        private AlertDialog dialog = null;

        public TrimImageWithLogTask(String imagePath, AlertDialog dialog) {
            this.imagePath = imagePath;
            this.dialog = dialog;
        }

        protected Boolean trimImage(Void... params) {
            boolean success = false;
            convertImage();
            // convertImage finishes the activity only when the picture cannot be saved.
            success = !isFinishing();
            if (logger.isDebugEnabled()) {

                logger.debug("trim success?:" + success);

            }
            return success;
        }

        protected void onTrimFinished(Boolean success) {
            super.onPostExecute(success);
            // The spinner is dismissed if still showing, with no activity check.
            if (mIndeterminateDialog != null && mIndeterminateDialog.isShowing()) {
                mIndeterminateDialog.dismiss();
            }
            // The confirmation is shown only once and only while the activity is alive, so after a
            // failed copy has finished the activity nothing appears.
            if (dialog != null && (!dialog.isShowing()) && !isDestroy(mActivity)) {
                this.dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return trimImage(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.onTrimFinished(result);
        }

        @Override
        protected void onPreExecute() {
            mIndeterminateDialog.setMessage("图片裁剪处理中...");
            mIndeterminateDialog.setCancelable(false);
            mIndeterminateDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Builds one labelled line per field, with sex and nation sharing a line split by four spaces;
     * a null value leaves its label alone, e.g. a missing birthday gives "出生：" followed directly
     * by "\n". Passing null as data makes showResult pick TrimImageWithLogTask.
     */
    private void showIDCardFrontResult(ResultData obResult) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("\n");

        int start = builder.length();
        builder.append("姓名：");
        // EXCLUSIVE_EXCLUSIVE keeps later appends from growing this span, so each label's bold
        // color stops at its colon and the value gets only its own bold span.
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xff5F9EA0), start, builder
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (obResult.getName() != null) {
            start = builder.length();
            builder.append(obResult.getName());
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        builder.append("\n");
        start = builder.length();
        builder.append("性别：");
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xff5F9EA0), start, builder
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (obResult.getSex() != null) {
            start = builder.length();
            builder.append(obResult.getSex());
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Keeps nation on the sex line; the confirm handler rewrites this exact "    民族" sequence
        // into a line break.
        builder.append("    ");
        start = builder.length();
        builder.append("民族：");
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xff5F9EA0), start, builder
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (obResult.getNational() != null) {
            start = builder.length();
            builder.append(obResult.getNational());
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        builder.append("\n");
        start = builder.length();
        builder.append("出生：");
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xff5F9EA0), start, builder
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (obResult.getBirthday() != null) {
            start = builder.length();
            builder.append(obResult.getBirthday());
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        builder.append("\n");
        start = builder.length();
        builder.append("住址：");
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xff5F9EA0), start, builder
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (obResult.getAddress() != null) {
            start = builder.length();
            builder.append(obResult.getAddress());
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        builder.append("\n");
        start = builder.length();
        builder.append("公民身份号码：");
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xff5F9EA0), start, builder
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (obResult.getId() != null) {
            start = builder.length();
            builder.append(obResult.getId());
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // HashMap accepts null values, so an unread field still reaches the caller as its key with
        // a null value.
        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put(RESULT_PARAM.NAME, obResult.getName());
        resultMap.put(RESULT_PARAM.NATIONALITY, obResult.getNational());
        resultMap.put(RESULT_PARAM.GENDER, obResult.getSex());
        resultMap.put(RESULT_PARAM.ADDRESS, obResult.getAddress());
        resultMap.put(RESULT_PARAM.BIRTHDAY, obResult.getBirthday());
        resultMap.put(RESULT_PARAM.IDNUMBER, obResult.getId());
        showResult(RES_FRONT_SUCCES, builder, null, resultMap);
    }

    /**
     * Three leading newlines place the two back-side lines lower in the dialog. Passing the
     * non-null result makes showResult run TrimImageTask, and the index is the same one the front
     * uses, so both sides get the same dialog.
     */
    private void showIDCardBackResult(ResultData obResult) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("\n");
        builder.append("\n");
        builder.append("\n");

        int start = builder.length();
        builder.append("签发机关：");
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xff5F9EA0), start, builder
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (obResult.getIssueauthority() != null) {
            start = builder.length();
            builder.append(obResult.getIssueauthority());
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        builder.append("\n");
        start = builder.length();
        builder.append("有效期限：");
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xff5F9EA0), start, builder
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (obResult.getValidity() != null) {
            start = builder.length();
            builder.append(obResult.getValidity());
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put(RESULT_PARAM.ISSUINGAUTHORITY, obResult.getIssueauthority());
        resultMap.put(RESULT_PARAM.VALIDATE, obResult.getValidity());
        showResult(RES_FRONT_SUCCES, builder, obResult, resultMap);
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread, as from
     * onActivityResult, and posts it otherwise. DIR_TEMP and side are set before the dialog is
     * built because the trim task and the confirm button read them.
     */
    private void resolveResult(ResultData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data.isFront()) {
                    side = SIDE.FRONT;
                    DIR_TEMP = data.getTrimImagePath(); //裁剪后的图片地址
                    showIDCardFrontResult(data);
                } else {
                    DIR_TEMP = data.getTrimImagePath();
                    side = SIDE.BACK;
                    showIDCardBackResult(data);
                }
            }
        });
    }

    /**
     * Chooses the dialog by index; the two success indexes share a branch that shows the
     * confirmation only after the background conversion, while the failure indexes show a notice
     * or open the editor straight away.
     */
    private void showResult(final int index, final CharSequence text, final ResultData data, final HashMap<String, String> map) {
        SpannableString title = new SpannableString("提示：请您仔细核对信息是否与证件一致");
        final AlertDialog resultDialog;
        // Index 3 skips the three-character label "提示：", so only the instruction after it is red.
        title.setSpan(new ForegroundColorSpan(Color.RED), 3, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        switch (index) {
            case RES_OCR_FAIL:
                // OCR failure: confirming only dismisses and leaves the activity open, while the
                // negative button opens the picture editor.
                resultDialog = new AlertDialog.Builder(this,R.style.AlertDialog)
                        .setMessage(text).setTitle("提示")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    @SensorsDataInstrumented
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @SensorsDataInstrumented
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        callEditPictureActivity();
                                        SensorsDataAutoTrackHelper.trackDialog(dialog, whichButton);
                                    }
                                }).create();
                resultDialog.show();
                break;
            case RES_FRONT_SUCCES:
            case RES_OPPOSITE_SUCCESS:
                // Not cancelable, so the user must pick either button; back or an outside touch
                // cannot dismiss it.
                resultDialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                        .setMessage(text).setCancelable(false).setTitle(title)
                        .setNeutralButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @SensorsDataInstrumented
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        {
                                            // Finishing without setResult leaves the platform
                                            // default, so the caller receives RESULT_CANCELED and
                                            // null data.
                                            finish();
                                        }
                                        SensorsDataAutoTrackHelper.trackDialog(dialog, whichButton);
                                    }
                                })
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    @SensorsDataInstrumented
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        String s = text.toString();
                                        s = s.replace("    民族","\n民族");
                                        String[] lines = s.split("\n");
                                        String values = "";
                                        for (int i = 0;i < lines.length;i++){
                                            if ("".equals(lines[i])){
                                                continue;
                                            }
                                            String[] pair = lines[i].split("：");
                                            if (pair != null && pair.length == 2){
                                                values = values + "&" + pair[1];
                                            } else {
                                                values = values + "&null";
                                            }
                                        }
                                        // This drops the leading "&". The text always has at least
                                        // one label line, so values is not empty here.
                                        values = values.substring(1, values.length());
                                        // Adds the side, the saved image path and the
                                        // certification type to the field map built by the show
                                        // method.
                                        map.put("side", side);
                                        map.put("uri", mTakePicPath);
                                        map.put(RESULT_PARAM.CERTITYPE, String.valueOf(certiType));
                                        intent.putExtra("resultMap", map);
                                        // SUCCESS_RESULT_CODE is -1, which equals RESULT_OK.
                                        setResult(SUCCESS_RESULT_CODE, intent);
                                        finish();
                                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                                    }
                                }).create();
                // Only the back side passes a non-null result and runs TrimImageTask; the front
                // runs TrimImageWithLogTask. Either way the dialog appears after conversion, so
                // "uri" names the written file when the user confirms.
                if (data != null) {
                    new TrimImageTask(DIR_TEMP, resultDialog).execute();
                } else {
                    new TrimImageWithLogTask(DIR_TEMP + mPicTemp, resultDialog)
                            .execute();
                }
                break;
            case RES_SAVEFILE_FAIL:
                // Save failure: a non-cancelable notice whose only button finishes the activity
                // without setting a result.
                resultDialog = new AlertDialog.Builder(this, R.style.AlertDialog).setMessage(text)
                        .setCancelable(false).setTitle("敬告")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        }).create();
                resultDialog.show();
                break;
            case RES_AUTHORIZE_FAIL:
                // Authorization failure: shows the text as a long toast and then opens the picture
                // editor, with no dialog.
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                callEditPictureActivity();
                break;
            default:
                break;
        }
    }

}
