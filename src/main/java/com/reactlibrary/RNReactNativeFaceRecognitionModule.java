/*
 * Bridges JavaScript to a face liveness check. startDistinguish stores the callback and the ID
 * card name and number, builds a signature, and fetches a biz token over HTTP. A non-empty token
 * starts SDK pre-detection. Its result in onPreFinish starts detection, and that result in
 * onDetectFinish is sent for server verification. The JavaScript callback in successBack receives
 * a string from whichever step ends the flow: the verify response, an HTTP error body, the token
 * response, or a JSON error built from an SDK code. The callback, sign and dialog live in fields
 * shared between these steps, so a second call overwrites the first one's state.
 */
package com.reactlibrary;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both SDK listener interfaces, so pre-detection and detection report back to this
 * module itself.
 */
public class RNReactNativeFaceRecognitionModule extends ReactContextBaseJavaModule implements DetectCallback, PreCallback {

  private final ReactApplicationContext reactContext;
  // Setting megvii.apiHost (read when the module is made) points the API at another server.
  private final String API_HOST = System.getProperty("megvii.apiHost", "https://api.megvii.com");
  private final String GET_BIZTOKEN_URL = API_HOST + "/faceid/v3/sdk/get_biz_token";
  private final String VERIFY_URL = API_HOST + "/faceid/v3/sdk/verify";
  private static final int CAMERA_PERMISSION_REQUEST_CODE=100;
  private static final int EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE = 101;


  /**
   * Rebuilt on each startDistinguish and then reused by both the biz token request and the verify
   * request.
   */
  private String sign = "";
  private static final String API_KEY = "YOUR_API_KEY";
  private static final String SECRET = "YOUR_API_SECRET";
  private static final String SIGN_VERSION = "hmac_sha1";
  private static final String LANGUAGE = "zh";
  /**
   * Static, so it is shared by every instance; each startDistinguish replaces it.
   */
  private static ProgressDialog mProgressDialog;
  /**
   * Holds the callback of the latest startDistinguish call; every later step reports through it.
   */
  private Callback successBack;
  private WritableMap writableMap = Arguments.createMap();
  private String idcardName;
  private String idcardNum;
  private byte[] imageRef;
  private int buttonType;

  private MegLiveManager megLiveManager;

  public RNReactNativeFaceRecognitionModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    megLiveManager = MegLiveManager.getInstance();
    // Gives the SDK singleton the app's package name once, before any detection runs.
    megLiveManager.setManifestPack(reactContext, reactContext.getPackageName());
  }

  @Override
  public String getName() {
    // JavaScript finds this module under this name in NativeModules.
    return "RNReactNativeFaceRecognition";
  }


  @ReactMethod
  public void startDistinguish(final ReadableMap options, final Callback successBack) {
    this.successBack = successBack;
    mProgressDialog = new ProgressDialog(getCurrentActivity(), R.style.base_dialog);
    idcardName = options.getString("idcardName");
    idcardNum = options.getString("idcardNum");
    // The signature runs from now to six minutes later, both in whole seconds. At 10,000 ms the
    // start is 10 and the expiry is (10,000 + 360,000) / 1000 = 370. The clock is read twice, so
    // the two values can differ slightly from an exact 360.
    sign = GenerateSign.appSign(
            API_KEY,
            SECRET,
            System.currentTimeMillis() / 1000L,
            (System.currentTimeMillis() + 6 * 60 * 1000L) / 1000L);
    requestCameraPerm();
  }



  /**
   * 开始检测
   */
  private void beginDetect(int type) {
    // If either value is null or empty, no request is made, no dialog is shown and successBack is
    // never invoked.
    if (idcardName != null && !idcardName.equals("") && idcardNum != null && !idcardNum.equals("")) {
      // Passes a compare type of 1, an empty uuid and no reference image, so the name and number
      // are what the check is made against.
      getBizToken("meglive", 1, idcardName, idcardNum, "", null);
    }
  }

  /**
   * 获取bizToken
   *
   * @param livenessType 活体类型
   * @param compareType
   * @param idcardName  身份证人名
   * @param idcardNum   身份证号
   * @param uuid        用户id
   * @param imageRef    用于验证的照片
   */
  private void getBizToken(String livenessType, int compareType, String idcardName, String idcardNum, String uuid, byte[] imageRef) {
    // Stays visible until one of the HTTP callbacks dismisses it.
    mProgressDialog.show();
    HttpRequestManager.getInstance().getBizToken(getCurrentActivity(), GET_BIZTOKEN_URL, sign, SIGN_VERSION, livenessType, compareType, idcardName, idcardNum, uuid, imageRef, new HttpRequestCallBack() {
      @Override
      public void onFailure(int statusCode, byte[] responseBody) {
        progressDialogDismiss();
        if (successBack != null) {
          successBack.invoke(new String(responseBody));
        }
        Log.w("onFailure", "statusCode=" + statusCode + ",responseBody" + new String(responseBody));
      }

      @Override
      public void onSuccess(String response) {
        try {
          JSONObject jsonObject = new JSONObject(response);
          String bizToken = jsonObject.optString("biz_token");
          // Pre-detection starts only with a non-empty biz_token; without one the body goes to JavaScript.
          if (bizToken != null && (!(bizToken.equals("")))) {
            // Passing this routes the outcome to onPreFinish.
            megLiveManager.preDetect(getCurrentActivity(),bizToken, LANGUAGE, API_HOST, RNReactNativeFaceRecognitionModule.this);
          } else if (successBack != null) {
            successBack.invoke(response);
          }
          progressDialogDismiss();
        } catch (JSONException e) {
          e.printStackTrace();
          if (successBack != null) {
            successBack.invoke(response);
          }
          progressDialogDismiss();
        }
      }
    });
  }

  private void progressDialogDismiss() {
    // Dismissal is posted to the UI thread with runOnUiThread, and the null check covers a dialog
    // that was never created.
    getCurrentActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mProgressDialog != null) {
          mProgressDialog.dismiss();
        }
      }
    });
  }

  private void requestCameraPerm(){
    beginDetect(1);
  }
  /**
   * 存储权限逻辑
   */
  private void requestWriteExternalPerm(){
    //校验是否已具有存储权限
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getCurrentActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // On API 23 and later without the permission, a request is raised and detection is not
      // started here; otherwise beginDetect runs at once.
      getCurrentActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE);
    } else {
      //具有权限
      beginDetect(1);
    }
  }

  private static void showDialogDismiss() {
    if (mProgressDialog != null) {
      mProgressDialog.show();
    }
  }
  /**
   * 检测完成
   */
  @Override
  public void onDetectFinish(String token, int errorCode, String errorMessage, String data) {
    // Only code 1000 goes on to server verification, sending data as bytes with the token. Any other
    // code ends the flow with a JSON error.
    if (errorCode == 1000) {
      verify(token, data.getBytes());
    } else {
      if (successBack != null) {
        // The code is quoted as a string. For example, message "x" with code 2000 gives
        // {"result_message":"x","result_code":"2000"}.
        successBack.invoke("{\"result_message\":" + '"' + errorMessage + '"' + ",\"result_code\":" + '"' + errorCode + '"' + "}");
      }
    }

  }

  /**
   *  预检测
   */
  @Override
  public void onPreFinish(String token, int errorCode, String errorMessage) {
    // Code 1000 moves on to full detection, which reports to onDetectFinish; any other code ends
    // the flow with the same JSON shape used in onDetectFinish.
    if (errorCode == 1000) {
      megLiveManager.setVerticalDetectionType(0);
      megLiveManager.startDetect(this);
    } else {
      if (successBack != null) {
        successBack.invoke("{\"result_message\":" + '"' + errorMessage + '"' + ",\"result_code\":" + '"' + errorCode + '"' + "}");
      }
    }
  }

  /**
   * Pre-detection start needs no handling; only its result in onPreFinish drives the flow.
   */
  @Override
  public void onPreStart() {

  }

  /**
   * The last step of the flow. Success and failure both hand the raw server text to JavaScript,
   * and nothing here touches the dialog.
   */
  private void verify(final String bizToken, byte[] data) {
    HttpRequestManager.getInstance().verify(getCurrentActivity(), VERIFY_URL, sign, SIGN_VERSION, bizToken, data, new HttpRequestCallBack() {
      @Override
      public void onSuccess(String response) {
        if (successBack != null) {
          successBack.invoke(response);
        }
      }
      @Override
      public void onFailure(int statuscode, byte[] responseBody) {
        if (successBack != null) {
          successBack.invoke(new String(responseBody));
        }
      }
    });

  }



}
