/*
 * Deduplicates account-destroy status queries so callers asking about the same account share one
 * network call. requestStatus builds a key from the resolved URL, app key, user id, request id and
 * token. A caller joins an in-flight request when the key matches and the current account object
 * and version are unchanged; otherwise a new PendingRequest is registered, a 30-second timeout is
 * posted on the main thread and the query is sent. The server reply, the timeout and any exception
 * all go through complete, which acts once and hands the result to every callback gathered so far.
 * The static pending map, locked on itself, is the only shared state.
 */
package com.zeus.core.impl.account;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.net.HttpRequester;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.log.api.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class AccountDestroyStatus {

    private static final String TAG = "AccountDestroyStatus";
    /**
     * Maps request key to its in-flight PendingRequest; every read and write happens while holding
     * this map's monitor.
     */
    private static final HashMap pending = new HashMap();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One shared query; callbacks and completed are touched only under the pending lock.
     */
    private static class PendingRequest {
        String key;
        String appKey;
        long userId;
        AuthResult account;
        long accountVersion;
        Runnable timeoutTask;
        final List callbacks = new ArrayList();
        boolean completed;
    }

    /**
     * The completed flag makes the first of success, failure, timeout or exception win; any later
     * call returns at once. Callbacks are copied and cleared inside the lock but run outside it,
     * so callback code does not hold up other threads.
     */
    private static void complete(PendingRequest req, String data, int code, String message) {
        List callbacks;
        synchronized (pending) {
            if (req.completed) {
                return;
            }
            req.completed = true;
            // The key may already point at a newer request, for example after an account change
            // replaced the entry, and that one must stay.
            if (pending.get(req.key) == req) {
                pending.remove(req.key);
            }
            callbacks = new ArrayList(req.callbacks);
            req.callbacks.clear();
        }
        // Harmless when complete was reached from the timeout itself; otherwise it keeps the
        // timeout from firing late.
        if (req.timeoutTask != null) {
            mainHandler.removeCallbacks(req.timeoutTask);
        }
        Iterator iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            RequestCallback callback = (RequestCallback) iterator.next();
            try {
                // A null message is the success signal, so failure paths must pass a non-null
                // message.
                if (message == null) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailed(code, message);
                }
            } catch (RuntimeException e) {
                LogUtils.e(TAG, "[AccountDestroy status callback failed] " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Drops every entry for this app key and user id, with two null app keys counting as equal, so
     * the next requestStatus starts a fresh call. Removed requests still complete and notify their
     * own callbacks.
     */
    public static void removePending(String appKey, long userId) {
        synchronized (pending) {
            // Iterating a copy avoids changing the map while walking its live values view.
            ArrayList snapshot = new ArrayList(pending.values());
            Iterator iterator = snapshot.iterator();
            while (iterator.hasNext()) {
                PendingRequest req = (PendingRequest) iterator.next();
                if (TextUtils.equals(appKey, req.appKey) && userId == req.userId) {
                    pending.remove(req.key);
                }
            }
        }
    }

    public static void requestStatus(String appKey, long userId, String requestId, String token, RequestCallback callback) {
        PendingRequest req = null;
        try {
            // identical requests for the same account state share one network call
            JSONArray keyArray = new JSONArray();
            keyArray.add(HttpRequester.resolveUrl("account_destroy_status"));
            keyArray.add(appKey);
            keyArray.add(userId);
            // An empty request id and a null request id give the same key.
            keyArray.add(TextUtils.isEmpty(requestId) ? null : requestId);
            keyArray.add(token);
            final String key = keyArray.toJSONString();
            final AuthResult auth = AuthManager.getCurrentAccount();
            // With no current account the version is 0, so two account-less requests with the same
            // key can share a call.
            final long accountVersion = auth == null ? 0 : auth.getVersion();
            synchronized (pending) {
                PendingRequest existing = (PendingRequest) pending.get(key);
                // The account is compared by identity. After a new login yields a new AuthResult,
                // the same key gets a new request that replaces the entry, while the old one still
                // reports to its own callbacks.
                if (existing != null && existing.account == auth && existing.accountVersion == accountVersion) {
                    if (callback != null) {
                        // A null callback joins without being notified.
                        existing.callbacks.add(callback);
                    }
                    LogUtils.d(TAG, "[AccountDestroy status request joined] userId=" + userId);
                    return;
                }
                req = new PendingRequest();
                req.key = key;
                req.appKey = appKey;
                req.userId = userId;
                req.account = auth;
                req.accountVersion = accountVersion;
                if (callback != null) {
                    req.callbacks.add(callback);
                }
                pending.put(key, req);
            }
            final PendingRequest current = req;
            req.timeoutTask = new Runnable() {
                @Override
                public void run() {
                    LogUtils.w(TAG, "[AccountDestroy shared status timeout] userId=" + current.userId);
                    complete(current, null, -1, ResourceStringUtils.get("zeus_destroy_response_missing"));
                }
            };
            // If the server answers after 30000 ms, the timeout has already completed the request
            // and the late reply is ignored.
            mainHandler.postDelayed(req.timeoutTask, 30000L);
            ServerApi.queryDestroyStatus(appKey, userId, requestId, token, new RequestCallback() {
                @Override
                public void onSuccess(String data) {
                    complete(current, data, 0, null);
                }

                @Override
                public void onFailed(int code, String message) {
                    complete(current, null, code, TextUtils.isEmpty(message) ? ResourceStringUtils.get("zeus_destroy_network_failed") : message);
                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "[AccountDestroy status request failed] error=" + Log.getStackTraceString(e));
            // A non-null req means it is registered, so complete clears the entry and notifies
            // joined callers too; before registration only this caller is told.
            if (req != null) {
                complete(req, null, -1, ResourceStringUtils.get("zeus_destroy_network_failed"));
            } else if (callback != null) {
                try {
                    callback.onFailed(-1, ResourceStringUtils.get("zeus_destroy_network_failed"));
                } catch (RuntimeException e2) {
                    LogUtils.e(TAG, "[AccountDestroy status failure callback failed] " + Log.getStackTraceString(e2));
                }
            }
        }
    }

}
