package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The React context a host over the given packages builds, as the app's host does over its list. */
public final class TestReactHost {

    private TestReactHost() {
    }

    public static ReactApplicationContext contextOf(final ReactPackage... packages) {
        return new ReactNativeHost((Application) RuntimeEnvironment.getApplication()) {
            @Override
            public boolean getUseDeveloperSupport() {
                return false;
            }

            @Override
            protected List<ReactPackage> getPackages() {
                return Arrays.asList(packages);
            }
        }.getReactApplicationContext();
    }
}
