// Stand-in of the UC game SDK (outside service, not rebuilt): answers init, login, exit and pay
// through the registered receivers' @Subscribe methods, posted to the main thread.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Init succeeds for a positive game id. Login answers a session id made from the game id and the
 * current UC account. Login and pay refuse a missing activity with AliLackActivityException. Pay
 * answers unpaid unless a test's own call to {@link #setPayPaid} says so.
 */
public class UCGameSdk {
    private static final UCGameSdk sDefault = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int gameId;
    private volatile String account = "player";
    private volatile boolean payPaid;
    private volatile SDKParams lastPayParams;

    public static UCGameSdk defaultSdk() {
        return sDefault;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) {
        Object info = params == null ? null : params.get("gameParams");
        int id = info instanceof ParamInfo ? ((ParamInfo) info).getGameId() : 0;
        if (activity == null || id <= 0) {
            gameId = 0;
            post(2, null);
        } else {
            gameId = id;
            post(1, null);
        }
    }

    /**
     * This stub shows no login screen. An initialized SDK posts a session id built from the game
     * id and the current account, so game id 123 with the default account gives uc-123-player.
     */
    public void login(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("activity is null");
        }
        if (gameId <= 0) {
            post(5, "sdk not initialized");
        } else {
            post(4, sessionId());
        }
    }

    public void exit(Activity activity, SDKParams params) {
        post(15, "exit");
    }

    public void pay(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        lastPayParams = params;
        if (gameId <= 0) {
            throw new AliNotInitException("sdk not initialized");
        }
        if (activity == null) {
            throw new AliLackActivityException("activity is null");
        }
        for (String key : new String[]{"order_amount", "cp_order_id", "notify_url"}) {
            if (params.get(key) == null) {
                throw new IllegalArgumentException(key + " is required");
            }
        }
        // This stub shows no payment screen. The result depends only on the last setPayPaid call,
        // which defaults to unpaid. A paid result echoes the order, so cp_order_id A1 gives
        // order_id ucA1.
        if (payPaid) {
            Bundle result = new Bundle();
            result.putString("order_id", "uc" + params.get("cp_order_id"));
            result.putString("order_amount", String.valueOf(params.get("order_amount")));
            post(7, result);
        } else {
            post(8, "order not paid");
        }
    }

    /** Test side: the user switches to another UC account from the SDK's own UI. */
    public void switchAccount(String newAccount) {
        account = newAccount;
        post(23, sessionId());
    }

    /** Test side: whether the next payments are completed by the user. */
    public void setPayPaid(boolean paid) {
        payPaid = paid;
    }

    /** Test side: the params of the last pay call. */
    public SDKParams getLastPayParams() {
        return lastPayParams;
    }

    private String sessionId() {
        return "uc-" + gameId + "-" + account;
    }

    private void post(final int event, final Object arg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : receivers) {
                    deliver(receiver, event, arg);
                }
            }
        });
    }

    private static void deliver(SDKEventReceiver receiver, int event, Object arg) {
        for (Class<?> c = receiver.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Subscribe s = m.getAnnotation(Subscribe.class);
                if (s == null || s.event() != event) {
                    continue;
                }
                try {
                    m.setAccessible(true);
                    if (m.getParameterTypes().length == 0) {
                        m.invoke(receiver);
                    } else {
                        m.invoke(receiver, arg);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
