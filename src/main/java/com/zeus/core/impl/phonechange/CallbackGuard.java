/*
 * Wraps a Callback so that at most one of onSuccess or onFailed reaches the delegate. Any
 * RuntimeException the delegate throws goes to an optional listener instead of propagating to
 * whoever invoked the wrapper.
 */
package com.zeus.core.impl.phonechange;

import com.zeus.core.impl.base.net.Callback;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class CallbackGuard {

    interface ExceptionListener {
        void handle(RuntimeException error);
    }

    static Callback guard(final Callback delegate, final ExceptionListener listener) {
        return new Callback() {
            // One flag is shared by both methods. compareAndSet lets only the first call from any
            // thread through, and every later call of either method returns silently.
            private final AtomicBoolean called = new AtomicBoolean();

            @Override
            public void onSuccess(Object result) {
                // A null delegate still consumes the single allowed call, because the flag is set
                // before the null check.
                if (!called.compareAndSet(false, true) || delegate == null) {
                    return;
                }
                try {
                    delegate.onSuccess(result);
                } catch (RuntimeException e) {
                    notifyExceptionListener(e);
                }
            }

            @Override
            public void onFailed(int errorCode, String message) {
                if (!called.compareAndSet(false, true) || delegate == null) {
                    return;
                }
                try {
                    delegate.onFailed(errorCode, message);
                } catch (RuntimeException e) {
                    notifyExceptionListener(e);
                }
            }

            // Exceptions thrown by the listener itself are swallowed, so the wrapper never throws
            // back into its caller.
            private void notifyExceptionListener(RuntimeException error) {
                try {
                    if (listener != null) {
                        listener.handle(error);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        };
    }
}
