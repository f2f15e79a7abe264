/*
 * Records the answer of an SDK callback, either a success value or a failure code. It polls the
 * main looper until one of them arrives or 30 s pass. ReplyRecorder and OrderCheck fix the value
 * type for net replies and order checks.
 */
package com.zeus.core.impl.base.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zeus.pay.impl.ifc.entity.CheckOrderResult;

import java.util.function.BooleanSupplier;

/** Records the result or the failure code of an SDK call and waits, bounded, for one of them. */
public class ResultRecorder<T> implements Callback<T> {
    /**
     * Volatile, so that a value written by a callback on another thread is seen by the waiting
     * loop.
     */
    public volatile T result;
    public volatile Integer code;

    @Override
    public void onSuccess(T result) {
        this.result = result;
    }

    @Override
    public void onFailed(int code, String msg) {
        // The message is dropped; callers compare only the code.
        this.code = code;
    }

    public ResultRecorder<T> await() {
        await(() -> result != null || code != null);
        return this;
    }

    /** Idles the main looper until the condition holds, for at most 30 s of wall time. */
    public static void await(BooleanSupplier done) {
        // The looper is idled before each check so that work posted to it can deliver the answer.
        // The 25 ms sleep leaves time for work running on other threads.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no reply in time", done.getAsBoolean());
    }

    /** Records an order check, whose callback has the same two answers. */
    public static final class OrderCheck extends ResultRecorder<CheckOrderResult> implements CheckOrderCallback {
    }
}
