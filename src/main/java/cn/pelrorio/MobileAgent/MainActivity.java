/*
 * Hosts the React Native "MobileAgent" component, showing a splash screen when the activity is
 * created and hiding it on pause and on destroy. Each lifecycle override wraps its super call
 * between a pair of ActivityInfo calls that take the class name, so work done by the base class
 * falls between the two. On stop, a worker thread asks ForegroundChecker what is now in front, and
 * a toast is posted to the main thread only if none of its three checks holds.
 */
package cn.pelrorio.MobileAgent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

import cn.pelrorio.MobileAgent.foreground.ForegroundChecker;

@Instrumented
public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    @Override
    protected String getMainComponentName() {
        return "MobileAgent";
    }

    @Override
    public void finish() {
        super.finish();
        // The ActivityInfo report comes after super.finish(), so it is made once finishing has
        // been requested.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        // Shown before super.onCreate so the splash is up while the base class builds the React
        // view.
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        SplashScreen.hide(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        // The splash is hidden on every pause as well as on destroy, so it does not stay up once
        // the activity leaves the screen.
        SplashScreen.hide(this);
        super.onPause();
        ActivityInfo.endPauseActivity(getClass().getName());
    }

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(getClass().getName());

    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getName());
    }

    @Override
    protected void onStop() {
        // Unlike the other hooks, this one takes no class name and has no matching end call.
        ActivityInfo.stopActivity();
        super.onStop();
        // The package and process queries run off the main thread, so onStop returns without
        // waiting for them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //后台弹toast
                boolean forceground = ForegroundChecker.isTopAppSystem(getApplicationContext());
                boolean launcherForeground = ForegroundChecker.isLauncherForeground(getApplicationContext());
                boolean screenLocked = ForegroundChecker.isScreenLocked(getApplicationContext());
                // A toast appears only when the top app is neither this app nor a system package,
                // no home launcher is on top, and the keyguard is not locked. For example,
                // switching to another user-installed app shows it, while pressing Home or locking
                // the screen does not.
                if (!forceground && !launcherForeground && !screenLocked) {
                    // Toast needs a Looper, so it is shown on the main one and this thread ends.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "示例app已切换至后台运行！", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }).start();
    }
}
