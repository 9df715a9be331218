/*
 * Starts the card-scanning library's camera screens for a bank card or an ID card; the caller's
 * onActivityResult receives the outcome under IConstants.REQ_CODE_CAPTURE. Each public method just
 * forwards to a private one that fills the launch intent with display, key and image-path extras.
 * The ID-card path also registers a static listener before launching, and that listener sets the
 * result intent and closes the scan screen.
 */
package com.reactlibrary.ocr.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.RelativeLayout;

import com.pelrofen.ccrengine.ISCardScanActivity;
import com.pelrofen.idcardscan.sdk.ResultData;

public class CardScanUtils {

    public static void bankCardCameraScan(Activity context, String appKey, String currentNumberFilePath, String bitmapRectPath) {
        bankCardScan(context, appKey, currentNumberFilePath,bitmapRectPath);
    }

    /**
     * currentNumberFilePath goes out as the original-image path and bitmapRectPath as the
     * trimmed-image path, with the number image also requested.
     */
    private static void bankCardScan(Activity context, String appKey, String currentNumberFilePath, String bitmapRectPath) {
        Intent intent=new Intent(context, ISCardScanActivity.class);
        intent.putExtra("EXTRA_KEY_BOOL_FLAG_SECURE", true);
        intent.putExtra("EXTRA_KEY_SHOW_CLOSE", true);
        //设置提示文字大小
        intent.putExtra("EXTRA_KEY_TIPS_FONT_SIZE", 23);
        intent.putExtra("EXTRA_KEY_TIPS_FONT_COLOR", Color.WHITE);
        //横向竖向切换功能。
        intent.putExtra("EXTRA_KEY_ORIENTATION", "ORIENTATION_HORIZONTAL");

        //当预览框匹配时颜色
        intent.putExtra("EXTRA_KEY_COLOR_MATCH", 0xFF2A7DF3);
        //当预览框不匹配时颜色
        intent.putExtra("EXTRA_KEY_COLOR_NORMAL" ,0xFF01D2FF);
        //提示文字
        intent.putExtra("EXTRA_KEY_TIPS","请将银行卡放入预览框识别");

        //这里采用的是直接传递秘钥方式。
        intent.putExtra("EXTRA_KEY_APP_KEY", appKey);

        intent.putExtra("EXTRA_KEY_GET_NUMBER_IMG", true);

        intent.putExtra("EXTRA_KEY_GET_TRIMED_IMG", bitmapRectPath);
        intent.putExtra("EXTRA_KEY_GET_ORIGINAL_IMG", currentNumberFilePath);
        context.startActivityForResult(intent, IConstants.REQ_CODE_CAPTURE);
    }

    public static void idCardCameraScan(Activity context,String appKey,String directory,int copyId) {
        idCardScan(context, appKey, directory,copyId);
    }

    private static void idCardScan(Activity activityCt, String appKey, final String directory, final int copyId) {
        // Registered before the scan screen is started so that the callbacks are in place when
        // that screen reports back.
        com.pelrofen.idcardscan.sdk.ISCardScanActivity.setListener(new com.pelrofen.idcardscan.sdk.ISCardScanActivity.OnCardResultListener() {
            @Override
            public void resultSuccessCallback(ResultData resultData, Activity context) {
                Intent intent =new Intent();
                intent.putExtra("EXTRA_KEY_RESULT", resultData);
                context.setResult(IConstants.RESULT_OK,intent);
                context.finish();
            }

            @Override
            public void resultErrorCallBack(int code, Activity context) {
                Intent intent =new Intent();
                intent.putExtra("EXTRA_KEY_RESULT_ERROR_CODE", code);
                context.setResult(Activity.RESULT_CANCELED, intent);
                context.finish();
            }

            @Override
            public void updatePreviewUICallBack(Activity context, RelativeLayout maskLayer, Camera camera) {
            }

            @Override
            public void closePreviewCallBack(Activity context) {
                context.finish();
            }
        },false,false,false,false);

        Intent intent = new Intent(activityCt, com.pelrofen.idcardscan.sdk.ISCardScanActivity.class);
        // copyId is passed through unchanged as the cross-check extra.
        intent.putExtra("EXTRA_KEY_CROSS_CHECK", copyId);
        intent.putExtra("EXTRA_KEY_BOOL_ALL_SCREEN", false);
        intent.putExtra("EXTRA_KEY_ORIENTATION", "ORIENTATION_HORIZONTAL");
        intent.putExtra("EXTRA_KEY_TIPS_FONT_SIZE", 18);
        intent.putExtra("EXTRA_KEY_TIPS_FONT_COLOR", Color.WHITE);
        intent.putExtra("EXTRA_KEY_SHOW_CLOSE",true);
        // Folder the scan screen is given for its images.
        intent.putExtra("EXTRA_KEY_IMAGE_FOLDER", directory);
        intent.putExtra("EXTRA_KEY_COLOR_MATCH", 0xFF2A7DF3);
        intent.putExtra("EXTRA_KEY_COLOR_NORMAL" ,0xFF01D2FF);
        intent.putExtra("EXTRA_KEY_APP_KEY", appKey);
        intent.putExtra("EXTRA_KEY_TIPS","请将身份证放在框内识别");
        intent.putExtra("EXTRA_KEY_COMPLETECARD_IMAGE",0x0001);
        activityCt.startActivityForResult(intent, IConstants.REQ_CODE_CAPTURE);
    }

}
