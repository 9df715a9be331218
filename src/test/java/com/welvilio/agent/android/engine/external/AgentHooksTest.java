/*
 * Calls the agent's static hook entry points directly and checks what reaches listeners registered
 * on the activity and method-track singletons. Lifecycle hooks emit one event per phase: status 0
 * at the begin hook and 1 at the end hook. A click end copies its target from the pending enter,
 * and an end with no enter is dropped. Listeners are method references that append to lists, and
 * each is unregistered after every test so that the singletons stop feeding a finished test's
 * lists.
 */
package com.welvilio.agent.android.engine.external;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.activity.ActivityEventListener;
import com.welvilio.agent.activity.ActivityManagerHelper;
import com.welvilio.agent.method.MethodTrackData;
import com.welvilio.agent.method.MethodTrackDispatcher;
import com.welvilio.agent.method.MethodTrackListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AgentHooksTest {

    private final List<ActivityEvent> activityEvents = new ArrayList<>();
    private final List<MethodTrackData> clicks = new ArrayList<>();
    /**
     * Method references kept in fields, so tearDown unregisters the same instances that were
     * registered.
     */
    private final ActivityEventListener activityListener = activityEvents::add;
    private final MethodTrackListener clickListener = clicks::add;

    @After
    public void tearDown() {
        ActivityManagerHelper.getInstance().unregister(activityListener);
        MethodTrackDispatcher.getInstance().unregister(clickListener);
    }

    @Test
    public void lifecycleHooksReachTheActivityListenersWithTheirPhase() {
        ActivityManagerHelper.getInstance().register(activityListener);
        AppStateInfo.onCreateAppBegin("a.App");
        ActivityInfo.resumeActivity("a.b.Main");
        ActivityInfo.endResumeTrace("a.b.Main");

        // Three events arrive: one from onCreateAppBegin, then the resume begin and the resume
        // end.
        assertEquals(3, activityEvents.size());
        assertEquals(ActivityEvent.APP_LIFECYCLE, activityEvents.get(0).getMethodName());
        ActivityEvent end = activityEvents.get(2);
        assertEquals("a.b.Main", end.getActivityName());
        assertEquals(ActivityEvent.ON_RESUME, end.getEvent());
        // The end event has event type 1 and status 1, while the begin event at index 1 has status
        // 0.
        assertEquals(1, end.getEventType());
        assertEquals(1, end.getStatus());
        assertEquals(0, activityEvents.get(1).getStatus());
        // The resume hooks also make a.b.Main the helper's current activity.
        assertEquals("a.b.Main", ActivityManagerHelper.getInstance().getCurrentActivity());
    }

    @Test
    public void clickEndRepeatsItsEntersTargetAndAnUnpairedEndIsDropped() {
        MethodTrackDispatcher.getInstance().register(clickListener);
        View button = new View(RuntimeEnvironment.getApplication());
        button.setId(android.R.id.button1);
        MethodInfo.onClickEventEnter(button, Application.class);
        // The first end pairs with the enter above. The second end has no enter left to pair with,
        // so it produces no record.
        MethodInfo.onClickEventEnd();
        MethodInfo.onClickEventEnd();

        assertEquals(2, clicks.size());
        MethodTrackData end = clicks.get(1);
        // The end record has type 5 and status 1. Its class name is the Class passed to the enter
        // hook, and its owner name is that class's simple name.
        assertEquals(5, end.getType());
        assertEquals(1, end.getStatus());
        assertEquals("android.app.Application", end.getClassName());
        assertEquals("Application", end.getOwnerName());
        // The target name is the view's simple class name, and the target id is the resource entry
        // name of android.R.id.button1.
        assertEquals("View", end.getTargetName());
        assertEquals("button1", end.getTargetId());
        assertEquals(0, clicks.get(0).getStatus());
    }
}
