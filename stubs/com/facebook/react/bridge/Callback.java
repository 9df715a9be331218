// Stand-in for React Native's Callback: results handed back to the JS caller.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
