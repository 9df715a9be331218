// Stand-in for jpush-react-native's JPushModule (the JPush push service is not reachable here): it
// registers nothing.
package cn.jiguang.plugins.push;

import android.app.Application;

public class JPushModule {
    public static void registerActivityLifecycle(Application application) {
    }
}
