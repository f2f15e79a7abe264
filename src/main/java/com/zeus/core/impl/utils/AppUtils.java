/*
 * App-level helpers: the app's label, version and signing digest from PackageManager; telling the
 * main process and the host game's activity apart; and ending the process by restart, data wipe or
 * plain exit. The methods share no state. Those that take no argument reach the current activity
 * through ZeusPlatform.
 */
package com.zeus.core.impl.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.crypto.Signer;
import com.zeus.log.api.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class AppUtils {

    private static final String TAG = "AppUtils";

    private AppUtils() {
    }

    public static String getAppName(Context context) {
        // loadLabel resolves the label to the displayed name, not a resource id.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package without a version name gives "" rather than null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version name as one header field: without '/' and spaces, "" when absent.
     */
    public static String handleVersionName(String versionName) {
        // Example: "1.2 beta/3" becomes "1.2beta3".
        return versionName == null ? "" : versionName.replace("/", "").replace(" ", "");
    }

    /**
     * MD5 (upper-case hex) of the app's first signing certificate, "" when there is none.
     */
    public static String getSign(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            // Locale.US keeps the upper-casing the same on every device locale.
            return Signer.toHex(digest).toUpperCase(Locale.US);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            LogUtils.w(TAG, "[getSign] " + e);
            return "";
        }
    }

    public static boolean isMainProcess(Context context) {
        // Only a process whose name equals the package name is the main one, so processes named
        // with a ":suffix" give false.
        return context.getPackageName().equals(Application.getProcessName());
    }

    /**
     * True when the activity in front is the host game's (not one of the SDK's own screens).
     */
    public static boolean isGameActivity() {
        Activity activity = ZeusPlatform.getInstance().getActivity();
        // Any activity class under com.zeus. counts as the SDK's own, and having no activity gives
        // false.
        return activity != null && !activity.getClass().getName().startsWith("com.zeus.");
    }

    /**
     * Asks the system to wipe this app's data (after account deletion); false when refused.
     */
    public static boolean requestDestroyedAppDataClear(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager gives false without asking the system.
        return manager != null && manager.clearApplicationUserData();
    }

    /**
     * Starts the app again from its launcher activity and ends this process.
     */
    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task, without the
            // old activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        // The process ends even when no launch intent was found, so the app then just closes.
        activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }

    public static void exitApp() {
        Activity activity = ZeusPlatform.getInstance().getActivity();
        if (activity != null) {
            // Without a current activity, the process is still killed.
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }
}
