/*
 * Runs a bank card camera scan, asks the user to confirm the recognised details, and returns them
 * to the calling activity. onCreate reads the target file name and path and a certification type
 * from the intent, derives an app key from the package name, and starts the scan. onActivityResult
 * receives either a CCREngine.ResultData on success or an engine error code on cancel, which it
 * turns into an errorInfo map. showResultDialog builds styled text and a confirmation dialog, then
 * runs a TrimImageTask, which shows that dialog when it completes. OK returns a joined card string
 * and a field map; Cancel finishes with no result set.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.WindowManager;

import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.pelrofen.ccrengine.CCREngine;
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
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import magick.MagickException;

@Instrumented
public class CCRActivity extends Activity {

    /**
     * Replaced with the engine's trim image path in showResultDialog; convertImage and
     * callEditPictureActivity build paths from it.
     */
    private String DIR_TEMP = "";
    private String mPicTemp = null;
    private int certiType;
    private String APPKEY = "";
    private String fileName;
    private String filePath;
    private Dialog mIndeterminateDialog;
    private final int TRIM_IMAGE_MAXSIDE = 1024;
    private Logger logger = LoggerFactory.getLogger(CCRActivity.class);
    /**
     * Keys of the resultMap sent back when the user confirms the card details.
     */
    public class RESULT_PARAM{
        static final String CERTITYPE = "certificationType";
        static final String BANKNAME = "bankName";
        static final String BANKCARDTYPE = "bankCardType";
        static final String VALIDDATE = "validDate";
        static final String HOLDERNAME = "holderName";
        static final String CARDNUMBER = "cardNumber";
    }


    private int max_time = 0;
    private int num = 0;

    /**
     * Source is the temp image and destination is the caller's target path; the reply comes back
     * through onActivityResult under EDIT_PICTURE.
     */
    private void callEditPictureActivity() {
        Intent intent = new Intent(getApplicationContext(), EditPictureActivity.class);
        intent.putExtra("sourceImage", DIR_TEMP + mPicTemp);
        intent.putExtra("distImage", filePath + fileName);
        startActivityForResult(intent, IDCardPreviewRecgActivity.EDIT_PICTURE);
    }

    /**
     * Converts the image to JPEG inside DIR_TEMP, falling back to a plain copy on MagickException.
     * If the copy also fails, the activity cancels with a message and finishes. The conversion
     * error is logged after either fallback path.
     */
    private void convertImage(String imageName) {
        try {
            ImageUtil.convert(DIR_TEMP, imageName, "jpeg", "jpeg");
        } catch (MagickException e) {
            // 转换失败时直接复制原图
            try {
                ImageUtil.copyFile(DIR_TEMP, imageName);
            } catch (IOException e1) {
                logger.error(e1.getMessage());
                e1.printStackTrace();
                Intent intent = new Intent();
                intent.putExtra("result", "图片保存出错！");
                setResult(RESULT_CANCELED, intent);
                finish();
            }
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Maps the engine's network code to a display name, for example 4 to "Visa" and 11 to "银联".
     * Unknown codes give a single space, so cardInfo then holds two spaces after the bank name.
     */
    String getCardType(int type) {
        String name = " ";
        switch (type) {
            case 4:
                name = "Visa";
                break;
            case 5:
                name = "MasterCard";
                break;
            case 6:
                name = "Maestro";
                break;
            case 7:
                name = "American Express";
                break;
            case 8:
                name = "Diners Club";
                break;
            case 9:
                name = "Discover";
                break;
            case 10:
                name = "JCB";
                break;
            case 11:
                name = "银联";
                break;
            default:
                break;
        }
        return name;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the recognised fields arrive as a serialized ResultData, and the confirmation
        // dialog opens only when it is present.
        if (resultCode == RESULT_OK && requestCode == IConstants.REQ_CODE_CAPTURE) {
            CCREngine.ResultData result = (CCREngine.ResultData) data.getSerializableExtra("EXTRA_KEY_RESULT");
            data.getParcelableExtra("EXTRA_KEY_GET_NUMBER_IMG");
            if (result != null) {
                showResultDialog(result);
            }
        }else if (resultCode == RESULT_CANCELED && requestCode == IConstants.REQ_CODE_CAPTURE) {
            // With null data the activity finishes without setting a result, so the caller sees
            // RESULT_CANCELED with no intent.
            if(data != null){
                // A missing code reads as 0, which matches no case, so errorInfo has no message.
                int error = data.getIntExtra("EXTRA_KEY_RESULT_ERROR_CODE", 0);
                Intent intent = new Intent();
                String errorMessage = null;
                switch(error){
                    //调用初始化authKey接口返回的错误码
                    case 104:
                        errorMessage = "达到设备上限";
                        break;
                    case 103:
                        errorMessage = "超过时间限制";
                        break;
                    case 102:
                        errorMessage = "appKey错误";
                        break;
                    case 101:
                        errorMessage = "包名错误";
                        break;
                    //获取运行时authKey时返回的错误码
                    case 205:
                        errorMessage = "包名/签名错误";
                        break;
                    case 201:
                        errorMessage = "签名错误";
                        break;
                    case 202:
                        errorMessage = "其他错误";
                        break;
                    case 203:
                        errorMessage = "服务器错误";
                        break;
                    case 204:
                        errorMessage = "网络错误";
                        break;
                }
                // 未知错误码不附带错误信息
                HashMap<String, String> errorInfo = new HashMap<String, String>();
                if (errorMessage != null) {
                    errorInfo.put("errorMessage", errorMessage);
                }
                // errorInfo is always attached, as an empty map when the code is unknown.
                intent.putExtra("errorInfo", errorInfo);
                setResult(RESULT_CANCELED, intent);
            }
            finish();

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // A translucent status bar lets the window draw beneath it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The key is derived from this app's package name and is passed to the scanner.
        APPKEY = KeyUtil.getKey(getApplication().getPackageName());
        Intent intent = this.getIntent();
        fileName = intent.getStringExtra("fileName");
        filePath = intent.getStringExtra("filePath");
        // Defaults to 0 when absent and is echoed back as text in resultMap.
        certiType = intent.getIntExtra("certificationType", 0);

        // The target directory is prepared before the scan is asked to write into it.
        ImageUtil.initDir(filePath);
        initView();
        // Paths are built by plain concatenation, so filePath must end with a separator. The
        // second path puts the current millis before the name: "/a/", "c.jpg" and 123 give
        // "/a/123c.jpg". A recreated screen waits for the scan already under way.
        if (savedInstanceState == null) {
            CardScanUtils.bankCardCameraScan(this, APPKEY, filePath + fileName,
                    filePath + System.currentTimeMillis()+fileName);
        }
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    @SensorsDataInstrumented
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    private void initView() {
        // Only ever dismissed in onTrimFinished, once trimming ends.
        mIndeterminateDialog = new Dialog(this);
        mIndeterminateDialog.setTitle("提示");
    }

    void showResultDialog(final CCREngine.ResultData result) {
        // Posted to the UI thread because it builds and shows dialogs.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append("\n");
                sb.append("\n");
                int start = -1;
                // 开卡行
                String cardName = "开卡行：";
                // Each span starts at the length before the append. After the two newlines start
                // is 2, and the 4-character label gets bold and colour over 2 to 6 only.
                start = sb.length();
                sb.append(cardName);
                sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start,
                        sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 显示开卡行名称
                if (result.getCardInsName() != null) {
                    start = sb.length();
                    sb.append(result.getCardInsName());
                    sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                sb.length();

                sb.append("\n");
                // 银行卡号
                String cardNumber = "银行卡号：";
                start = sb.length();
                sb.append(cardNumber);
                sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start,
                        sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 显示银行卡号
                if (result.getCardNumber() != null) {
                    start = sb.length();
                    // Spaces are stripped for display, and cardInfo strips them the same way.
                    sb.append(result.getCardNumber().replace(" ", ""));
                    sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Format is "<bank> <network>&<number without spaces>&<valid thru>&<holder>&<bank
                // card type>". A null bank name, number, date or holder is written as the text
                // "null".
                final String cardInfo = result.getCardInsName() + " "
                        + getCardType(result.getCardType())  + "&"
                        + String.valueOf(result.getCardNumber()).replace(" ", "")  + "&"
                        + result.getCardValidThru()+"&"
                        + result.getCardHolderName()+"&"
                        + result.getBankCardType();
                Spannable message = new SpannableString("提示：请您仔细核对银行卡信息");
                message.setSpan(new ForegroundColorSpan(Color.RED), 3, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // setCancelable(false) leaves only the two buttons to close the dialog; back and
                // outside touches are ignored.
                final AlertDialog dialog = new AlertDialog.Builder(CCRActivity.this, R.style.AlertDialog)
                        .setTitle("提示").setMessage(sb).setCancelable(false)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Finishing without setResult returns RESULT_CANCELED with no data
                                // to the caller.
                                finish();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent();
                                // "return" carries the joined string, while resultMap below
                                // carries the same fields separately.
                                intent.putExtra("return", cardInfo);
                                setResult(RESULT_OK, intent);

                                Map<String, String> resultMap = new HashMap<>();

                                // The same path given to the scanner as its first output file.
                                String uri = filePath+fileName;
                                    resultMap.put("uri",uri);


                                resultMap.put(RESULT_PARAM.BANKNAME, result.getCardInsName());
                                // Bank card type is stringified, while the card number keeps its
                                // spaces, unlike in cardInfo.
                                resultMap.put(RESULT_PARAM.BANKCARDTYPE, String.valueOf(result.getBankCardType()));
                                resultMap.put(RESULT_PARAM.VALIDDATE, result.getCardValidThru());
                                resultMap.put(RESULT_PARAM.HOLDERNAME, result.getCardHolderName());
                                resultMap.put(RESULT_PARAM.CARDNUMBER, result.getCardNumber());
                                resultMap.put(RESULT_PARAM.CERTITYPE, String.valueOf(certiType));

                                // The cast selects the Serializable overload of putExtra for the
                                // map.
                                intent.putExtra("resultMap", (Serializable) resultMap);
                                // The result is set again on the same intent object, which now
                                // carries both "return" and "resultMap".
                                setResult(RESULT_OK, intent);
                                finish();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        }).create();

                // No trim runs while the activity is finishing, so the dialog is never shown then.
                if (!CCRActivity.this.isFinishing()) {
                    DIR_TEMP = result.getTrimImagePath();
                    new TrimImageTask(DIR_TEMP, dialog).execute();
                }

            }
        });
    }

    /**
     * trimImage runs off the main thread; onPostExecute then runs on the UI thread, closes the
     * progress dialog and shows the result dialog.
     */
    class TrimImageTask extends AsyncTask<Void, Void, Boolean>{
        private String imagePath;
        private AlertDialog dialog = null;
        public TrimImageTask(String imagePath, AlertDialog dialog){
            this.imagePath = imagePath;
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return trimImage();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onTrimFinished(result);
        }

        protected Boolean trimImage(){
            // The outcome is false as written, and onTrimFinished shows the dialog whatever value
            // it receives.
            boolean finish = false;
            if(logger.isDebugEnabled()){
                logger.debug("trim success?:"+finish);
            }
            return finish;
        }

        /**
         * Called from onPostExecute, so it runs on the UI thread and can touch both dialogs.
         */
        protected void onTrimFinished(Boolean result){
            super.onPostExecute(result);
            mIndeterminateDialog.dismiss();
            if(dialog != null){
                dialog.show();
            }

        }

    }

    /**
     * Each lifecycle override wraps its super call in ActivityInfo start and end trace calls under
     * the class name.
     */
    protected void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        ActivityInfo.endPauseActivity(this.getClass().getName());
    }

    public void onRestart() {
        ActivityInfo.onReStartTrace(this.getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(this.getClass().getName());
    }

    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getName());
    }

    public void onStop() {
        // Only the stop after the super call is recorded, with no name.
        super.onStop();
        ActivityInfo.stopActivity();
    }

    @Override
    public void finish() {
        super.finish();
        // The finish is recorded after the activity has been asked to close.
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
