package com.welvilio.agent.startup;

import android.app.Application;
import android.os.SystemClock;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.activity.ActivityEventListener;
import com.welvilio.agent.activity.ActivityManagerHelper;
import com.welvilio.agent.android.business.entity.AppStartResultBean;
import com.welvilio.agent.config.AgentCore;
import com.welvilio.agent.custom.CustomEvent;
import com.welvilio.agent.custom.CustomEventDispatcher;
import com.welvilio.agent.custom.CustomEventListener;
import com.welvilio.agent.service.BaseService;
import com.welvilio.agent.state.AppState;
import com.welvilio.agent.thread.AgentThreadManager;

/**
 * The start-up timing service: hands AppStartUpService the application's start-up calls (from
 * AppStateInfo, before the agent starts), the activity and fragment events, and the app's
 * foreground and background changes. A launch (cold from attachBaseContext, or warm when an
 * activity starts after the app went to the background) ends when its first activity has resumed.
 */
public final class AppStartUpHub extends BaseService implements ActivityEventListener, CustomEventListener {

    private static final AppStartUpHub INSTANCE = new AppStartUpHub();

    private volatile AppStartUpService service = new AppStartUpService();
    private int startedActivities;
    private boolean inBackground;
    private boolean launching;

    private AppStartUpHub() {
        super(AgentCore.getInstance());
    }

    public static AppStartUpHub getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
    }

    @Override
    public boolean start() {
        ActivityManagerHelper.getInstance().register(this);
        CustomEventDispatcher.getInstance().register(this);
        return super.start();
    }

    @Override
    public boolean stop() {
        ActivityManagerHelper.getInstance().unregister(this);
        CustomEventDispatcher.getInstance().unregister(this);
        return super.stop();
    }

    /** attachBaseContext begins: a new process, whose cold start is timed from here. */
    public synchronized void onColdStart(Application app) {
        service = new AppStartUpService();
        startedActivities = 0;
        inBackground = false;
        launching = true;
        service.onColdStart(app, SystemClock.uptimeMillis(), "attachBaseContext");
        start();
    }

    public void onAttachBaseContext() {
        service.onAttachBaseContext();
    }

    public void onLaunchStart(String className) {
        service.onLaunchStart(className);
    }

    public void onAppCreate(String className) {
        service.onAppCreate(className);
    }

    /** The last launch's result once its load time is known, handed out once; the uploader takes it. */
    public AppStartResultBean getStartUpResult() {
        return isStarted() ? service.getStartUpBean(false) : null;
    }

    @Override
    public void onActivityEvent(ActivityEvent event) {
        String method = event.getMethodName();
        if (ActivityEvent.APP_LIFECYCLE.equals(method) || "attachBaseContext".equals(method)) {
            return; // the application's own calls come through onColdStart .. onAppCreate
        }
        boolean begin = event.getEventType() == 0;
        if (begin && inBackground && (ActivityEvent.ON_CREATE.equals(method) || ActivityEvent.ON_RESTART.equals(method)
                || ActivityEvent.ON_START.equals(method))) {
            inBackground = false;
            launching = true;
            service.onActivityEvent(launchEvent(event, ActivityEvent.LAUNCH_START_METHOD, 0));
            // after LAUNCH_START on the same thread: a warm start needs the result bean it creates
            final AppStartUpService launched = service;
            AgentThreadManager.getInstance().getThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    launched.onAppState(AppState.FOREGROUND);
                }
            });
        }
        if (begin && ActivityEvent.ON_START.equals(method)) {
            startedActivities++;
        }
        service.onActivityEvent(event);
        if (!begin && launching && ActivityEvent.ON_RESUME.equals(method)) {
            launching = false;
            service.onActivityEvent(launchEvent(event, ActivityEvent.LAUNCH_END_METHOD, 1));
        }
    }

    /** An activity has stopped: with no activity left started, the app is in the background. */
    public void onActivityStopped() {
        if (startedActivities > 0 && --startedActivities == 0) {
            inBackground = true;
            service.onAppState(AppState.BACKGROUND);
        }
    }

    @Override
    public void onCustomEvent(CustomEvent event) {
        service.onCustomEvent(event);
    }

    private static ActivityEvent launchEvent(ActivityEvent at, String method, int phase) {
        ActivityEvent event = new ActivityEvent(at.getActivityName(), method, phase);
        event.setTimestamp(at.getTimestamp());
        return event;
    }
}
