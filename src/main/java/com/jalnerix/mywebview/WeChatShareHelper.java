/*
 * Shares web page links through the WeChat open SDK. getInstance keeps one shared static instance
 * and, on every call, unregisters any previous API object and registers a new one with the given
 * context and app id, so it must run before shareWebpage. shareWebpage wraps the URL in a webpage
 * object and hands it to sendMessage, which fills the optional title, description and PNG
 * thumbnail and sends the request to the scene given by type. checkWeChatInstalled reuses the
 * stored API and shows a toast when the app is missing.
 */
package com.jalnerix.mywebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WeChatShareHelper {
    /**
     * 微信API
     */
    public IWXAPI api;
    /**
     * 上下文
     */
    private Context context;

    public static WeChatShareHelper instance;

    /**
     * Runs even when the instance already exists, so the latest caller's context and app id
     * replace those of every earlier holder of the shared instance.
     */
    public static WeChatShareHelper getInstance(Context context, String applicationId) {
        if (instance == null) {
            instance = new WeChatShareHelper();
        }

        // Skipped on the first call because api is still null; on later calls the old registration
        // is dropped before the new one is made.
        if (instance.api != null) {
            instance.api.unregisterApp();
        }
        instance.context = context;
        instance.registerApp(applicationId);

        return instance;
    }

    /**
     * 发送消息到微信
     *
     * @param obj   消息的媒体对象
     * @param title 标题，为null时不设置
     * @param image 缩略图，为null时不设置
     * @param desc  描述，为null时不设置
     * @param type  发送场景
     * @return 请求是否发送成功
     */
    private boolean sendMessage(WXMediaMessage.IMediaObject obj, String title, Bitmap image, String desc, int type) {

        // Any argument passed as null leaves that field at the WXMediaMessage default.
        WXMediaMessage msg = new WXMediaMessage(obj);
        if (title != null)
            msg.title = title;
        if (desc != null)
            msg.description = desc;
        if (image != null)
            msg.thumbData = bitmapToBytes(image, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // 用于唯一标识一个请求
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // 发送场景
        req.scene = type;
        // Requires api to be set by getInstance or checkWeChatInstalled; otherwise this
        // dereference throws NullPointerException.
        return api.sendReq(req);
    }

    /**
     * bitmap转字节数组
     *
     * @param image       图片
     * @param needRecycle 转换后是否回收图片
     * @return PNG格式的字节数组
     */
    private byte[] bitmapToBytes(Bitmap image, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Encoding happens before recycle, because a recycled bitmap can no longer be compressed;
        // PNG is lossless, so the quality value of 100 has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            image.recycle();
        }
        byte[] bytes = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 分享链接
     *
     * @param url   网页地址
     * @param title 标题
     * @param image 缩略图
     * @param desc  描述
     * @param type  发送场景
     * @return 请求是否发送成功
     */
    public boolean shareWebpage(String url, String title, Bitmap image,
                                String desc, int type) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        return sendMessage(webpageObject, title, image, desc, type);
    }

    private void registerApp(String applicationId) {
        // Both the context and the app id come from getInstance, which sets the context just
        // before this call.
        api = WXAPIFactory.createWXAPI(context, applicationId, true);
        api.registerApp(applicationId);
    }

    /**
     * 验证是否有微信
     *
     * @param applicationId 应用id
     * @return 是否安装了微信
     */
    public boolean checkWeChatInstalled(String applicationId) {
        if (api == null) {
            // Fallback when no API exists yet; unlike registerApp, it never calls registerApp on
            // the SDK.
            api = WXAPIFactory.createWXAPI(context, applicationId);
        }

        if (api.isWXAppInstalled() == false) {
            // Relies on the context stored by getInstance.
            Toast.makeText(context, "没有检测到微信", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

}
