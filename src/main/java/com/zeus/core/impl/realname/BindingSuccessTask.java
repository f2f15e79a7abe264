/*
 * Stores a successful binding response in a fixed order. The profile goes to the plain per-user
 * store first, then the encrypted pending record is removed, and the query finishes with the
 * parsed age only if both steps report success. A false result or a runtime exception ends the
 * query through failOperation, which does not fall back to the cached certified state.
 */
package com.zeus.core.impl.realname;

import com.zeus.log.api.LogUtils;

class BindingSuccessTask implements Runnable {
    final BindingCallback callback;
    final String response;

    BindingSuccessTask(BindingCallback bindingCallback, String response) {
        callback = bindingCallback;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            // Saving comes before removal, so a failed save leaves the pending record available
            // for a later query to bind again.
            if (!RealNameManager.legacyStore.saveProfile(callback.session.appKey, callback.session.userId, response)) {
                RealNameManager.failOperation(callback.session, "pending binding cache");
            } else if (!RealNameManager.encryptedStore.removePending(callback.session.appKey, callback.record.requestId)) {
                RealNameManager.failOperation(callback.session, "pending binding removal");
            } else {
                LogUtils.d(RealNameManager.TAG, "[real name pending binding saved] account=" + callback.session.getKey() + ",requestId=" + callback.record.requestId + ",current=" + callback.session.isCurrent());
                RealNameManager.finishSession(callback.session, VerificationResult.parse(response).age, 0);
            }
        } catch (RuntimeException e) {
            LogUtils.e(RealNameManager.TAG, "[real name pending binding response/cache failed; query original account] account=" + callback.session.getKey() + ",requestId=" + callback.record.requestId, e);
            RealNameManager.failOperation(callback.session, "pending binding exception");
        }
    }
}
