/*
 * Drives AnrObserver as if the system had just written an ANR trace file, while a custom shadow
 * controls what the activity manager reports as processes in error state. One test plants a
 * NOT_RESPONDING entry for this process and expects it uploaded at once as a nest_anr event. The
 * other plants nothing and checks that the observer's polling thread ends when interrupted. Each
 * test starts the agent and a local server through TestAgent. The planted list is static, so it is
 * cleared after every test.
 */
package com.ixnodor.agent.app.mobile.anr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.os.FileObserver;
import android.os.Process;

import com.ixnodor.agent.app.mobile.events.TestAgent;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AnrObserverTest.ErrorStateActivityManager.class)
public class AnrObserverTest {

    /** The activity manager's process error states, as the system reports them. */
    @Implements(ActivityManager.class)
    public static class ErrorStateActivityManager extends ShadowActivityManager {
        /**
         * This list is static so a test can plant it without holding the shadow instance. It is
         * null unless a test sets it.
         */
        static List<ActivityManager.ProcessErrorStateInfo> errors;

        /**
         * This replaces Robolectric's own result with whatever list the test planted, including
         * null.
         */
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            return errors;
        }
    }

    private LocalServer server;

    @Before
    public void startAgent() throws Exception {
        server = TestAgent.start();
    }

    @After
    public void stopServer() {
        ErrorStateActivityManager.errors = null;
        server.stop();
    }

    @Test
    public void anrOfThisProcessIsStoredAndUploadedAtOnce() throws Exception {
        ShadowProcess.setPid(4321); // a real process's pid is never 0, the observer's "no pid yet"
        ActivityManager.ProcessErrorStateInfo anr = new ActivityManager.ProcessErrorStateInfo();
        anr.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        // The pid matches Process.myPid(), which is 4321 via ShadowProcess, so the observer treats
        // the ANR as belonging to this process.
        anr.pid = Process.myPid();
        anr.shortMsg = "Input dispatching timed out";
        // The newline and quotes in longMsg are checked below: the upload shows the newline as
        // <br> and the quotes escaped.
        anr.longMsg = "ANR in com.jalnerix.MobileAgent\nReason: \"main\" blocked";
        ErrorStateActivityManager.errors = Collections.singletonList(anr);

        // Calling onEvent directly with CLOSE_WRITE on traces.txt stands in for the FileObserver
        // callback the system would trigger.
        new AnrObserver(RuntimeEnvironment.getApplication()).onEvent(FileObserver.CLOSE_WRITE, "traces.txt");

        // This matches only an upload whose nest_anr array starts with an entry carrying an
        // anr_id.
        LocalServer.Request upload = server.await("/ixnodor/mobile_rum/agentApi", "\"nest_anr\":[{\"anr_id\":\"", 10000);
        assertNotNull(upload);
        // alc holds longMsg, and alt begins with shortMsg followed by a <br>.
        assertTrue(upload.text().contains(
                "\"alc\":\"ANR in com.jalnerix.MobileAgent<br>Reason: \\\"main\\\" blocked\""));
        assertTrue(upload.text().contains("\"alt\":\"Input dispatching timed out<br>"));
    }

    /** A trace file whose ANR state never shows (another app's): the poll for it ends when interrupted. */
    @Test
    public void pollForAnErrorStateEndsOnInterrupt() throws Exception {
        ShadowProcess.setPid(4321);
        // No error state is planted here, so the observer never finds a matching ANR and keeps
        // polling.
        new AnrObserver(RuntimeEnvironment.getApplication()).onEvent(FileObserver.CLOSE_WRITE, "traces.txt");
        Thread poll = null;
        // The loop looks for up to about two seconds for a thread that has a frame from a class
        // nested in AnrObserver; that thread is the poll.
        for (int i = 0; i < 100 && poll == null; i++) {
            Thread.sleep(20);
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : t.getValue()) {
                    if (frame.getClassName().startsWith(AnrObserver.class.getName() + "$")) {
                        poll = t.getKey();
                    }
                }
            }
        }
        assertNotNull(poll);
        // The thread is interrupted and then given up to two seconds to finish. Still being alive
        // afterwards would mean the poll ignores the interrupt.
        poll.interrupt();
        poll.join(2000);
        assertFalse(poll.isAlive());
    }
}
