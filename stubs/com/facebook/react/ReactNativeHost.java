// Stand-in for React Native's ReactNativeHost. No JS engine runs here: the host builds one
// ReactApplicationContext and the native modules of every listed package, so that a caller can find a
// module by its JS name and call its @ReactMethod methods as JS would.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactApplicationContext mContext;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    /** The context and its modules are made once, on first use. */
    public synchronized ReactApplicationContext getReactApplicationContext() {
        if (mContext == null) {
            mContext = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(mContext)) {
                    mContext.registerNativeModule(module);
                }
                reactPackage.createViewManagers(mContext);
            }
        }
        return mContext;
    }

    public synchronized boolean hasInstance() {
        return mContext != null;
    }
}
