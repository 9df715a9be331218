/*
 * Exposes the native face-recognition module to React Native: createNativeModules builds one
 * RNReactNativeFaceRecognitionModule for the given context, and createViewManagers returns an
 * empty list because no native views are offered.
 */
package com.reactlibrary;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the RNReactNativeFaceRecognition module and contributes no view managers.
 */
public class RNReactNativeFaceRecognitionPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new RNReactNativeFaceRecognitionModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Immutable empty list; callers cannot add managers to it.
        return Collections.emptyList();
    }
}
