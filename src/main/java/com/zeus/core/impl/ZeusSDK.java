/*
 * Process-wide singleton that holds the application context and the helpers other SDK classes
 * call. It provides a main-thread Handler, one daemon worker thread, getters that read
 * service-config params through ParamsUtils on every call, and the list of runtime permissions to
 * request. init must run before anything reads the context, which is null until then. Privacy
 * consent comes from ZeusCache, and the pay platform comes from the registered pay service.
 */
package com.zeus.core.impl;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.permission.PermissionHelper;
import com.zeus.core.impl.privacy.PrivacyPolicyManager;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.core.impl.utils.ParamsUtils;
import com.zeus.log.api.LogUtils;
import com.zeus.pay.impl.ifc.PayServiceAdapter;
import com.zeus.policy.api.OnPrivacyPolicyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK core: application context, main-thread and worker posting, the values of the service
 * config (SDK params, see ParamsUtils), the runtime-permission list and the privacy state.
 */
public class ZeusSDK {

    private static final String TAG = "ZeusSDK";
    private static final String SDK_VERSION_NAME = "v1.0.0";
    private static final ZeusSDK INSTANCE = new ZeusSDK();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * There is a single worker, so tasks given to post run one at a time in the order they were
     * submitted. The daemon flag means the thread does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "zeus-worker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds the permissions still to request. init fills it, removePermission drops entries, and
     * requestPermission asks for a copy of what remains.
     */
    private final List<String> permissions = new ArrayList<>();
    private Context context;

    public static ZeusSDK getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application.getApplicationContext();
        // Cleared first, so a second init does not add duplicate entries.
        permissions.clear();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        LogUtils.i(TAG, "[init] " + SDK_VERSION_NAME + ", channel=" + getChannelName());
    }

    public Context getContext() {
        return context;
    }

    /**
     * Always posts, even on the main thread, so the task runs after the current one.
     */
    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void runOnMainThread(Runnable runnable, long delayMs) {
        // The delay is in milliseconds, counted from now on the main looper.
        mainHandler.postDelayed(runnable, delayMs);
    }

    /**
     * Runs the task on the SDK's background worker.
     */
    public void post(Runnable runnable) {
        worker.execute(runnable);
    }

    public String getAppKey() {
        return ParamsUtils.getString("app_key");
    }

    /**
     * The logged-in user's id in the app (see AuthManager.getUserId), 0 before login.
     */
    public long getAppUserId() {
        // Delegates to AuthManager, so the value always matches the auth state there.
        return AuthManager.getUserId();
    }

    public String getChannelName() {
        return ParamsUtils.getString("channel_name");
    }

    public int getChannelId() {
        return ParamsUtils.getInt("channel_id");
    }

    public String getGameName() {
        return ParamsUtils.getString("game_name");
    }

    public String getGamePublisher() {
        return ParamsUtils.getString("game_publisher");
    }

    public String getPrivacyPolicyPublisher() {
        return ParamsUtils.getString("privacy_policy_publisher");
    }

    public String getNotifyUrl() {
        return ParamsUtils.getString("notify_url");
    }

    public String getSdkVersionName() {
        return SDK_VERSION_NAME;
    }

    public int getAppVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app cannot find its own package here, so the result is simply 0.
            return 0;
        }
    }

    public boolean isYunbu() {
        return ParamsUtils.getBoolean("yunbu");
    }

    public boolean isNeedPackage() {
        return ParamsUtils.getBoolean("need_package");
    }

    public boolean isOfflineGame() {
        return ParamsUtils.getBoolean("offline_game");
    }

    public boolean isSupportAutoAuth() {
        return ParamsUtils.getBoolean("support_auto_auth");
    }

    public boolean isDebugMode() {
        return ParamsUtils.getBoolean("debug_mode");
    }

    public boolean isLandscapeGame() {
        // True only for the exact lowercase text landscape; any other value, or a missing key,
        // gives false.
        return "landscape".equals(ParamsUtils.getString("GAME_ORIENTATION"));
    }

    /**
     * The platform of the pay service named "pay_service" in the service config, "" without one.
     */
    public String getPayPlatform() {
        IService service = ServiceRegistry.getInstance().getService("pay_service");
        // instanceof is false for null too, so a missing service and a service of another type
        // both give "".
        return service instanceof PayServiceAdapter ? ((PayServiceAdapter) service).getPayPlatform() : "";
    }

    public String getPrivacyPolicyUrl() {
        return ParamsUtils.getString("privacy_policy_url");
    }

    public String getUserProtocolUrl() {
        return ParamsUtils.getString("user_protocol_url");
    }

    public String getChildPrivacyPolicyUrl() {
        return ParamsUtils.getString("child_privacy_policy_url");
    }

    public String getChildUserProtocolUrl() {
        return ParamsUtils.getString("child_user_protocol_url");
    }

    public String getThirdSdkDetailUrl() {
        return ParamsUtils.getString("third_sdk_detail_url");
    }

    public String getUserInfoListDetailUrl() {
        return ParamsUtils.getString("user_info_list_detail_url");
    }

    public void removePermission(String permission) {
        // Removes one occurrence; a permission that is not on the list is ignored.
        permissions.remove(permission);
    }

    /**
     * Asks for the permissions still on the list; the listener runs once they are answered, or at
     * once when none is missing.
     */
    public void requestPermission(Activity activity, PermissionHelper.GrantListener listener) {
        // Passes a copy, so a removePermission call during a request does not change that
        // request's list.
        PermissionHelper.requestPermissions(activity, new ArrayList<>(permissions), listener);
    }

    /**
     * Logs the launch intent, so a start from a game centre (which adds its own extras) shows in
     * the log.
     */
    public void checkStartFromGameCenter(Intent intent) {
        // A null intent, or one without extras, logs null for the keys instead of failing.
        Bundle extras = intent != null ? intent.getExtras() : null;
        LogUtils.i(TAG, "[checkStartFromGameCenter] " + intent + ", extras="
                + (extras != null ? extras.keySet() : null));
    }

    public boolean isAgreePrivacyPolicy() {
        // Same stored flag PrivacyPolicyManager.setPolicyAgreed writes.
        return ZeusCache.getInstance().getBoolean("core_privacy_policy_is_agree");
    }

    public void showPrivacyPolicy(Activity activity, boolean custom, OnPrivacyPolicyListener listener) {
        // activity must not be null, because its class name is read before the request.
        LogUtils.d(TAG, "[showPrivacyPolicy] " + activity.getClass().getName());
        PrivacyPolicyManager.requestPolicy(activity, listener);
    }
}
