/*
 * Connects a JavaScript caller to card-capture screens and reports each outcome through one stored
 * callback. scanCertification saves the options and callback. It then opens the gallery picker or
 * the camera screen for the card type, or shows a bottom menu whose buttons lead to those screens
 * or to a cancel. Every screen is started with the card type as request code. onActivityResult
 * turns the returned "resultMap" or "errorInfo" extra into a resultType, and invoke converts it
 * for JavaScript. scanCertification must run before any menu click or result, since those read
 * options and callback.
 */
package com.reactlibrary.ocr;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welvilio.agent.android.engine.external.MethodInfo;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.reactlibrary.ocr.shell.BottomMenu;
import com.reactlibrary.ocr.shell.CCRActivity;
import com.reactlibrary.ocr.shell.HRCardActivity;
import com.reactlibrary.ocr.shell.IDCardPreviewRecgActivity;
import com.reactlibrary.ocr.shell.SelectPictureActivity;
import com.reactlibrary.ocr.util.KeyUtil;
import com.reactlibrary.ocr.util.PathUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class RNMpOcrLibraryModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private final ReactApplicationContext reactContext;
    /**
     * Options from the latest scanCertification call; callSelectPicture, callOCR and callCancel
     * read certificateType, fileName and onlyRecognize from it.
     */
    private ReadableMap options;
    /**
     * Replaced by each scanCertification call, so a second scan before the first screen returns
     * means the earlier callback is never called.
     */
    private Callback callback;
    /**
     * True only while a gallery pick for a type other than the ID card is open. It makes the next
     * RESULT_OK report resultType 0 without looking at the card type, and is cleared after that
     * result or at the next scan.
     */
    private boolean selectPicture;

    private String APPKEY;

    public RNMpOcrLibraryModule(ReactApplicationContext reactContext) {
        super(reactContext);
        selectPicture = false;
        APPKEY = "";
        this.reactContext = reactContext;
        // Without this registration onActivityResult is never called, so started screens could not
        // report back.
        this.reactContext.addActivityEventListener(this);
        APPKEY = KeyUtil.getKey(getReactApplicationContext().getPackageName());

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

        // Results with request codes above 10 are ignored, since this module starts its screens
        // with the card type (0 to 3 for the known types) as request code.
        if (requestCode > 10) return;
        if (resultCode == Activity.RESULT_OK) {
            int resultType = 0;
            final HashMap resultMap = (HashMap) intent.getSerializableExtra("resultMap");
            if (selectPicture) { //图库图片
                resultMap.put("resultType", String.valueOf(0));
                invoke(requestCode, resultCode, resultMap, null);
                selectPicture = false;
                return;
            }
            // A numeric String "certificationType" in the map overrides the request code. For
            // example, type 1 with side "back" gives resultType 2, type 2 gives 3, type 3 gives 4,
            // and any other type leaves 0.
            int innerType = requestCode;
            if (resultMap.containsKey("certificationType")) {
                innerType = Integer.parseInt((String) resultMap.get("certificationType"));
            }
            switch (innerType) {
                case CertificationType.IDCARD:
                    if (resultMap != null && resultMap.get("side") != null) {
                        String side = (String) resultMap.get("side");
                        switch (side) {
                            case "front":
                                resultType = 1;
                                break;
                            case "back":
                                resultType = 2;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case CertificationType.BANKCARD:
                    resultType = 3;
                    break;
                case CertificationType.HRCARD:
                    resultType = 4;
                    break;
            }
            resultMap.put("resultType", String.valueOf(resultType));
            invoke(requestCode, resultCode, resultMap, null);

        } else if (resultCode == 2 && intent != null && intent.hasExtra("resultMap")) {
            // Result code 2 with a map is passed on as resultType 0, the same as a gallery pick.
            final HashMap resultMap = (HashMap) intent.getSerializableExtra("resultMap");
            resultMap.put("resultType", String.valueOf(0));
            invoke(requestCode, resultCode, resultMap, null);
        } else {
            // A cancel, a code 2 without "resultMap" or -2 (a picture that cannot be loaded). One
            // with "errorInfo" (a map, or a message String) sends it as the error argument with
            // resultType -1. Any other sends resultType -2 as the result argument.
            Object errorInfo = intent == null ? null : intent.getSerializableExtra("errorInfo");
            if (errorInfo != null) {
                // A non-map errorInfo is wrapped, so a String "msg" becomes {errorMessage: "msg",
                // resultType: "-1"}. The identity check on the next line tells the wrapped case
                // from a map passed through.
                final HashMap errorMap = errorInfo instanceof HashMap ? (HashMap) errorInfo : new HashMap();
                if (errorMap != errorInfo) errorMap.put("errorMessage", String.valueOf(errorInfo));
                // Here resultType stays a String, because invoke writes every error entry with
                // putString; only the result map gets it as an int.
                errorMap.put("resultType", String.valueOf(-1));
                invoke(requestCode, resultCode, null, errorMap);
            } else {
                final HashMap resultMap = new HashMap();
                resultMap.put("resultType", String.valueOf(-2));
                invoke(requestCode, resultCode, resultMap, null);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.OCRTool.
        return "OCRTool";
    }

    /**
     * Each value is both the certificateType option sent from JavaScript and the request code of
     * the started screen, which returns as certificateType in the callback payload.
     */
    public static class CertificationType {
        public static final int SELECT_PICTURE = 0;
        public static final int IDCARD = 1;
        public static final int BANKCARD = 2;
        public static final int HRCARD = 3;
    }

    /**
     * Keys read from the JavaScript options map.
     */
    private static class OptionKeys {
        public static String fileNameKey = "fileName";
        public static String certificateTypeKey = "certificateType";
        public static String onlyRecognizeKey = "onlyRecognize";
    }

    @ReactMethod
    public void scanCertification(final ReadableMap options, final Callback callback) {
        this.options = options;
        this.callback = callback;
        // A gallery pick that did not end in RESULT_OK left the flag set.
        selectPicture = false;
        int cardType = this.options.getInt(OptionKeys.certificateTypeKey);
        // Type 0 goes straight to the gallery, and onlyRecognize true goes straight to the camera
        // screen. Otherwise the user chooses in the bottom menu.
        if (cardType == CertificationType.SELECT_PICTURE) {
            callSelectPicture();
        }else if(options.hasKey(OptionKeys.onlyRecognizeKey) && options.getBoolean(OptionKeys.onlyRecognizeKey) == true){
            callOCR();
        }else {
            new BottomMenu(getCurrentActivity(), ocrOrSelectPictureListener).show();
        }
    }

    /**
     * Starts the gallery screen with the card type as request code. For the ID card it passes the
     * type as a String extra, so the result goes through the side mapping. For any other type it
     * sets selectPicture, so the result reports resultType 0. With null options nothing starts and
     * the callback is not called.
     */
    private void callSelectPicture(){


        Activity currentActivity = getCurrentActivity();

        Intent intent = new Intent(currentActivity, SelectPictureActivity.class);
        if (options != null) {
            int type = options.getInt("certificateType");
            if (type != CertificationType.IDCARD) {
                selectPicture = true;
            } else {
                intent.putExtra("certificationType", "" + options.getInt("certificateType"));
            }

            int certificationType = options.getInt(OptionKeys.certificateTypeKey);
            intent.putExtra("fileName", options.getString(OptionKeys.fileNameKey) + ".jpg");
            // The picked image is saved as fileName plus ".jpg" in "selectPicture/" under the
            // camera path; fileName "a" gives "a.jpg".
            intent.putExtra("filePath", PathUtil.getPath(PathUtil.path.CAMERAPATH, getReactApplicationContext()) + "selectPicture/");

            currentActivity.startActivityForResult(intent, certificationType);
        }
    }

    /**
     * Makes one callback call. A result map goes as the second argument, with resultType parsed to
     * an int and other values as Strings. An error map goes as the first argument, with all values
     * as Strings. With neither, the first argument carries resultType -2. Each payload gets
     * certificateType set to the request code, and resultCode is not read. Shown callers pass only
     * one map, which matters because a React Native callback may be invoked only once.
     */
    private void invoke(int certificateType , int resultCode, HashMap resultMap, HashMap errorMap) {


        if(resultMap != null && resultMap.get("uri") != null){
            resultMap.put("uri", "file:////" + resultMap.get("uri"));
        }
        if(errorMap != null && errorMap.get("uri") != null){
            errorMap.put("uri", "file:////" + errorMap.get("uri"));
        }

        if (resultMap != null) {
            WritableMap writableMap = Arguments.createMap();
            Set<String> keySet = resultMap.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();

                if("resultType".equals(key)){
                    writableMap.putInt(key, Integer.parseInt((String) resultMap.get(key)));
                }else{
                    writableMap.putString(key, (String) resultMap.get(key));
                }
            }
            // Written after the loop, so it overwrites any same-named entry from the screen.
            writableMap.putInt("certificateType", certificateType);

            callback.invoke(null, writableMap);
        }

        if(errorMap != null){
            WritableMap writableMap = Arguments.createMap();
            Set<String> keySet = errorMap.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                writableMap.putString(key, (String) errorMap.get(key));
            }
            writableMap.putInt("certificateType", certificateType);

            callback.invoke(writableMap, null);
        }

        if(resultMap==null && errorMap==null){
            WritableMap writableMap = Arguments.createMap();
            writableMap.putInt("certificateType", certificateType);
            writableMap.putInt("resultType" , -2);
            callback.invoke(writableMap,null);
        }



    }

    /**
     * Menu buttons: ocr opens the camera screen, select_picture the gallery, and btn_cancel
     * reports a cancel. The MethodInfo and SensorsData calls surround the dispatch.
     */
    private View.OnClickListener ocrOrSelectPictureListener = new View.OnClickListener() {
        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            MethodInfo.onClickEventEnter(v, RNMpOcrLibraryModule.class);
            if (v.getId() == R.id.ocr) {
                callOCR();
            } else if (v.getId() == R.id.select_picture) {
                callSelectPicture();
            } else if (v.getId() == R.id.btn_cancel) {
                callCancel();
            }
            MethodInfo.onClickEventEnd();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    };

    /**
     * Picks the camera screen and its folder under the camera path ("idCard/", "bank/" or
     * "hrCard/") from the card type, and starts it with the type as request code. Only the ID card
     * screen receives onlyRecognize. Here certificationType is an int extra, unlike the String
     * extra in callSelectPicture.
     */
    private void callOCR(){
        Activity currentActivity = getCurrentActivity();
      int certificateType = options.getInt(OptionKeys.certificateTypeKey);
      String fileName = options.getString(OptionKeys.fileNameKey);
        Intent intent = null;
      boolean onlyRecognize =
                (options.hasKey(OptionKeys.onlyRecognizeKey) &&
                        options.getBoolean(OptionKeys.onlyRecognizeKey)) ? true : false;

  switch (certificateType) {
            case CertificationType.IDCARD:
                intent = new Intent(currentActivity, IDCardPreviewRecgActivity.class);      //预览拍摄后扫描身份证


                intent.putExtra("onlyRecognize", onlyRecognize);
                intent.putExtra("certificationType", CertificationType.IDCARD);
                intent.putExtra("fileName", fileName + ".jpg");
                intent.putExtra("filePath", PathUtil.getPath(PathUtil.path.CAMERAPATH, getReactApplicationContext()) + "idCard/");
                break;
            case CertificationType.BANKCARD:
                intent = new Intent(currentActivity, CCRActivity.class);
                intent.putExtra("certificationType", CertificationType.BANKCARD);
                intent.putExtra("fileName", fileName + ".jpg");
                intent.putExtra("filePath", PathUtil.getPath(PathUtil.path.CAMERAPATH, getReactApplicationContext()) + "bank/");
                break;
            case CertificationType.HRCARD:
                intent = new Intent(currentActivity, HRCardActivity.class);
                intent.putExtra("certificationType", CertificationType.HRCARD);
                intent.putExtra("fileName", fileName + ".jpg");
                intent.putExtra("filePath", PathUtil.getPath(PathUtil.path.CAMERAPATH, getReactApplicationContext()) + "hrCard/");
                break;
        }
        currentActivity.startActivityForResult(intent, certificateType);
    }

    /**
     * Reports a menu cancel as the error argument {resultType: "-2", certificateType: type}. The
     * -1000 result code only marks the call, since invoke does not read it.
     */
    private void callCancel(){

        HashMap resultMap = new HashMap();
        resultMap.put("resultType", String.valueOf(-2));

        int certificateType = options.getInt(OptionKeys.certificateTypeKey);

        invoke(certificateType, -1000, null, resultMap);
    }
}
