/*
 * Runnable posted on the main handler that passes a successful silent status reply, with the
 * snapshot stored in its callback, to handleSilentResponse.
 */
package com.zeus.core.impl.account;

class SilentStatusTask implements Runnable {
    final SilentStatusCallback callback;
    final String response;

    SilentStatusTask(SilentStatusCallback callback, String response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        AccountDestroyManager.handleSilentResponse(this.callback.sequence, this.callback.account,
                this.callback.appKey, this.callback.userId, this.callback.token, this.callback.version, this.response);
    }
}
