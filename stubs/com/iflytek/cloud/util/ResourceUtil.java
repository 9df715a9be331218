// Stand-in for the iFlytek MSC SDK's ResourceUtil (Msc.jar, not served): names a resource file for
// the engine's resource-path parameters.
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {
    public enum RESOURCE_TYPE { assets }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return type + "/" + path;
    }
}
