/*
 * Supplies React Native with one native module, ReactNativeIxnodorModule, and no view managers.
 */
package cn.pelrorio.MobileAgent.ixnodor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Listed in MainApplication's package list to expose the IxnodorMTool module.
 */
public class IxnodorPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Builds a new module instance for each React context it is given.
        return Arrays.<NativeModule>asList(new ReactNativeIxnodorModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because this package adds no native UI components.
        return Collections.emptyList();
    }
}
