// Stand-in for React Native's ViewManager; no package here contributes views.
package com.facebook.react.uimanager;

public abstract class ViewManager {
    public abstract String getName();
}
