/*
 * Runnable posted after a successful session refresh that hands the callback's snapshot to
 * handleStartupRefresh.
 */
package com.zeus.core.impl.account;

class StartupRefreshTask implements Runnable {
    final StartupRefreshCallback callback;

    StartupRefreshTask(StartupRefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AccountDestroyManager.handleStartupRefresh(this.callback.sequence,
                this.callback.account, this.callback.appKey, this.callback.userId, this.callback.token);
    }
}
