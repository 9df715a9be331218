/*
 * Static checks that MainActivity's onStop uses to decide whether the app has been left for
 * something else. The first check reports whether the top app is this package or any package
 * flagged as system. The second reports whether a home launcher's package tops the first running
 * task, and the third whether the keyguard is locked. On Lollipop and later, the top app is found
 * from the running processes using the non-public processState field; on earlier versions it comes
 * from running tasks. The methods share no state.
 */
package cn.pelrorio.MobileAgent.foreground;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//屏幕前后台判断 start
public class ForegroundChecker {


    /**
     * 在系统上显示是否位于前台
     */
    public static boolean isTopAppSystem(Context context) {

        PackageManager pm = context.getPackageManager();
        // The system package list is built from every installed application that carries
        // FLAG_SYSTEM.
        List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        if (appList != null && appList.size() > 0) {
            Collections.sort(appList, new ApplicationInfo.DisplayNameComparator(pm));
            List<String> systemPkgList = new ArrayList<String>();
            for (ApplicationInfo appInfo : appList) {
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    systemPkgList.add(appInfo.packageName);
                }
            }
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String topActivity = "";
            // From Lollipop on, getRunningTasks gives a limited view, so the process list is used
            // instead.
            if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.LOLLIPOP) {
                topActivity = getForegroundProcessName(context);
            } else {
                List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
                if (taskInfoList != null && !taskInfoList.isEmpty() && taskInfoList.get(0).topActivity != null) {
                    ActivityManager.RunningTaskInfo runningTaskInfo = taskInfoList.get(0);
                    topActivity = runningTaskInfo.topActivity.getPackageName();
                }
            }
            // A null name, meaning no process matched, yields false. Otherwise the top process
            // name is matched against package names. For example, a top process
            // "com.android.settings" that is a system package returns true.
            if (topActivity != null) {
                if (topActivity.equals(context.getPackageName())) {
                    return true;
                } else {
                    for (String pkg : systemPkgList) {
                        if (pkg.equals(topActivity)) {
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }

    public static boolean isLauncherForeground(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top of the first task is checked, whatever the SDK version.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

        if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
            String topPackage = tasks.get(0).topActivity.getPackageName();
            List<String> launcherPkgList = getLauncherPackages(context);
            // If no package resolves as a home launcher, the list is empty and the result is
            // false.
            return launcherPkgList.contains(topPackage);
        }
        return false;
    }

    public static boolean isScreenLocked(Context context) {

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Reflects whether the keyguard is currently shown.
        return keyguardManager.isKeyguardLocked();
    }


    private static String getForegroundProcessName(Context context) {

        String topProcessName = null;
        Field processState = null;
        try {
            // If this lookup fails, the field stays null and each later getInt throws. That
            // exception is caught and printed, so no process matches and the method returns null.
            processState = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();

        for (int i = 0; i < appProcessInfoList.size(); i++) {
            ActivityManager.RunningAppProcessInfo process = appProcessInfoList.get(i);
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Integer state = null;
                try {
                    state = processState.getInt(process);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the first process with IMPORTANCE_FOREGROUND whose processState equals 2 is
                // taken.
                if (state != null && state == 2) {
                    topProcessName = process.processName;
                    break;
                }
            }
        }
        return topProcessName;
    }

    private static List<String> getLauncherPackages(Context context) {

        List<String> launcherPackageList = new ArrayList<String>();

        PackageManager pm = context.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        // Resolves every activity that answers MAIN with the HOME category and has
        // CATEGORY_DEFAULT. With two launchers installed, both packages end up in the list, not
        // just the chosen one.
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo info : resolveInfoList) {
            launcherPackageList.add(info.activityInfo.packageName);
        }
        return launcherPackageList;
    }

}
//屏幕前后台判断 end
