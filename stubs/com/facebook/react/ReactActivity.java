// Stand-in for React Native's ReactActivity. There is no JS bundle: it shows a plain root view named
// after the main component, builds the host's context and modules, keeps itself as the current
// activity and hands activity results and new intents to the registered listeners.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    public ReactApplicationContext getReactContext() {
        return getReactNativeHost().getReactApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView root = new TextView(this);
        root.setText(getMainComponentName());
        setContentView(root);
        getReactContext().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactContext().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getReactContext().getCurrentActivity() == this) {
            getReactContext().setCurrentActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactContext().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getReactContext().onNewIntent(intent);
    }
}
