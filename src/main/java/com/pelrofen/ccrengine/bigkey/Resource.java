package com.pelrofen.ccrengine.bigkey;

/**
 * Texts of the bank-card scan screen.
 */
public class Resource {

    public static String getCameraErrorString() {
        return "无法打开相机，请检查是否已授予相机权限";
    }
}
