/*
 * Gives every IUserService method a do-nothing default, so a channel subclass overrides only what
 * its SDK offers. Calls that take a listener answer at once, on the caller's thread, with failure
 * code -1 and a fixed message. Void calls write a warning that names the method and the concrete
 * class. isSupportMethod returns false for every name, so a subclass that overrides login but not
 * isSupportMethod still reports login as unsupported.
 */
package com.zeus.user.impl.ifc;

import com.zeus.log.api.LogUtils;
import com.zeus.user.api.activities.OnGiveGoldListener;
import com.zeus.user.api.activities.OnQueryGoldListener;
import com.zeus.user.api.entity.ExtraPlayerInfo;

/**
 * Base of the channel user services: every method answers "not supported" (listeners get a
 * failure, other calls are only logged) until a channel overrides it.
 */
public abstract class UserServiceAdapter implements IUserService {

    private static final String TAG = "UserServiceAdapter";
    /**
     * One code for every unsupported call, so a listener cannot tell from the code which method
     * refused.
     */
    private static final int CODE_NOT_SUPPORTED = -1;
    private static final String NOT_SUPPORTED = "not supported by this channel";

    @Override
    public boolean isSupportMethod(String methodName) {
        return false;
    }

    @Override
    public void login(OnChannelLoginListener listener) {
        // A null listener is skipped, and the call then has no visible effect at all.
        if (listener != null) {
            listener.onLoginFailed(CODE_NOT_SUPPORTED, NOT_SUPPORTED);
        }
    }

    @Override
    public void switchAccount(OnChannelLoginListener listener) {
        if (listener != null) {
            listener.onLoginFailed(CODE_NOT_SUPPORTED, NOT_SUPPORTED);
        }
    }

    @Override
    public void logout(OnChannelLogoutListener listener) {
        if (listener != null) {
            listener.onLogoutFailed(CODE_NOT_SUPPORTED, NOT_SUPPORTED);
        }
    }

    @Override
    public void realNameCertification(OnChannelRealNameCertificationListener listener) {
        if (listener != null) {
            // This listener's failure takes no arguments, so neither the shared code nor the
            // message reaches it.
            listener.onCertificationFailed();
        }
    }

    @Override
    public void giveGold(String userCode, int gold, OnGiveGoldListener listener) {
        // userCode and gold are ignored; the failure is sent whatever the amount, zero or negative
        // included.
        if (listener != null) {
            listener.onFailed(CODE_NOT_SUPPORTED, NOT_SUPPORTED);
        }
    }

    @Override
    public void queryGold(String userCode, String orderId, OnQueryGoldListener listener) {
        if (listener != null) {
            listener.onFailed(CODE_NOT_SUPPORTED, NOT_SUPPORTED);
        }
    }

    @Override
    public void exit() {
        unsupported("exit");
    }

    @Override
    public void submitPlayerInfo(ExtraPlayerInfo info) {
        unsupported("submitPlayerInfo");
    }

    @Override
    public void gameRecommend(OnGameRecommendCallback callback) {
        unsupported("gameRecommend");
    }

    @Override
    public void reportGameState(int state) {
        unsupported("reportGameState");
    }

    @Override
    public void sendGameInfo(int type, String params) {
        unsupported("sendGameInfo");
    }

    @Override
    public void gameComment() {
        unsupported("gameComment");
    }

    @Override
    public void gameForum() {
        unsupported("gameForum");
    }

    @Override
    public void gameUpdate() {
        unsupported("gameUpdate");
    }

    @Override
    public void leisureGameSubject() {
        unsupported("leisureGameSubject");
    }

    /**
     * Logs at warn level and throws nothing. For DefaultUserService.exit the line reads "[exit]
     * not supported by this channel: com.zeus.user.impl.ifc.DefaultUserService".
     */
    private void unsupported(String method) {
        LogUtils.w(TAG, "[" + method + "] " + NOT_SUPPORTED + ": " + getClass().getName());
    }
}
