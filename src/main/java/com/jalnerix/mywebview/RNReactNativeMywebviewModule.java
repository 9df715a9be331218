/*
 * Exposes a React Native module that opens WebViewActivity with parameters passed from JavaScript.
 * startAction reads nine optional string keys from the map and copies each one into an intent
 * extra of the same name. It then starts the activity from the current activity, or from the
 * application context when no activity is in front. The JS callback and the React context are kept
 * in static fields, so they are shared process-wide, and each newer call or construction replaces
 * the earlier value.
 */
package com.jalnerix.mywebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class RNReactNativeMywebviewModule extends ReactContextBaseJavaModule {
  private static final String ERROR_CODE = "com.jalnerix.mywebview.RNReactNativeMywebviewModule";

  /**
   * Set by the constructor; each new module instance overwrites it for every reader.
   */
  public static ReactApplicationContext reactContext;
  /**
   * Not invoked here; it keeps the callback from the most recent startAction call.
   */
  public static Callback callback;

  public RNReactNativeMywebviewModule(ReactApplicationContext reactContext) {
      super(reactContext);
      RNReactNativeMywebviewModule.reactContext = reactContext;
  }

  @Override
  public String getName() {
      // JavaScript finds this module under this name.
      return "RNReactNativeMywebview";
  }

  @ReactMethod
  public void startAction(final ReadableMap map, final Callback successBack) {
    callback = successBack;

    // Absent keys become empty strings, so every extra below is always put.
    String url = map.hasKey("url") ? map.getString("url") : "";
    String userAgent = map.hasKey("userAgent") ? map.getString("userAgent") : "";
    String pageTitle = map.hasKey("pageTitle") ? map.getString("pageTitle") : "";
    String appid = map.hasKey("appid") ? map.getString("appid") : "";
    String imgUrl = map.hasKey("imgUrl") ? map.getString("imgUrl") : "";
    String saveShareURL = map.hasKey("saveShareURL") ? map.getString("saveShareURL") : "";
    String active_no = map.hasKey("active_no") ? map.getString("active_no") : "";
    String agentcode = map.hasKey("agentcode") ? map.getString("agentcode") : "";
    String shareUrl = map.hasKey("shareUrl") ? map.getString("shareUrl") : "";

    // The whole map, including any keys not copied into extras, goes to StartActionParams before
    // the activity starts.
    StartActionParams.save(map);
    // 调用H5; with no activity in front, it starts from the React context as a new task.
    Context from = getCurrentActivity() != null ? getCurrentActivity() : getReactApplicationContext();
    Intent intent = new Intent(from, WebViewActivity.class);
    if (!(from instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    intent.putExtra("url", url);
    intent.putExtra("userAgent", userAgent);
    intent.putExtra("pageTitle", pageTitle);
    intent.putExtra("appid", appid);
    intent.putExtra("imgUrl", imgUrl);
    intent.putExtra("saveShareURL", saveShareURL);
    intent.putExtra("active_no", active_no);
    intent.putExtra("agentcode", agentcode);
    intent.putExtra("shareUrl", shareUrl);
    from.startActivity(intent);
  }
}
