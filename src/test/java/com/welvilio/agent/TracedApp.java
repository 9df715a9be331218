package com.welvilio.agent;

import android.app.Application;
import android.content.Context;

import com.welvilio.agent.android.Welvilio;
import com.welvilio.agent.android.engine.external.AppStateInfo;

import localserver.LocalServer;

/** An application hooked and starting the agent as MainApplication does, its config URL at the local server. */
public class TracedApp extends Application {

    public static LocalServer server;

    @Override
    protected void attachBaseContext(Context base) {
        AppStateInfo.attachBaseContextBegin(this, base);
        super.attachBaseContext(base);
        AppStateInfo.attachBaseContextEnd(this);
    }

    @Override
    public void onCreate() {
        AppStateInfo.onCreateAppBegin(getClass().getName());
        super.onCreate();
        Welvilio.withApplicationToken("test-token").withConfigUrl(server.baseUrl() + "/config")
                .defineAppVersion("2.1.9").start(this);
        AppStateInfo.onCreateAppEnd(getClass().getName());
    }
}
