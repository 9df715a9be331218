/*
 * Runs on the agent's looper and routes each posted message by its what code to the matching
 * static AppStartUpService processor, so start-up bookkeeping runs one message at a time on one
 * thread.
 */
package com.welvilio.agent.startup;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.event.MethodEvent;
import com.welvilio.agent.network.NetworkRequest;

/**
 * Handles AppStartUpService's posts on the agent's thread: 1 start-up calls, 3 network starts and
 * 5 custom events are paired as methods; 2 activity events; 4 network responses.
 */
final class AppStartHandler extends Handler {

    private final AppStartUpService service;

    AppStartHandler(AppStartUpService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj is cast to the type its code implies, so an object of another type throws
        // ClassCastException on the agent thread. Unknown codes are dropped.
        switch (msg.what) {
            case 1:
            case 3:
            case 5:
                AppStartUpService.processMethodEvent(service, (MethodEvent) msg.obj);
                break;
            case 2:
                AppStartUpService.processActivityEvent(service, (ActivityEvent) msg.obj);
                break;
            case 4:
                AppStartUpService.processNetworkResponse(service, (NetworkRequest) msg.obj);
                break;
            default:
                break;
        }
    }
}
