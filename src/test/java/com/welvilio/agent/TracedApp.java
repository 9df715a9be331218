package com.welvilio.agent;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.welvilio.agent.android.Welvilio;
import com.welvilio.agent.android.engine.external.AppStateInfo;
import com.welvilio.agent.task.TaskExecutor;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        startAgent(this);
        AppStateInfo.onCreateAppEnd(getClass().getName());
    }

    private static void startAgent(Context context) {
        Welvilio.withApplicationToken("test-token").withConfigUrl(server.baseUrl() + "/config")
                .defineAppVersion("2.1.9").start(context);
    }

    /**
     * Starts the agent again as a new process of the app does, its config fetched with these switches off,
     * and returns once the agent's thread has applied that config.
     */
    public static void restartAgentWithSwitchesOff(String keys) throws InterruptedException {
        System.setProperty("localserver.welvilioOff", keys);
        Context process = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        startAgent(process);
        awaitAgentThread();
        System.clearProperty("localserver.welvilioOff");
    }

    /** Returns once the agent's thread has run what was posted to it before: the start's config fetch and upload. */
    public static void awaitAgentThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.execute(new TaskExecutor.Task() {
            @Override
            public Object call() {
                done.countDown();
                return null;
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }
}
