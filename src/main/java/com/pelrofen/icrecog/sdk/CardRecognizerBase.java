/*
 * Authorizes the SDK and starts the native card and scanner engines once per process.
 * initRecognizer hands a long key straight to the engines. A key shorter than 26 characters is
 * first checked against a cached server response in preferences. When that check fails, the server
 * is asked synchronously; when it passes, a background AuthRunnable refreshes the cache. A
 * successful check leaves the server's secret in the secret field, and that secret becomes the
 * engine key. The static initResult and initialized fields remember the outcome across instances
 * until releaseRecognizer clears the flag.
 */
package com.pelrofen.icrecog.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.welvilio.agent.android.engine.external.HttpInstrumentation;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.pelrofen.icrecognizer.ICCardRecognizer;
import com.pelrofen.scanner.ScannerEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

import org.json.JSONObject;

@Instrumented
public abstract class CardRecognizerBase {

    /**
     * Result of the last full initialization attempt; while initialized is true, every later
     * initRecognizer call returns this value without doing any work.
     */
    private static int initResult;
    private static boolean initialized;
    /**
     * Working directory stored by initRecognizer; ICCardUtil.recognizeCard writes its image copy
     * here, so initialization must have run before recognition.
     */
    static File tmpDir;

    /**
     * Result codes produced by this class's initialization and local authorization checks;
     * AUTH_SUCCESS (0) is the only success value.
     */
    public static final int AUTH_SUCCESS = 0;
    public static final int ERROR_APP_KEY = -1;
    public static final int ERROR_APP_INFO = -2;
    public static final int ERROR_EXPIRED = -3;
    public static final int CARD_NOT_RECOGNIZABLE = -4;
    public static final int ERROR_UNKOWN = -7;

    /**
     * ICCardUtil.recognizeCard reports ERROR_NOT_ID_CARD when the recognized card type is in
     * neither the front set nor the back set.
     */
    public static final int ERROR_NOT_ID_CARD = 100;
    public static final int CCR_AUTH_SUCCESS = 0;
    public static final int CCR_INTERNET_ERROR = 1;
    public static final int CCR_SERVER_ERROR = 2;
    public static final int CCR_ERROR_INNER_FAILED = 3;
    public static final int CCR_ERROR_SIGNATURE = 5;
    public static final int CCR_ERROR_PACKAGE = 101;
    public static final int CCR_ERROR_APP_KEY = 102;
    public static final int CCR_ERROR_EXPIRED = 103;
    public static final int CCR_ERROR_DEVICE_NUM_LIMITED = 104;
    /**
     * Secret from the most recently parsed auth response; it stays empty until parseAuthResponse
     * runs, and the short-key path uses it as the engine key.
     */
    private String secret = "";

    /**
     * Opens the recognition model as a raw resource and passes its descriptor, offset and length
     * to the card recognizer. The scanner engine is started only if that succeeds. The scanner's
     * code then replaces ret: -3 becomes CARD_NOT_RECOGNIZABLE and -2 becomes -5, and any other
     * value passes through unchanged. Example: model init 0 and scanner -3 give -4.
     */
    private int initFromRawResource(Application application, int resourceId, String appKey) {
        AssetFileDescriptor afd = application.getResources().openRawResourceFd(resourceId);
        int ret = ICCardRecognizer.initByFD(application, afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), appKey);
        ScannerEngine.loadLibrary(null);
        int scannerRespone = 0;
        if (ret == 0) {
            scannerRespone = ScannerEngine.initEngine(application, appKey);
            ret = scannerRespone;
            if (scannerRespone != 0) {
                Log.d("tag", "scannerRespone=" + scannerRespone);
            }
            if (scannerRespone == -3) {
                ret = CARD_NOT_RECOGNIZABLE;
            } else if (scannerRespone == -2) {
                ret = -5;
            } else if (scannerRespone == -2) {
                ret = -6;
            }
        }
        return ret;
    }

    /**
     * 必须在线程里面调用
     */
    final int checkAuthorization(Context context, String appId, String appKey, String signature,
                                 SharedPreferences sharedPreferences) {
        // Sends a POST whose body holds newline-separated app_id, device_id and app_key entries;
        // the key and package are also in the query string. Connect and read timeouts are 30
        // seconds each. On HTTP 200 the response is parsed; any other status, an unknown host or
        // any exception yields ERROR_UNKOWN.
        HttpURLConnection urlConn = null;
        try {
            String postString = "app_id:" + appId + "\ndevice_id:" + getDeviceId(context,
                    sharedPreferences) + "\napp_key:" + appKey;
            String getUrl = "https://auth.example/bcr/BCRSDK_Update_Usage_2?app_key=" + appKey + "&app_id=" + appId;
            URL url = new URL(getUrl);
            urlConn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
            urlConn.setRequestMethod("POST");
            urlConn.setConnectTimeout(30000);
            urlConn.setReadTimeout(30000);
            OutputStream out = urlConn.getOutputStream();
            out.write(postString.getBytes());
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String resp = readStream(urlConn.getInputStream());
                // The response is committed synchronously before it is parsed, so even a response
                // that fails the check replaces the cached one that initRecognizer reads next
                // time.
                sharedPreferences.edit().putString("AUTHINFO", resp).commit();
                return parseAuthResponse(resp, signature);
            } else {
                return ERROR_UNKOWN;
            }
        } catch (UnknownHostException e) {
            return ERROR_UNKOWN;
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_UNKOWN;
        } finally {
            // Releases the connection on every exit, including the returns inside the try.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }

    /**
     * Reads error, secret and deadLine (seconds since the epoch) from the JSON. The secret is
     * stored on the instance before any check, even when the result is a failure. A nonzero error
     * is returned as is. A non-empty secret must match the signature, or the result is
     * ERROR_APP_INFO; an empty secret skips that check. A missing deadLine reads as 0 and so
     * counts as expired. Malformed JSON gives ERROR_UNKOWN.
     */
    private int parseAuthResponse(String resp, String signature) {
        try {
            JSONObject json = new JSONObject(resp);
            int errorCode = json.optInt("error");
            String secret = json.optString("secret");
            long exprireTime = json.optLong("deadLine");
            this.secret = secret;

            long currentTime = System.currentTimeMillis() / 1000;

            if (errorCode != 0) {
                return errorCode;
            } else if (!TextUtils.isEmpty(secret)) {
                // Normalizes the secret before the comparison, e.g. "ab:cd" becomes "ABCD", which
                // lines up with the upper-case hex from md5Hex.
                if (!TextUtils.equals(signature, secret.replace(":", "").toUpperCase())) {
                    return ERROR_APP_INFO;
                }
            }
            // Example: with deadLine 1000 and a current time of 1001 seconds, the result is
            // ERROR_EXPIRED; a current time equal to the deadline still passes.
            if (currentTime > exprireTime) {
                return ERROR_EXPIRED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_UNKOWN;
        }
        return AUTH_SUCCESS;
    }

    /**
     * Returns the cached DEVICEID if there is one. Otherwise it tries the telephony id, then the
     * ro.serialno property, then ANDROID_ID, and finally the current time in milliseconds.
     * Whichever value wins is cached, so later calls send the same id to the server.
     */
    private String getDeviceId(Context context, SharedPreferences preferences) {
        String deviceId = preferences.getString("DEVICEID", null);
        if (deviceId != null) {
            return deviceId;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context
                .TELEPHONY_SERVICE);
        try {
            // Any exception here, such as a missing phone-state permission or a null service, is
            // swallowed so the fallbacks below still run.
            deviceId = telephony.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean needSerialNumber = TextUtils.isEmpty(deviceId);

        if (!needSerialNumber) {
            if (deviceId == null) {
                needSerialNumber = true;
            } else {
                char[] arr = deviceId.toCharArray();
                int zeroCount = 0;
                for (char c : arr) {
                    if (c == '0') {
                        zeroCount++;
                    }
                }
                // An id with more than ten '0' characters is treated as unusable. For example,
                // "000000000000000" has fifteen zeros and is replaced by the serial number.
                if (zeroCount > 10) {
                    needSerialNumber = true;
                }
            }
        }
        if (needSerialNumber) {
            try {
                // SystemProperties is not public API, so it is reached by reflection; if that
                // fails, deviceId keeps its earlier value and the checks below decide.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                deviceId = (String) (get.invoke(c, "ro.serialno"));
            } catch (Exception e) {
                // serial number not available, fall back below
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure
                    .ANDROID_ID);
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = System.currentTimeMillis() + "";
        }

        preferences.edit().putString("DEVICEID", deviceId).commit();

        return deviceId;
    }

    /**
     * Returns the upper-case hex MD5 of the package's first signing certificate. This is the value
     * compared with the server secret. Returns null when the package has no signatures, when
     * lookup fails, or when MD5 is unavailable.
     */
    private String getAppSignature(Context context, String appId) {
        final int SIGNATURE_FLAGS = PackageManager.GET_SIGNATURES;
        String signature = null;
        try {
            PackageManager pm = context.getPackageManager();
            final PackageInfo appInfo = pm.getPackageInfo(appId, SIGNATURE_FLAGS);
            Signature[] sigs = appInfo.signatures;
            if (sigs.length == 0) {
                return null;
            }
            signature = md5Hex(sigs[0].toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * Reads the whole body line by line with the platform default charset, appending "\n" after
     * each line, so non-empty output always ends with a newline.
     */
    private static String readStream(InputStream inStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        while ((line = reader.readLine()) != null) {
            buffer.append(line + "\n");
        }
        return buffer.toString();
    }

    /**
     * Turns each digest byte into two hex digits, high nibble first. The byte widens to a
     * sign-extended int, but masking with 0xf keeps only the nibble, so the byte 0xAB gives "AB".
     * Returns null if MD5 cannot be obtained.
     */
    private String md5Hex(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            byte[] hash = md5.digest();

            char[] table = new char[]{'0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            StringBuilder sb = new StringBuilder();

            for (int index : hash) {
                sb.append(table[(index >> 4) & 0xf]);
                sb.append(table[(index) & 0xf]);
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null tmpDir or token throws. The tmpDir check comes first, so a null token fails only
     * after tmpDir has been stored and created.
     */
    public int initRecognizer(Application application, int resourceId, String token, File tmpDir) {
        if (!initialized) {
            if (tmpDir == null) {
                throw new RuntimeException("tmpDir cannot be null, please specify one");
            }
            this.tmpDir = tmpDir;
            if (!this.tmpDir.exists()) {
                this.tmpDir.mkdirs();
            }
            String key = token;
            if (key == null) {
                throw new RuntimeException("appKey cannot be null, please specify one");
            }
            // A key shorter than 26 characters goes through server authorization and is replaced
            // by the server secret; a longer key reaches the engines directly. Example: a
            // 20-character key takes the authorization path.
            boolean useOldApi = key.length() < 26;
            int ret;
            if (useOldApi) {
                SharedPreferences preferences = application.getSharedPreferences("ISBaseSDK", Context.MODE_PRIVATE);
                String appId = application.getPackageName();
                String signature = getAppSignature(application, appId);
                final String appKey = key;
                String authString = preferences.getString("AUTHINFO", null);
                if (!TextUtils.isEmpty(authString)) {
                    ret = parseAuthResponse(authString, signature);
                } else {
                    // With no cached response, ERROR_EXPIRED is set only to force the online check
                    // below.
                    ret = ERROR_EXPIRED;
                }
                // A failed local check blocks here on the network. A successful one proceeds at
                // once, and the background refresh's result does not change this call's return
                // value.
                if (ret != AUTH_SUCCESS) {
                    ret = checkAuthorization(application, appId, key, signature, preferences);
                } else {
                    //本地认证成功之后，开启一个线程进行重新认证
                    new Thread(new AuthRunnable(this, application, appId, appKey, signature, preferences)).start();
                }
                if (ret == AUTH_SUCCESS) {
                    // The secret was set by the parseAuthResponse call that produced the success.
                    key = this.secret;
                    ret = initFromRawResource(application, resourceId, key);
                }
            } else {
                ret = initFromRawResource(application, resourceId, key);
            }
            CardRecognizerBase.initResult = ret;
            // Only success sets initialized; a failure is still cached in initResult, but the next
            // call retries the full sequence.
            if (ret == AUTH_SUCCESS) {
                initialized = true;
            }
        }
        return initResult;
    }

    /**
     * Destroys only the card recognizer, tolerating a native library that never loaded, and clears
     * initialized so the next initRecognizer runs in full.
     */
    public void releaseRecognizer() {
        try {
            ICCardRecognizer.destroy();
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
        }
        initialized = false;
    }

}
