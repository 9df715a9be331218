/*
 * Checks ForegroundChecker's two queries against process, package, task and home-activity data
 * planted in Robolectric's shadow ActivityManager and PackageManager. Each helper replaces the
 * whole process or task list with a single entry, so each assertion sees only the state set just
 * before it. isTopAppSystem is exercised over one ordinary package, one FLAG_SYSTEM package and
 * two process states. isLauncherForeground is exercised over an empty task list, a home app on top
 * and another app on top.
 */
package cn.pelrorio.MobileAgent.foreground;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForegroundCheckerTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets freshly fetched context
     * and ActivityManager fields.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    /** The foreground process, with the hidden process state the checker reads. */
    private void foregroundProcess(String name, int state) throws Exception {
        // Pid 1 is arbitrary. The package list holds just the process name itself, so the process
        // belongs to the package of the same name.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, 1, new String[]{name});
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // processState is hidden in the public API, so it is written by reflection. The value
        // passed in is the state the checker reads.
        ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState").setInt(info, state);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    /**
     * Passing ApplicationInfo.FLAG_SYSTEM in flags installs the package as a system app; passing 0
     * installs an ordinary app.
     */
    private void installed(String pkg, int flags) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(p);
    }

    private void topTask(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The checker is expected to compare only the top activity's package; the ".Main" class
        // name is arbitrary.
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @Test
    public void topAppIsOursOrASystemAppOnlyInTheTopProcessState() throws Exception {
        installed("com.other.app", 0);
        installed("com.android.camera", ApplicationInfo.FLAG_SYSTEM);

        // In state 2, this app's own process and the system camera both count as the top app,
        // while the ordinary package does not. The same own process in state 4 does not count.
        foregroundProcess(context.getPackageName(), 2);
        assertTrue(ForegroundChecker.isTopAppSystem(context));
        foregroundProcess("com.android.camera", 2);
        assertTrue(ForegroundChecker.isTopAppSystem(context));
        foregroundProcess("com.other.app", 2);
        assertFalse(ForegroundChecker.isTopAppSystem(context));
        // A foreground process in another state is not the top app.
        foregroundProcess(context.getPackageName(), 4);
        assertFalse(ForegroundChecker.isTopAppSystem(context));
    }

    @Test
    public void launcherOnTopIsAHomeAppAndAnEmptyTaskListIsNot() {
        // Registering this ResolveInfo for the MAIN/HOME intent makes the package manager report
        // com.example.launcher as a home app.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "Home";
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(homeIntent, home);

        // With no running tasks there is no top activity, so no launcher can be in front.
        shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        assertFalse(ForegroundChecker.isLauncherForeground(context));
        topTask("com.example.launcher");
        assertTrue(ForegroundChecker.isLauncherForeground(context));
        topTask("com.other.app");
        assertFalse(ForegroundChecker.isLauncherForeground(context));
    }
}
