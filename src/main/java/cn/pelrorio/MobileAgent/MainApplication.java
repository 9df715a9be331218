/*
 * Builds the React Native host and, at process start, sets up the monitoring, analytics, push,
 * native-library and image-loading libraries. attachBaseContext and onCreate are each wrapped in
 * AppStateInfo begin and end calls, so the setup steps fall between them. MultiDex is installed in
 * attachBaseContext, before onCreate runs. onCreate then calls super, starts Welvilio and
 * UploadManager, relaxes StrictMode on Android 7.0 and later, starts Sensors analytics, registers
 * JPush, initializes SoLoader and ImageLoader, and enables WebView debugging in debuggable builds.
 */
package cn.pelrorio.MobileAgent;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.webkit.WebView;

import cn.jiguang.plugins.push.JPushModule;
import cn.jiguang.plugins.push.JPushPackage;

import com.avishayil.rnrestart.ReactNativeRestartPackage;
import com.welvilio.agent.android.Welvilio;
import com.welvilio.agent.android.engine.external.AppStateInfo;
import com.ixnodor.agent.app.mobile.events.UploadManager;
import com.cmcewen.blurview.BlurViewPackage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.facebook.soloader.SoLoader;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.github.wumke.RNExitApp.RNExitAppPackage;
import com.hieuvp.fingerprint.ReactNativeFingerprintScannerPackage;
import com.horcrux.svg.SvgPackage;
import com.imagepicker.ImagePickerPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.levelasquez.androidopensettings.AndroidOpenSettingsPackage;
import com.lugg.ReactNativeConfig.ReactNativeConfigPackage;
import com.jalnerix.mywebview.MyWebViewPackage;
import com.jalnerix.smartvoice.SmartVoicePackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactlibrary.RNReactNativeFaceRecognitionPackage;
import com.reactlibrary.ocr.RNMpOcrLibraryPackage;
import com.reactlibrary.picker.MPReactPickerPackage;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.rnfs.RNFSPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.rnziparchive.RNZipArchivePackage;
import com.rt2zz.reactnativecontacts.ReactNativeContacts;
import com.sensorsdata.analytics.RNSensorsAnalyticsPackage;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.theweflex.react.WeChatPackage;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import io.realm.react.RealmReactPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.json.JSONException;
import org.json.JSONObject;
import org.lovebing.reactnative.baidumap.BaiduMapPackage;
import org.reactnative.camera.RNCameraPackage;

import cn.pelrorio.MobileAgent.ixnodor.IxnodorPackage;
import cn.selectpicker.SelectPickerPackage;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Created once with the application and returned by getReactNativeHost, so every caller shares
   * the same package list and settings.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Two different constant strings are compared, so this is always false and developer support
      // stays off.
      return "dev".equals("prd");
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Each package contributes native modules or views to the JS bundle. A module that
      // JavaScript calls must have its package listed here, as IxnodorPackage does for
      // IxnodorMTool.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new ReactNativeFingerprintScannerPackage(),
          new SvgPackage(),
          new PickerPackage(),
          new ImagePickerPackage(),
          new ReactNativeRestartPackage(),
          new RNZipArchivePackage(),
          new AndroidOpenSettingsPackage(),
          new RNMpOcrLibraryPackage(),
          new MPReactPickerPackage(),
          new RNExitAppPackage(),
          new FastImageViewPackage(),
          new com.heyao216.react_native_installapk.InstallApkPackager(),
          new SplashScreenReactPackage(),
          new RNCameraPackage(),
          new WeChatPackage(),
          new RNDeviceInfo(),
          new RealmReactPackage(),
          new RNFSPackage(),
          new RNFetchBlobPackage(),
          new BlurViewPackage(),
          new VectorIconsPackage(),
          new ReactNativeConfigPackage(),
          new IxnodorPackage(),
          new SmartVoicePackage(),
          new MyWebViewPackage(),
          new RNReactNativeFaceRecognitionPackage(),
          new SelectPickerPackage(),
          new ReactNativeContacts(),
          new JPushPackage(),
          new BaiduMapPackage(),
          new RNCWebViewPackage(),
          new RNSensorsAnalyticsPackage()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      // The name of the entry module in the JavaScript bundle.
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void attachBaseContext(Context base) {
    // The begin call comes before super and the end call after MultiDex.install, so the bracket
    // spans both steps.
    AppStateInfo.attachBaseContextBegin(this, base);
    super.attachBaseContext(base);
    // Before onCreate, so every class it loads is already found.
    MultiDex.install(this);
    AppStateInfo.attachBaseContextEnd(this);
  }

  @Override
  public void onCreate() {
    AppStateInfo.onCreateAppBegin(getClass().getName());
    super.onCreate();

    // The config URL can be overridden with the welvilio.configUrl system property and otherwise
    // falls back to the built-in URL. The declared app version is fixed at "2.1.9" here.
    Welvilio.withApplicationToken("YOUR_WELVILIO_APP_TOKEN")
            .withConfigUrl(System.getProperty("welvilio.configUrl", "http://203.0.113.1:59999/config"))
            .defineAppVersion("2.1.9")
            .start(getApplicationContext());
    // The app key comes from the ixnodor.appKey system property, or the placeholder default when
    // that property is unset.
    UploadManager.start(getApplicationContext(), System.getProperty("ixnodor.appKey", "YOUR_IXNODOR_APP_KEY"));

    //修改android 7.0面临FileExposedException 情况
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        // The method is found by reflection and invoked with a null receiver as a static method.
        // If the lookup or the call throws, the exception is only printed and startup continues.
        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
        m.invoke(null);
      }catch(Exception e){
        e.printStackTrace();
      }
    }

    // The server URL can be overridden with the sensors.serverUrl system property. The same
    // options object carries the auto-track setting and turns SDK logging off before the SDK
    // starts.
    final String SA_SERVER_URL = System.getProperty("sensors.serverUrl", "http://203.0.113.2:28106/sa?project=default");
    final SAConfigOptions saConfigOptions = new SAConfigOptions(SA_SERVER_URL);
    saConfigOptions.setAutoTrackEventType(15).enableLog(false);
    SensorsDataAPI.startWithConfigOptions(this, saConfigOptions);
    try {
      // Registered after startWithConfigOptions, so sharedInstance() is already configured.
      // JSONException is declared by put and is only printed here.
      final JSONObject properties = new JSONObject();
      properties.put("all_platform_type", "APP");
      SensorsDataAPI.sharedInstance().registerSuperProperties(properties);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    JPushModule.registerActivityLifecycle(this);
    // Passing false initializes SoLoader without exopackage mode. React Native needs this done
    // before it loads its native libraries.
    SoLoader.init(this, false);

    // image loader configuration
    com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(this)
            .threadPriority(3)
            .denyCacheImageMultipleSizesInMemory()
            .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
            .diskCacheSize(100 * 1024 * 1024)
            .diskCacheFileCount(2000)
            .tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO)
            .build();
    // The configuration caps the disk cache at 100 * 1024 * 1024 = 104,857,600 bytes and 2000
    // files, and names cached files by MD5. It processes queued tasks LIFO, so the most recently
    // requested image is loaded first. It also keeps only one size of each image in memory.
    ImageLoader.getInstance().init(config);
    // Enabled only when SDK_INT is above KITKAT and the installed app has FLAG_DEBUGGABLE set. A
    // release build without that flag leaves WebView debugging off.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
            && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    // Placed last, so the bracket covers all of the setup above.
    AppStateInfo.onCreateAppEnd(getClass().getName());
  }


}
