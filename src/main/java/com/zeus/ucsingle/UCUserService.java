package com.zeus.ucsingle;

import android.content.Context;

import com.zeus.core.impl.base.PrivatePolicyCallback;
import com.zeus.core.impl.utils.StringUtils;
import com.zeus.user.impl.ifc.OnChannelLoginListener;
import com.zeus.user.impl.ifc.UserServiceAdapter;

/**
 * init only reads the config. The UC SDK starts after privacy agreement. isSupportMethod answers
 * true only for login, switchAccount, exit and userAuth.
 */
public class UCUserService extends UserServiceAdapter implements PrivatePolicyCallback {
    private String[] supportedMethods = {"login", "switchAccount", "exit", "userAuth"};

    @Override
    public void init(Context context) {
        UCSDK.getInstance().initSDK();
    }

    @Override
    public void onPrivacyPolicyAgree() {
        UCSDK.getInstance().initUCSDK();
    }

    @Override
    public void login(OnChannelLoginListener listener) {
        UCSDK.getInstance().login(listener);
    }

    /**
     * The UC login again: the account the player signs in with there is the one switched to.
     */
    @Override
    public void switchAccount(OnChannelLoginListener listener) {
        UCSDK.getInstance().login(listener);
    }

    @Override
    public void exit() {
        UCSDK.getInstance().exit();
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return StringUtils.contain(supportedMethods, methodName);
    }

}
