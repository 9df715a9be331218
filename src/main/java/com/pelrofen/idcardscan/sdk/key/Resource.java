/*
 * Fixed scan-screen texts: a placement tip chosen by card kind, and the camera-failure message.
 */
package com.pelrofen.idcardscan.sdk.key;

/**
 * Texts of the ID-card scan screen.
 */
public class Resource {

    public static String getTipsString(boolean forBankCard) {
        return forBankCard ? "请将银行卡放入预览框识别" : "请将身份证放在框内识别";
    }

    public static String getCameraErrorString() {
        return "无法打开相机，请检查是否已授予相机权限";
    }
}
