/*
 * Runs a real-name check for a user who is not logged in yet. It first checks that nothing changed
 * since submission, then needs a session UUID, and then writes an encrypted pending record for the
 * app key. Only after that does it send the name and ID card to the server, with a VerifyCallback
 * holding this task and the record. When a callback is given, each early exit reports code -1 with
 * a localized message.
 */
package com.zeus.core.impl.realname;

import android.text.TextUtils;

import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.log.api.LogUtils;

class PreLoginVerifyTask implements Runnable {
    final Callback callback;
    /**
     * Value of RealNameManager.sessionId at submission. A later invalidateSession makes this task
     * and its callbacks stale.
     */
    final long snapshot;
    final String appKey;
    final String name;
    final String idCard;

    PreLoginVerifyTask(long snapshot, String appKey, String name, String idCard, Callback callback) {
        this.snapshot = snapshot;
        this.appKey = appKey;
        this.name = name;
        this.idCard = idCard;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Any of these voids the request: a login since submission, a session bump, a changed
        // login app key, or an empty name or ID card.
        if (AuthManager.isAuthorized() || snapshot != RealNameManager.sessionId || !TextUtils.equals(appKey, LoginManager.getLoginAppKey()) || TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
            if (callback != null) {
                callback.onFailed(-1, ResourceStringUtils.get("zeus_realname_account_changed"));
                return;
            }
            return;
        }
        String uuid = RealNameIdentifiers.getSessionUuid();
        if (TextUtils.isEmpty(uuid)) {
            if (callback != null) {
                callback.onFailed(-1, ResourceStringUtils.get("zeus_realname_ai_unavailable"));
                return;
            }
            return;
        }

        PendingCertificationStore.CertificationRecord record;

        try {
            // The pending record is written before the network call so the response has a record
            // to update by requestId. If this write fails, nothing is sent.
            CertResult result = RealNameManager.encryptedStore.createPending(appKey, name, idCard);
            if (!result.isSuccess()) {
                LogUtils.w(RealNameManager.TAG, "[real name before login cache failed] appKey=" + appKey);
                if (callback != null) {
                    callback.onFailed(-1, ResourceStringUtils.get("zeus_realname_save_failed"));
                    return;
                }
                return;
            }
            record = (PendingCertificationStore.CertificationRecord) result.getValue();
            LogUtils.d(RealNameManager.TAG, "[real name before login started; no userId] appKey=" + appKey + ",requestId=" + record.requestId);
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onFailed(-1, ResourceStringUtils.get("zeus_realname_save_failed"));
                return;
            }
            return;
        }
        EventTracker.getInstance().trackEvent("real_name_certification_request");
        // Dashes are stripped from the UUID to form the request key. The record travels with the
        // callback so the response handlers can find or clean it up.
        ServerApi.verifyRealName(appKey, uuid.replace("-", ""), name, idCard, new VerifyCallback(this, record));
    }
}
