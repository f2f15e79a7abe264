package com.zeus.core.impl.base.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Records a reply and waits, bounded, for what the net service delivers on the paused main
 * looper.
 */
public final class ReplyRecorder implements RequestCallback {
    public volatile String data;
    public volatile Integer code;

    @Override
    public void onSuccess(String data) {
        this.data = data;
    }

    @Override
    public void onFailed(int code, String msg) {
        this.code = code;
    }

    public ReplyRecorder await() {
        await(() -> data != null || code != null);
        return this;
    }

    /** Idles the main looper until the condition holds, for at most 30 s of wall time. */
    public static void await(BooleanSupplier done) {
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
}
