package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.state.AgentState;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;

/** Starts the agent as the app does, its URLs at a new quiet local server and no timed upload. */
public final class TestAgent {

    private TestAgent() {
    }

    public static LocalServer start() throws Exception {
        LocalServer server = LocalServer.start(0);
        server.setQuiet(true);
        AgentState.clockConfig.clockUrl = server.baseUrl() + "/ixnodor/server_clock";
        AgentState.userConfig.dataHost = server.baseUrl() + "/ixnodor";
        AgentState.userConfig.portalHost = server.baseUrl() + "/ixnodor";
        System.setProperty("ixnodor.uploadInterval", "3600");
        UploadManager.start(RuntimeEnvironment.getApplication(), "test-app-key");
        System.clearProperty("ixnodor.uploadInterval");
        return server;
    }
}
