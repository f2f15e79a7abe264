/*
 * Connects the game to the UC game SDK for init, login, account switching, payment and exit, and
 * is called through the getInstance singleton by UCUserService and UCPayService. initSDK should
 * run before initUCSDK, because initUC sends the game id and orientation that initSDK reads. Init,
 * login and pay outcomes come back to the private UCSDKEventReceiver. Its handlers update the
 * shared flags mInit, mInitFailed, mLogining and mLogined, answer the stored login or pay listener
 * and then clear it. A login asked for before init, or a payment asked for before login, waits in
 * fields until the matching success handler picks it up.
 */
package com.zeus.ucsingle;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.zeus.analytics.impl.ifc.entity.LoginEvent;
import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ActivityLifecycleManager;
import com.zeus.core.impl.DebugLogManager;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.LogResult;
import com.zeus.core.impl.base.LogType;
import com.zeus.core.impl.base.lifecycle.ActivityLifecycleAdapter;
import com.zeus.core.impl.utils.AppUtils;
import com.zeus.core.impl.utils.ParamsUtils;
import com.zeus.log.api.LogUtils;
import com.zeus.pay.impl.ifc.ChannelPayAnalytics;
import com.zeus.pay.impl.ifc.OnChannelPayListener;
import com.zeus.pay.impl.ifc.entity.ChannelPayResult;
import com.zeus.pay.impl.ifc.entity.PayInfo;
import com.zeus.user.impl.ifc.ChannelLoginAnalytics;
import com.zeus.user.impl.ifc.OnChannelLoginListener;
import com.zeus.user.impl.ifc.ZeusUserManager;
import com.zeus.user.impl.ifc.entity.ChannelUserInfo;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class UCSDK {
    private final static String TAG = UCSDK.class.getName();

    /**
     * Written by the init event handlers. Read by login and by the lifecycle hooks.
     */
    private volatile boolean mInit = false;
    /**
     * Set by the init-failure event. A login after it starts init again and gets its outcome.
     */
    private boolean mInitFailed;
    /**
     * Set when login is asked for before init has succeeded; the init handlers clear it and then
     * either run that login or fail it.
     */
    private boolean mToLogin;
    /**
     * The one listener waiting for a login result; it is set to null once answered, so each
     * listener gets at most one result.
     */
    private OnChannelLoginListener mLoginListener;
    /**
     * Listener for the current payment, answered once by a pay handler or an error path in realPay
     * and then cleared.
     */
    private OnChannelPayListener mOnPayListener;
    /**
     * A payment asked for before login, held until onLoginSucc runs it; the receiver keeps its own
     * separate mPayInfo for the payment in progress.
     */
    private PayInfo mPayInfo;
    /**
     * Sent as app_name with every payment; filled by initUCSDK.
     */
    private static String mAppName;
    /**
     * Used as the pay platform, as the user's channel name and as the analytics platform.
     */
    private static final String PAY_PLATFORM = "uc";
    private UCOrientation mOrientation;
    private int mGameId;
    /**
     * One receiver instance for every registration, so unregistering removes the same object that
     * was registered.
     */
    private UCSDKEventReceiver mSDKEventReceiver = new UCSDKEventReceiver();
    /**
     * True from the start of a UC login until its success or failure event, or until the call
     * throws.
     */
    private boolean mLogining = false;
    /**
     * Set by the first successful login, and nothing in this class clears it; once it is true, pay
     * goes straight to realPay.
     */
    private boolean mLogined = false;

    private static UCSDK sInstance;

    public static UCSDK getInstance() {
        if (sInstance == null) {
            synchronized (UCSDK.class) {
                if (sInstance == null) {
                    sInstance = new UCSDK();
                }
            }
        }
        return sInstance;
    }

    public String getPayPlatform() {
        return PAY_PLATFORM;
    }

    public void initSDK() {
        ZeusSDK.getInstance().removePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ZeusSDK.getInstance().removePermission(Manifest.permission.READ_PHONE_STATE);

        parseSDKParams();

        // The receiver is unregistered on the game activity's destroy only if init succeeded, and
        // registered again when a recreated game activity resumes.
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onResume() {
                if (mInit) {
                    UCGameSdk.defaultSdk().registerSDKEventReceiver(mSDKEventReceiver);
                }
            }

            @Override
            public void onDestroy() {
                if (mInit) {
                    UCGameSdk.defaultSdk().unregisterSDKEventReceiver(mSDKEventReceiver);
                }
            }
        });
    }

    /**
     * Orientation matches case-insensitively, so "Landscape" gives LANDSCAPE, while null, empty or
     * "portrait" all give PORTRAIT.
     */
    private void parseSDKParams() {
        mGameId = ParamsUtils.getInt("UC_GAMEID");
        String orientation = ParamsUtils.getString("GAME_ORIENTATION");
        if ("landscape".equalsIgnoreCase(orientation)) {
            mOrientation = UCOrientation.LANDSCAPE;
        } else {
            mOrientation = UCOrientation.PORTRAIT;
        }
    }

    /**
     * Runs after privacy agreement through UCUserService, and registers the receiver before initUC
     * so the init events can reach it. mInit stays false until the init-success event, so only
     * calls after that event are skipped.
     */
    public void initUCSDK() {
        if (!mInit) {
            LogUtils.i(TAG, "[uc plugin init] v4.0.7");
            mAppName = AppUtils.getAppName(ZeusSDK.getInstance().getContext());
            UCGameSdk.defaultSdk().registerSDKEventReceiver(mSDKEventReceiver);
            initUC();
        }
    }

    /**
     * Called by initUCSDK, by login after a failed init and by pay before login. The result is
     * reported through onInitSucc or onInitFailed, and an exception here is only logged and
     * reaches no listener.
     */
    private void initUC() {
        try {
            DebugLogManager.log(LogType.PAY_PLAT, LogResult.UNKNOWN, getPayPlatform() + "正在初始化...");
            LogUtils.i(TAG, "[uc sdk init] ");
            ParamInfo gameParamInfo = new ParamInfo();
            gameParamInfo.setGameId(mGameId);
            gameParamInfo.setOrientation(mOrientation);

            SDKParams sdkParams = new SDKParams();
            sdkParams.put("gameParams", gameParamInfo);
            UCGameSdk.defaultSdk().initSdk(ZeusPlatform.getInstance().getActivity(), sdkParams);
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception", e);
        }
    }

    /**
     * A non-null listener replaces the stored one, and null keeps the previous one. Before init,
     * login is deferred and rerun by onInitSucc; after a failed init, init runs again first. While
     * a login is in flight, further calls return without starting another.
     */
    public void login(OnChannelLoginListener listener) {
        if (listener != null) {
            mLoginListener = listener;
        }
        if (!mInit) {
            mToLogin = true;
            if (mInitFailed) {
                initUC();
            }
            return;
        }

        if (mLogining) {
            LogUtils.d(TAG, "[logining...] ");
            return;
        }

        mLogining = true;
        try {
            // The start event carries an empty user id because no UC account is known at this
            // point.
            LoginEvent event = new LoginEvent();
            event.setUserId("");
            event.setEvent("channel_login_start");
            ChannelLoginAnalytics.loginAnalytics(event);
            Activity activity = ZeusPlatform.getInstance().getActivity();
            // Login runs with null params; onLoginSucc or onLoginFailed delivers the result and
            // clears mLogining.
            UCGameSdk.defaultSdk().login(activity, null);
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception", e);
            mLogining = false;
            if (mLoginListener != null) {
                mLoginListener.onLoginFailed(301, e.getMessage());
                mLoginListener = null;
            }
        }
    }

    /**
     * Pays at once after a successful login. Before that, the order and listener are stored,
     * replacing any earlier stored pair, and initUC runs; pay does not call login itself.
     */
    public void pay(PayInfo payInfo, OnChannelPayListener payListener) {
        LogUtils.d(TAG, "[to uc pay] " + payInfo);
        if (mLogined) {
            realPay(payInfo, payListener);
        } else {
            mPayInfo = payInfo;
            mOnPayListener = payListener;
            initUC();
        }
    }

    /**
     * A non-null listener replaces the stored one, and a null one keeps it, which is how
     * onLoginSucc resumes a stored payment.
     */
    private void realPay(PayInfo payInfo, OnChannelPayListener payListener) {
        if (payListener != null) {
            mOnPayListener = payListener;
        }
        LogUtils.d(TAG, "[start pay] ");
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("app_name", mAppName);
        sdkParams.put("product_name", payInfo.getPayParams().getProductName());
        // The price is divided by 100 and formatted with two decimals: 648 gives "6.48" and 5
        // gives "0.05".
        sdkParams.put("order_amount", new DecimalFormat("0.00").format(payInfo.getPayParams().getPrice() / 100.0f));
        sdkParams.put("notify_url", ZeusSDK.getInstance().getNotifyUrl());
        sdkParams.put("attach_info", payInfo.getPayParams().getDeveloperPayload());
        sdkParams.put("cp_order_id", payInfo.getZeusOrderId());
        try {
            // Set before the SDK call so the pay handlers report against this order and not an
            // earlier one.
            mSDKEventReceiver.setPayParams(payInfo);
            Activity activity = ZeusPlatform.getInstance().getActivity();
            UCGameSdk.defaultSdk().pay(activity, sdkParams);
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "[pay params error] " + e.getMessage());
            if (mOnPayListener != null) {
                mOnPayListener.onPayFailed(12003, e.getMessage());
                mOnPayListener = null;
            }
            ChannelPayAnalytics.payAnalytics(PAY_PLATFORM, "channel_pay_failed", payInfo, null);
        } catch (AliNotInitException e) {
            LogUtils.e(TAG, "[uc sdk not init] " + e.getMessage());
            if (mOnPayListener != null) {
                mOnPayListener.onPayFailed(12003, e.getMessage());
                mOnPayListener = null;
            }
            ChannelPayAnalytics.payAnalytics(PAY_PLATFORM, "channel_pay_failed", payInfo, null);
        } catch (AliLackActivityException e) {
            LogUtils.e(TAG, "[activity is null] " + e.getMessage());
            if (mOnPayListener != null) {
                mOnPayListener.onPayFailed(12003, e.getMessage());
                mOnPayListener = null;
            }
            ChannelPayAnalytics.payAnalytics(PAY_PLATFORM, "channel_pay_failed", payInfo, null);
        }
    }

    private class UCSDKEventReceiver extends SDKEventReceiver {
        private PayInfo mPayInfo;

        void setPayParams(PayInfo payInfo) {
            mPayInfo = payInfo;
        }

        @Subscribe(event = 1)
        private void onInitSucc() {
            LogUtils.d(TAG, "[uc sdk init success] ");
            DebugLogManager.log(LogType.PAY_PLAT, LogResult.OK, getPayPlatform() + "初始化成功");
            // mInitFailed is not reset here, which does not affect login because login checks
            // mInit first.
            mInit = true;
            if (mToLogin) {
                mToLogin = false;
                // mToLogin is cleared before the deferred login re-enters login with the stored
                // listener, so that login runs once.
                login(mLoginListener);
            }
        }

        @Subscribe(event = 2)
        private void onInitFailed() {
            LogUtils.d(TAG, "[uc sdk init failed] ");
            DebugLogManager.log(LogType.PAY_PLAT, LogResult.ERROR, getPayPlatform() + "初始化失败！");
            mInit = false;
            mInitFailed = true;
            // Without a deferred login nothing is reported; the next login call sees mInitFailed
            // and starts init again.
            if (mToLogin) {
                mToLogin = false;
                if (mLoginListener != null) {
                    mLoginListener.onLoginFailed(301, "no init uc sdk");
                    mLoginListener = null;
                }
            }
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            LogUtils.i(TAG, "[login success] ");
            LoginEvent event = new LoginEvent();
            event.setUserId("");
            event.setEvent("channel_login_return_success");
            ChannelLoginAnalytics.loginAnalytics(event);
            mLogining = false;
            mLogined = true;
            if (mLoginListener != null) {
                ChannelUserInfo userInfo = new ChannelUserInfo();
                userInfo.setChannelName(PAY_PLATFORM);
                userInfo.setChannelUserId("");
                userInfo.setChannelUserName("");
                // No user id or name is given; the sid from the SDK goes in as extra info.
                userInfo.setChannelExtraInfo(sid);
                mLoginListener.onLoginSuccess(userInfo);
                mLoginListener = null;
            }
            // A payment requested before login is resumed here.
            if (UCSDK.this.mPayInfo != null) {
                realPay(UCSDK.this.mPayInfo, mOnPayListener);
                // Cleared after realPay, so the stored order starts once; realPay has already
                // copied it into the receiver's own field.
                UCSDK.this.mPayInfo = null;
            }
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            LogUtils.e(TAG, "[login failed] " + msg);
            LoginEvent event = new LoginEvent();
            event.setUserId("");
            event.setEvent("channel_login_return_failed");
            event.setDetail("[login failed] " + "msg=" + msg);
            ChannelLoginAnalytics.loginAnalytics(event);
            mLogining = false;
            if (mLoginListener != null) {
                // Only this exact message ends the attempt with 301. Any other message starts
                // login again with the same listener, so retries go on until a success or that
                // message. With no listener, the failure stops here.
                if (msg.equals("当前游戏无法使用登录")) {
                    mLoginListener.onLoginFailed(301, msg);
                    mLoginListener = null;
                } else {
                    login(mLoginListener);
                }
            }
        }

        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String sid) {
            LogUtils.i(TAG, "[onAccountSwitchRequest] " + sid);

            ChannelUserInfo userInfo = new ChannelUserInfo();
            userInfo.setChannelName(PAY_PLATFORM);
            userInfo.setChannelUserId("");
            userInfo.setChannelUserName("");
            userInfo.setChannelExtraInfo(sid);
            // Reports the new session to ZeusUserManager directly and leaves the login flags and
            // listener untouched.
            ZeusUserManager.onSwitchUserAccount(userInfo);
        }

        @Subscribe(event = 7)
        private void onPaySucc(Bundle result) {
            result.putString("result", "00");
            LogUtils.i(TAG, "[pay success] " + result);
            if (mOnPayListener != null) {
                ChannelPayResult payResult = new ChannelPayResult();
                // Uses the receiver's mPayInfo, which realPay set for this order.
                payResult.setOrderId(mPayInfo.getPayParams().getOrderId());
                payResult.setZeusOrderId(mPayInfo.getZeusOrderId());
                payResult.setProductId(mPayInfo.getPayParams().getProductId());
                payResult.setProductName(mPayInfo.getPayParams().getProductName());
                payResult.setDeveloperPayload(mPayInfo.getPayParams().getDeveloperPayload());
                mOnPayListener.onPaySuccess(payResult);
                mOnPayListener = null;
            }
            ChannelPayAnalytics.payAnalytics(PAY_PLATFORM, "channel_return_success", mPayInfo, null);
        }

        @Subscribe(event = 8)
        private void onPayFailed(String msg) {
            LogUtils.e(TAG, "[Pay failed] " + msg);
            if (mOnPayListener != null) {
                mOnPayListener.onPayFailed(12003, msg);
                mOnPayListener = null;
            }
            String extrasParams = null;
            try {
                // The analytics extras are {"code":-1,"msg":msg}; if building the JSON throws, the
                // extras stay null.
                JSONObject object = new JSONObject();
                object.put("code", -1);
                object.put("msg", msg);
                extrasParams = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ChannelPayAnalytics.payAnalytics(PAY_PLATFORM, "channel_pay_failed", mPayInfo, extrasParams);
        }

        @Subscribe(event = 15)
        private void onExit(String msg) {
            // The message is ignored, and the app is closed on the main thread through
            // AppUtils.exitApp.
            ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.exitApp();
                }
            });
        }
    }

    /**
     * Starts the UC SDK exit flow for the current activity; the app itself is closed by onExit
     * when the SDK sends that event. With a null activity, or if the call throws, nothing happens
     * beyond a stack trace.
     */
    public void exit() {
        try {
            Activity activity = ZeusPlatform.getInstance().getActivity();
            if (activity != null) {
                UCGameSdk.defaultSdk().exit(activity, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
