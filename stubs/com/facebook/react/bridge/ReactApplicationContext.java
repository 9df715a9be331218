// Stand-in for React Native's ReactApplicationContext: the app context, the current activity, the
// activity-event listeners and the native modules by JS name. callMethod stands in for the JS bridge:
// it calls a module's @ReactMethod by name with the arguments JS would pass.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final CopyOnWriteArrayList<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        // Falls back to the given context when it has no application context, whereas React
        // Native's ReactApplicationContext passes context.getApplicationContext() on as it is.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.remove(listener);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void registerNativeModule(NativeModule module) {
        mModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String jsName) {
        return mModules.get(jsName);
    }

    public Map<String, NativeModule> getNativeModules() {
        return mModules;
    }

    /** Calls module.method(args) as the JS bridge would; only @ReactMethod methods are reachable. */
    public void callMethod(String jsName, String method, Object... args) {
        NativeModule module = mModules.get(jsName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + jsName);
        }
        // Only the name, @ReactMethod and the argument count are matched, and the first match from
        // getMethods is invoked with args as given, so a wrong argument type makes invoke throw
        // IllegalArgumentException, which is not caught here.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)
                    && m.getParameterTypes().length == args.length) {
                try {
                    m.invoke(module, args);
                    return;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + jsName + "." + method);
    }
}
