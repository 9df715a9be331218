/*
 * Shared request codes, result codes and external-storage paths for the scan screens; the paths
 * are fixed when the interface is initialized. RESULT_OK equals the platform's RESULT_OK.
 */
package com.reactlibrary.ocr.util;

import android.os.Environment;

public interface IConstants {
    String DIR_IMG_RESULT = Environment.getExternalStorageDirectory() + "/idcardscan/";
    int REQ_CODE_CAPTURE = 100;
    /**
     * 身份证扫描.
     */
    int REQ_CODE_CAPTURE_IDCARD = 1001;
    int RESULT_OK = -1;
    int RESULT_CANCELED = 2;

    /**
     * 裁剪后的银行卡图片路径。
     */
    String BANKCARD_TRIM_DIR = Environment.getExternalStorageDirectory()+ "/trimedcard.jpg";
    /**
     * 原始银行卡图片路径。
     */
    String BANKCARD_ORG_DIR = Environment.getExternalStorageDirectory()+ "/origianlcard.jpg";

}
