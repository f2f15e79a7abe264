package com.zeus.core.impl;

import android.app.Application;
import android.content.Context;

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
import com.zeus.core.impl.utils.ParamsUtils;

/**
 * The host application that starts the SDK: service config, the channel's application adapter,
 * the services, the activity tracking, and the start-up that waits for privacy agreement.
 */
public class ZeusApplication extends Application {

    private ZeusApplicationAdapter adapter;
    private boolean startedAfterAgree;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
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
        ZeusSDK.getInstance().init(this);
        ActivityLifecycleManager.getInstance().register(this);
        ServiceRegistry.getInstance().init(this);
        // Hook: RequestManager.init and VideoAdHelper.init join here with their issues.
        HttpRequester.init(this);
        NetworkStateListener.register();
        PrivacyPolicyManager.registerLifecycleListener();
        AuthManager.registerLifecycleListener();
        RealNameManager.registerLifecycleListener();
        AccountManager.init();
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
            adapter.onProxyCreate(this);
        }
    }

    private void startAfterAgree() {
        PrivacyPolicyManager.initSdkAfterAgree();
        OaidManager.init(this);
    }
}
