/*
 * Bootstraps the SDK inside the host app's process. attachBaseContext loads the service config
 * first, then creates the channel's adapter named by the application_adapter param and passes it
 * the base context. onCreate sets up the core, services, switches, networking and the privacy,
 * auth and real-name lifecycle listeners, then hands over to the adapter. Work that needs privacy
 * consent waits for the first activity resume after consent has been given.
 */
package com.zeus.core.impl;

import android.app.Application;
import android.content.Context;

import com.zeus.abtesting.sync.AbTestingManager;
import com.zeus.ads.api.f.VideoAdHelper;
import com.zeus.core.api.base.ZeusApplicationAdapter;
import com.zeus.core.impl.account2.AccountManager;
import com.zeus.core.impl.base.lifecycle.ActivityLifecycleAdapter;
import com.zeus.core.impl.check.OaidManager;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.net.HttpRequester;
import com.zeus.core.impl.net.NetworkStateListener;
import com.zeus.core.impl.privacy.PrivacyPolicyManager;
import com.zeus.core.impl.realname.RealNameManager;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.core.impl.utils.ParamsUtils;
import com.zeus.switchconfig.cache.SwitchConfigCache;
import com.zeus.switchconfig.net.SwitchConfigLoader;

/**
 * The host application that starts the SDK: service config, the channel's application adapter,
 * the services, the activity tracking, and the start-up that waits for privacy agreement.
 */
public class ZeusApplication extends Application {

    /**
     * Null when ServiceRegistry.newInstance gives no instance; both forwarding calls check for
     * that.
     */
    private ZeusApplicationAdapter adapter;
    /**
     * Set on the first resume that sees consent, so startAfterAgree runs at most once per process.
     */
    private boolean startedAfterAgree;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run before anything reads a param, because the adapter's class name on the next
        // line comes from the config.
        ServiceConfig.loadConfig(base);
        adapter = ServiceRegistry.newInstance(ParamsUtils.getString("application_adapter"),
                ZeusApplicationAdapter.class);
        if (adapter != null) {
            adapter.onProxyAttachBaseContext(this, base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first because it sets the context that ZeusCache and ZeusEventManager read.
        ZeusSDK.getInstance().init(this);
        VideoAdHelper.init(this);
        ActivityLifecycleManager.getInstance().register(this);
        // The net service's init starts RequestManager.
        ServiceRegistry.getInstance().init(this);
        // The last launch's switches at once, the backend's when they arrive.
        SwitchConfigCache.loadFromCache(ZeusStorageManager.getInstance());
        // Runs after the cache load, so the cached switches are in place before the backend's
        // reply replaces them.
        SwitchConfigLoader.load(ZeusStorageManager.getInstance());
        HttpRequester.init(this);
        NetworkStateListener.register();
        PrivacyPolicyManager.registerLifecycleListener();
        AuthManager.registerLifecycleListener();
        RealNameManager.registerLifecycleListener();
        AccountManager.init();
        // This listener sees every resume; the flag and the consent check together pick the first
        // resume once consent is stored, whether from this launch or an earlier one.
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onResume() {
                // The first activity shown once privacy is agreed (now or at an earlier launch).
                if (!startedAfterAgree && ZeusSDK.getInstance().isAgreePrivacyPolicy()) {
                    startedAfterAgree = true;
                    startAfterAgree();
                }
            }
        });
        if (adapter != null) {
            // Runs after all SDK set-up, so the adapter's onCreate sees the services already
            // initialised.
            adapter.onProxyCreate(this);
        }
    }

    /**
     * Runs the privacy manager's post-consent init before the OAID, A/B group and ad tracking
     * start, which are all held back until consent.
     */
    private void startAfterAgree() {
        PrivacyPolicyManager.initSdkAfterAgree();
        OaidManager.init(this);
        AbTestingManager.getInstance().fetchGroup();
        AdTrackingStarter.start(this);
    }
}
