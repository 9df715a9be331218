/*
 * React Native module, exposed to JavaScript as SmartVoiceTool, that reads text aloud with a local
 * speech synthesizer. The constructor initialises the speech utility with the app id from
 * resources. startRead stores the text and callback, destroys any previous synthesizer and creates
 * a new one, and its init listener applies setParam and starts speaking. The synthesis listener
 * reports completion or failure through that same callback, with an error map first and a result
 * map second. pauseRead, resumeRead, cancelRead and setConfigSpeech act on the current synthesizer
 * and do nothing when there is none.
 */
package com.jalnerix.smartvoice;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;

public class RNReactNativeSmartVoiceModule extends ReactContextBaseJavaModule {

    private static String TAG = "RNReactNativeSmartVoiceModule";
    /**
     * Default speaker names for the three engines; voicerLocal also selects the resource file
     * tts/xiaoyan.jet when no name is configured.
     */
    public static String voicerCloud = "xiaoyan";
    public static String voicerLocal = "xiaoyan";
    public static String voicerXtts = "xiaoyan";

    /**
     * Holds only the callback from the latest startRead, and both listeners report through it.
     */
    private Callback callback;
    private final ReactApplicationContext reactContext;
    private SpeechSynthesizer mTts;
    private RadioGroup mRadioGroup;
    private int mPercentForBuffering = 0;
    private int mPercentForPlaying = 0;
    private Toast mToast;

    /**
     * Selects the branch in setParam and the asset folder in getResourcePath: "xtts" only for
     * "purextts", "tts" for any other value.
     */
    private String mEngineType = "local";
    private String[] cloudVoicersEntries;
    private String[] cloudVoicersValue ;
    private String[] localVoicersEntries;
    private String[] localVoicersValue ;
    private String[] xttsVoicersEntries;
    private String[] xttsVoicersValue ;

    /** 初始化监听。 */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "InitListener init() code = " + code);
            // A non-zero code means the synthesizer failed to initialise; the map carrying the
            // message goes as the first callback argument and null goes as the second.
            if (code != 0) {
                WritableMap resultMap = Arguments.createMap();
                resultMap.putString("errorInfo", "初始化失败,错误码："+code);
                if (callback != null) {
                    callback.invoke(resultMap, null);
                }
            } else {
                // 初始化成功，之后可以调用startSpeaking方法
                setParam();
                int code1 = 0;
                Log.d(TAG,"准备点击： "+System.currentTimeMillis());
                // Parameters are set first so that speed and voice resources apply to this
                // utterance; options is the text stored by startRead, and a non-zero return is
                // reported in the same shape as an init failure.
                code1 = mTts.startSpeaking(options, mTtsListener);
                if (code1 != 0) {
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putString("errorInfo", "初始化失败,错误码："+code1);
                    if (callback != null) {
                        callback.invoke(resultMap, null);
                    }
                }

            }
        }
    };
    /**
     * 合成回调监听。
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            Log.d(TAG,"开始播放："+System.currentTimeMillis());
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakResumed() {
            showTip("继续播放");
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            // 合成进度
            mPercentForBuffering = percent;
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
            mPercentForPlaying = percent;
        }

        @Override
        public void onCompleted(SpeechError error) {
            // Success passes null and an empty map; failure passes the SDK error code as a string
            // under errorInfo, so code 123 becomes "123".
            if (error == null) {
                if (callback != null) {
                    callback.invoke(null, Arguments.createMap());
                }
            } else if (error != null) {
                if (null!=error){
                    int code = error.getErrorCode();
                    WritableMap resultMap = Arguments.createMap();
                    resultMap.putString("errorInfo",code+"");
                    if (callback != null) {
                        callback.invoke(resultMap, null);
                    }
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 记录事件20001附带的信息
            if (20001 == eventType) {
                String sid = obj.getString("session_id");
                Log.d(TAG, "session id =" + sid);
            }
        }
    };


    /**
     * name and speed survive cancelRead and later startRead calls, because setParam applies them
     * again each time a synthesizer initialises.
     */
    private String name;
    private String speed;
    private String options;
    public RNReactNativeSmartVoiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // createUtility must run before any synthesizer is created, so it happens once, here, with
        // the module.
        init();
    }




    @Override
    public String getName() {
        // JavaScript reaches this module under this name, not under the class name.
        return "SmartVoiceTool";
    }

    /**
     * Does nothing while no synthesizer exists (before startRead, after cancelRead). A name
     * selects the assets file tts/<name>.jet, while voice_name stays voicerLocal. The stored values
     * are applied again by setParam.
     */
    @ReactMethod
    public void setConfigSpeech(String speed, String name) {
        if (mTts == null) {
            return;
        }

        // isNull treats null, "null" and blank strings as absent, so sending "" keeps the
        // previously stored value.
        if (!isNull(speed)) {
            this.speed = speed;
            mTts.setParameter("speed", speed);
        }
        if (!isNull(name)) {
            this.name = name;
            mTts.setParameter("engine_type", "local");
            mTts.setParameter("tts_res_path",  getResourcePath(name));
            mTts.setParameter("voice_name", voicerLocal);
        }

    }

    @ReactMethod
    public void startRead(String options, final Callback callback) {
        // Stored before the synthesizer is created because the init listener reads both the
        // callback and the text.
        this.callback = callback;
        this.options = options;
        // Stops and destroys any earlier synthesizer so that two readings never overlap.
        cancelRead();
        // Speaking starts only from mTtsInitListener once initialisation reports its code, not
        // from this method.
        mTts = SpeechSynthesizer.createSynthesizer(reactContext, mTtsInitListener);
        //获取发音人资源
        cloudVoicersEntries = reactContext.getResources().getStringArray(R.array.voicer_cloud_entries);
        cloudVoicersValue = reactContext.getResources().getStringArray(R.array.voicer_cloud_values);
        localVoicersEntries = reactContext.getResources().getStringArray(R.array.voicer_local_entries);
        localVoicersValue = reactContext.getResources().getStringArray(R.array.voicer_local_values);
        xttsVoicersEntries = reactContext.getResources().getStringArray(R.array.voicer_xtts_entries);
        xttsVoicersValue = reactContext.getResources().getStringArray(R.array.voicer_xtts_values);

        mToast = Toast.makeText(reactContext,"",Toast.LENGTH_SHORT);
        if(mTts == null){
        }
    }




    @ReactMethod
    public void cancelRead() {
        if (mTts != null) {
            mTts.stopSpeaking();
            // 退出时释放连接
            mTts.destroy();
            // Clearing the field turns pauseRead, resumeRead and setConfigSpeech into no-ops until
            // the next startRead.
            mTts = null;
        }
    }

    @ReactMethod
    public void pauseRead() {
        if (mTts != null) {
            mTts.pauseSpeaking();
        }
    }

    @ReactMethod
    public void resumeRead() {
        if (mTts != null) {
            mTts.resumeSpeaking();
        }
    }

    private void init(){
        StringBuffer param = new StringBuffer();
        // Produces a comma-separated string of the form appid=<app_id resource>,engine_mode=msc.
        param.append("appid=" + reactContext.getString(R.string.app_id));
        param.append(",");
        param.append("engine_mode=msc");
        SpeechUtility.createUtility(reactContext, param.toString());
    }

    /**
     * 参数设置
     */
    private void setParam() {
        // 清空参数
        mTts.setParameter("params", null);
        // 根据合成引擎设置相应参数
        if (mEngineType.equals("cloud")) {
            mTts.setParameter("engine_type", "cloud");
            // 设置在线合成发音人
            mTts.setParameter("voice_name", voicerCloud);
        } else if (mEngineType.equals("local")) {
            // mEngineType is only ever "local" in this class, so this branch runs. Without a
            // configured name the default local voice's resources are used.
            mTts.setParameter("engine_type", "local");
            // 未指定发音人时使用默认本地发音人
            mTts.setParameter("tts_res_path",  getResourcePath(name));
            mTts.setParameter("voice_name", voicerLocal);
        } else {
            if (isNull(name)) {
                mTts.setParameter("engine_type", "purextts");
                mTts.setParameter("tts_res_path",  getResourcePath(name));
                mTts.setParameter("voice_name", voicerXtts);
            }
        }
        // Uses "50" when no speed was configured; otherwise a value such as "70" set by
        // setConfigSpeech is applied.
        mTts.setParameter("speed", isNull(speed) ? "50" : speed);

        //设置合成音调
        mTts.setParameter("pitch", "50");
        //设置合成音量
        mTts.setParameter("volume", "50");

        // 设置播放器音频流类型，参数取值参考android的AudioManager类
        // STREAM_MUSIC(3):音乐回放即媒体音量
        mTts.setParameter("stream_type", "3");

        // 设置合成或播放时请求音频焦点
        mTts.setParameter("request_audio_focus", "true");

        // 设置音频保存格式和路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mTts.setParameter("audio_format", "wav");
        // Builds the path from the external storage root, giving <root>/msc/tts.wav.
        mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory()+"/msc/tts.wav");
    }

    private void showTip(final String str) {
    }

    /**
     * Returns two asset paths joined by ";": first the common resource, then the speaker resource.
     * With engine "local" and name "voiceA" they point to tts/common.jet and tts/voiceA.jet; with
     * no name, the second points to tts/xiaoyan.jet.
     */
    private String getResourcePath(String name) {
        StringBuffer tempBuffer = new StringBuffer();
        String path = "tts";

        if (mEngineType.equals("purextts")) {
            path = "xtts";
        }
        //合成通用资源
        tempBuffer.append(ResourceUtil.generateResourcePath(reactContext, ResourceUtil.RESOURCE_TYPE.assets, path + "/common.jet"));
        tempBuffer.append(";");
        //发音人资源
        if (mEngineType.equals("purextts")) {
            tempBuffer.append(ResourceUtil.generateResourcePath(reactContext, ResourceUtil.RESOURCE_TYPE.assets, path + "/" + voicerXtts + ".jet"));
        } else {
            if (!isNull(name)) {
                tempBuffer.append(ResourceUtil.generateResourcePath(reactContext, ResourceUtil.RESOURCE_TYPE.assets, path + "/" + name + ".jet"));
            } else {
                tempBuffer.append(ResourceUtil.generateResourcePath(reactContext, ResourceUtil.RESOURCE_TYPE.assets, path + "/" + voicerLocal + ".jet"));
            }
        }

        return tempBuffer.toString();
    }
    public boolean isNull(String tag){
        // Returns true for null, the literal text "null", and empty or whitespace-only strings
        // such as "  ".
        if (tag == null ||"null".equals(tag) || tag.trim().length() == 0){
            return true;
        }
        if (tag.equals("")){
            return true;
        }
        return false;
    }


}
