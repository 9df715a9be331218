/*
 * Native module that passes a user's identity from JavaScript to Statistics.
 * setupUserIdentification reads the id, name and token from the JavaScript map, then hands the id
 * to setMemberId and the name and token, as a map, to setUserInfo. It keeps no state between
 * calls.
 */
package cn.pelrorio.MobileAgent.ixnodor;

import com.welvilio.agent.android.Statistics;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

public class ReactNativeIxnodorModule extends ReactContextBaseJavaModule {

    public ReactNativeIxnodorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.IxnodorMTool.
        return "IxnodorMTool";
    }

    /**
     * Send user identification
     */
    @ReactMethod
    public void setupUserIdentification(ReadableMap userDictionary) {
        // This map collects only the name and token; the id goes separately to setMemberId.
        Map<String, Object> iosiOsMap = new HashMap<String, Object>();

        // Each key is read only when the incoming map has it; otherwise the value stays null.
        String cwsp_user_id = null;
        if (userDictionary.hasKey(UserKeys.userIdKey))
            cwsp_user_id = userDictionary.getString(UserKeys.userIdKey);

        String cwsp_user_name = null;
        if (userDictionary.hasKey(UserKeys.userNameKey)) {
            cwsp_user_name = userDictionary.getString(UserKeys.userNameKey);
        }

        String cwsp_user_token = null;
        if (userDictionary.hasKey(UserKeys.userTokenKey)) {
            cwsp_user_token = userDictionary.getString(UserKeys.userTokenKey);
        }

        // put data to map
        iosiOsMap.put(UserKeys.userNameKey, cwsp_user_name);
        // Both entries are put even when their values are null. For example, an input of only
        // {user_id: "42"} yields a map with the name and token keys both mapped to null.
        iosiOsMap.put(UserKeys.userTokenKey, cwsp_user_token);

        // Receives null when the input has no user_id key.
        Statistics.setMemberId(cwsp_user_id);
        Statistics.setUserInfo(iosiOsMap);
    }

    /**
     * The same key strings are used to read the JavaScript map and to key the map sent to
     * Statistics, so JavaScript must send exactly these names.
     */
    private static class UserKeys {

        public static String userIdKey    = "user_id";
        public static String userNameKey  = "cwsa_user_name";
        public static String userEmailKey = "cwsa_user_email";
        public static String userTokenKey = "cwsa_user_token";
    }

}
