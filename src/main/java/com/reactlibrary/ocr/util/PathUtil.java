package com.reactlibrary.ocr.util;

import android.content.Context;
import android.os.Environment;

/**
 * Folders of the OCR screens on external storage; each path ends with "/".
 */
public class PathUtil {

    public enum path {
        /** Base of the OCR output; the module adds one subfolder per card type. */
        CAMERAPATH,
        /** Photos taken with the system camera from the picker. */
        HEADNAME
    }

    public static String getPath(path which, Context context) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        switch (which) {
            case HEADNAME:
                return root + "/head/";
            default:
                return root + "/" + context.getPackageName() + "/ocr/";
        }
    }
}
