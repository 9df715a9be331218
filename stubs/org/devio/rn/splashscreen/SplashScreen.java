// Stand-in for react-native-splash-screen: shows the app's launch_screen layout in a full-screen
// dialog over the activity until hide is called.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

import com.jalnerix.MobileAgent.R;

public class SplashScreen {
    private static Dialog mSplashDialog;

    public static void show(final Activity activity) {
        if (activity == null) {
            return;
        }
        mSplashDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mSplashDialog.setContentView(R.layout.launch_screen);
        mSplashDialog.setCancelable(false);
        if (!activity.isFinishing()) {
            mSplashDialog.show();
        }
    }

    public static void hide(Activity activity) {
        if (mSplashDialog != null && mSplashDialog.isShowing()) {
            mSplashDialog.dismiss();
        }
        mSplashDialog = null;
    }
}
