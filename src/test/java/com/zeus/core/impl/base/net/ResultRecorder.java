package com.zeus.core.impl.base.net;

import com.zeus.pay.impl.ifc.entity.CheckOrderResult;

/** Records the result or the failure code of an SDK call and waits, bounded, for one of them. */
public class ResultRecorder<T> implements Callback<T> {
    public volatile T result;
    public volatile Integer code;

    @Override
    public void onSuccess(T result) {
        this.result = result;
    }

    @Override
    public void onFailed(int code, String msg) {
        this.code = code;
    }

    public ResultRecorder<T> await() {
        ReplyRecorder.await(() -> result != null || code != null);
        return this;
    }

    /** Records an order check, whose callback has the same two answers. */
    public static final class OrderCheck extends ResultRecorder<CheckOrderResult> implements CheckOrderCallback {
    }
}
