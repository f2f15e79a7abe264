/*
 * Handles a successful pre-login verification by storing the response in the encrypted pending
 * record, found by request id. A null record back from the store means the request was superseded,
 * and the response is dropped. If the user is still logged out in the same session and app, the
 * caller gets the age recalculated for today. If the user has since logged in to the same app as
 * the record's claimed user id, a status query without a listener runs so the binding path can
 * attach the result.
 */
package com.zeus.core.impl.realname;

import android.text.TextUtils;

import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.log.api.LogUtils;

class VerifySuccessTask implements Runnable {
    final VerifyCallback verifyCallback;
    final String response;

    VerifySuccessTask(VerifyCallback verifyCallback, String response) {
        this.verifyCallback = verifyCallback;
        this.response = response;
    }

    @Override
    public void run() {
        PendingCertificationStore.CertificationRecord certificationRecord;
        try {
            // The value of the result is the updated record. A null value is logged as a
            // superseded request and ends processing.
            CertResult saveResult = RealNameManager.encryptedStore.saveProfile(verifyCallback.task.appKey, verifyCallback.record.requestId, response);
            if (!saveResult.isSuccess()) {
                LogUtils.w(RealNameManager.TAG, "[real name before login response/cache failed] appKey=" + verifyCallback.task.appKey);
                // The same staleness test as the failure path decides whether the caller hears
                // about the save failure.
                if (!AuthManager.isAuthorized() && verifyCallback.task.snapshot == RealNameManager.sessionId && TextUtils.equals(verifyCallback.task.appKey, LoginManager.getLoginAppKey()) && verifyCallback.task.callback != null) {
                    verifyCallback.task.callback.onFailed(-1, ResourceStringUtils.get("zeus_realname_save_failed"));
                    return;
                }
                return;
            }
            certificationRecord = (PendingCertificationStore.CertificationRecord) saveResult.getValue();
        } catch (RuntimeException e) {
            LogUtils.e(RealNameManager.TAG, "[real name before login response/cache failed] appKey=" + verifyCallback.task.appKey + ",requestId=" + verifyCallback.record.requestId, e);
            if (!AuthManager.isAuthorized() && verifyCallback.task.snapshot == RealNameManager.sessionId && TextUtils.equals(verifyCallback.task.appKey, LoginManager.getLoginAppKey()) && verifyCallback.task.callback != null) {
                verifyCallback.task.callback.onFailed(-1, ResourceStringUtils.get("zeus_realname_save_failed"));
            }
            return;
        }
        if (certificationRecord == null) {
            LogUtils.d(RealNameManager.TAG, "[real name superseded verification ignored] appKey=" + verifyCallback.task.appKey + ",requestId=" + verifyCallback.record.requestId);
            return;
        }
        LogUtils.d(RealNameManager.TAG, "[real name before login verified; binding not yet confirmed] appKey=" + verifyCallback.task.appKey + ",requestId=" + verifyCallback.record.requestId + ",claimedUserId=" + certificationRecord.userId);
        // The success event is tracked only for a caller who is still logged out in the same
        // session and app, even when no callback was given.
        if (!AuthManager.isAuthorized() && verifyCallback.task.snapshot == RealNameManager.sessionId && TextUtils.equals(verifyCallback.task.appKey, LoginManager.getLoginAppKey())) {
            EventTracker.getInstance().trackEvent("real_name_certification_request_success");
            if (verifyCallback.task.callback != null) {
                VerificationResult profile = VerificationResult.parse(certificationRecord.profile);
                if (profile == null) {
                    verifyCallback.task.callback.onFailed(-1, ResourceStringUtils.get("zeus_realname_profile_unavailable"));
                    return;
                } else {
                    // The age is recalculated for the current day through withAgeOn before it is
                    // reported.
                    verifyCallback.task.callback.onSuccess(profile.withAgeOn(VerificationResult.todayString()).age);
                    return;
                }
            }
        } else if (AuthManager.isAuthorized() && certificationRecord.userId == AuthManager.getUserId() && TextUtils.equals(verifyCallback.task.appKey, LoginManager.getLoginAppKey())) {
            RealNameManager.queryCertification(null);
        }
    }
}
