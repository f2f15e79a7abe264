/*
 * Singleton registered as the application's activity callbacks. currentActivity follows creates,
 * resumes and destroys of any activity, while listener dispatch is filtered by class name, so only
 * the activity named by ZeusPrivacyActivity.GAME_ACTIVITY reaches listeners. Every destroyed
 * activity is also handed to AccountDestroyManager, before that filter.
 */
package com.zeus.core.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zeus.core.impl.account.AccountDestroyManager;
import com.zeus.core.impl.base.activity.ZeusPrivacyActivity;
import com.zeus.core.impl.base.lifecycle.ActivityLifecycleAdapter;
import com.zeus.log.api.LogUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows every activity of the host app: keeps the current one (for ZeusPlatform.getActivity)
 * and hands the game activity's resume, pause and destroy on to the registered listeners; the
 * SDK's own and a channel's activities are not the game.
 */
public class ActivityLifecycleManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ActivityLifecycleManager";
    private static final ActivityLifecycleManager INSTANCE = new ActivityLifecycleManager();

    /**
     * Copy-on-write, so a listener may add or remove listeners while a dispatch loop runs without
     * a ConcurrentModificationException.
     */
    private final List<ActivityLifecycleAdapter> listeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public static ActivityLifecycleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts following the given application's activities; listeners of an earlier application
     * are dropped.
     */
    public void register(Application application) {
        // currentActivity is reset too, so nothing from an earlier application survives.
        currentActivity = null;
        listeners.clear();
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addActivityLifecycleListener(ActivityLifecycleAdapter listener) {
        // Null and duplicate listeners are ignored, so each listener gets one callback per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeActivityLifecycleListener(ActivityLifecycleAdapter listener) {
        listeners.remove(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Set on create as well as on resume, so getActivity has a value before the first
        // onResume.
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogUtils.d(TAG, "[onResume] " + activity.getClass().getName());
        currentActivity = activity;
        for (ActivityLifecycleAdapter listener : gameListeners(activity)) {
            listener.onResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleAdapter listener : gameListeners(activity)) {
            listener.onPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only if the destroyed activity is the current one, so an older activity
        // finishing behind the front one leaves it in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
        AccountDestroyManager.onActivityDestroyed(activity);
        for (ActivityLifecycleAdapter listener : gameListeners(activity)) {
            listener.onDestroy();
        }
    }

    private List<ActivityLifecycleAdapter> gameListeners(Activity activity) {
        // Matches the exact class name, so a subclass or any other activity gets the empty list
        // and no listener is called.
        return ZeusPrivacyActivity.GAME_ACTIVITY.equals(activity.getClass().getName())
                ? listeners : Collections.<ActivityLifecycleAdapter>emptyList();
    }
}
