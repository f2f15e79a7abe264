/*
 * Checks a payment order's status with the backend and retries failed checks with growing delays,
 * until one succeeds or maxQueryCount checks have failed. start runs on the main thread. It
 * rejects an empty orderId, may show a PayLoadingDialog over the current activity, resets
 * queryCount and sends the first check through OrderService. Each check gets an
 * OrderQueryCallback. A success posts OnSuccessTask. A failure posts OnFailureTask once the count
 * is used up, and otherwise posts RetryQueryTask after getRetryDelay. Both final tasks close the
 * dialog and report to the caller's callback, then null that callback so it is told only once.
 */
package com.zeus.core.impl.orderquery;

import android.app.Activity;
import android.text.TextUtils;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.CheckOrderCallback;
import com.zeus.core.impl.event.EventTracker;
import com.zeus.core.impl.order.OrderService;
import com.zeus.core.impl.paydialog.PayLoadingDialog;
import com.zeus.log.api.LogUtils;
import com.zeus.pay.impl.ifc.entity.CheckOrderResult;

/**
 * 支付结果查询任务（内部使用）
 *
 * 把“查一次单 -> 成功/失败/重试”的完整流程封装在这里，
 * 调用方只负责启动轮询并等待结果回调。
 *
 * 难点：
 * 1) 轮询需要延迟与上限：例如最多 N 次、第 1 次延迟 1s、第 2/3 次延迟 1.5s 等。
 * 2) 需要与 UI 层联动：开始时显示 loading，轮询结束后关闭 loading。
 * 3) 回调可能来自任意线程：需要统一切换到主线程再操作 UI。
 *
 * 使用方式：
 * - new OrderPollTask(orderId, payload, maxTimes, callback)
 * - start(showLoading)
 */
public class OrderPollTask {
    private static final String TAG = "com.zeus.core.impl.u0.a";

    /** 订单号（必填，用于向后端查询订单状态） */
    private String orderId;
    /** 透传字段 */
    private String payload;

    /** 最大查询次数（次数耗尽后回调失败） */
    int maxQueryCount;
    /** 已查询次数（每次 queryOrder + 1） */
    int queryCount;

    /** 查询结果回调 */
    CheckOrderCallback callback;
    /** 支付查询对话框 */
    PayLoadingDialog loadingDialog;

    /**
     * @param orderId     订单号
     * @param payload     透传参数
     * @param maxTimes    最大查询次数（内部限制在 1 到 10 次之间）
     * @param callback    查询结果回调
     */
    public OrderPollTask(
            String orderId,
            String payload,
            int maxTimes,
            CheckOrderCallback callback
    ) {
        this.orderId = orderId;
        this.payload = payload;
        // Clamps the limit to 1..10: maxTimes 0 or -3 becomes 1, 15 becomes 10, and 4 stays 4.
        this.maxQueryCount = maxTimes > 10 ? 10 : Math.max(maxTimes, 1);
        this.callback = callback;
    }

    /**
     * 开始轮询
     *
     * @param showLoading 是否显示 loading
     */
    public void start(boolean showLoading) {
        ZeusSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty orderId is reported as code -1 before any dialog is shown or any
                // request is sent.
                if (TextUtils.isEmpty(orderId)) {
                    if (null != callback) {
                        callback.onFailed(-1, "orderId is null");
                    }
                    return;
                }
                Activity activity = ZeusPlatform.getInstance().getActivity();
                // The loading dialog needs a live activity; without one, polling still runs but
                // nothing is shown.
                if (showLoading && null != activity && !activity.isDestroyed()) {
                    loadingDialog = new PayLoadingDialog(activity);
                    loadingDialog.show();
                }
                // Resetting here makes the first check count as 1, so the limit and the delays
                // start fresh on each start.
                queryCount = 0;
                queryOrder(orderId, payload);
            }
        });
    }

    final void queryOrder(String orderId, String payload) {
        // The count goes up before the request is sent, so onFailed sees the number of checks
        // already made, including the one that just failed.
        queryCount += 1;
        LogUtils.d(TAG, "[PayOrderResultTask] orderId=" + orderId + ", queryCount=" + queryCount);
        OrderService.getInstance().checkOrder(orderId, payload, new OrderQueryCallback(this, orderId, payload));
    }

    final long getRetryDelay() {
        // The delay depends on how many checks have run. After the 1st failure it waits 1000 ms,
        // after the 2nd or 3rd 1500 ms, after the 4th to 6th 2000 ms, and after the 7th to 9th
        // 3000 ms. With a limit of 10, the waits add up to 19 s.
        switch (queryCount) {
            case 2:
            case 3:
                return 1500;
            case 4:
            case 5:
            case 6:
                return 2000;
            case 7:
            case 8:
            case 9:
            case 10:
                return 3000;
            case 1:
            default:
                return 1000;
        }
    }

    /**
     * Keeps the orderId and payload of the check it answers, so a retry resends exactly those
     * values through the same task.
     */
    class OrderQueryCallback implements CheckOrderCallback {

        final OrderPollTask task;

        final String orderId;
        final String payload;

        OrderQueryCallback(OrderPollTask task, String orderId, String payload) {
            this.task = task;
            this.orderId = orderId;
            this.payload = payload;
        }

        @Override
        public void onSuccess(final CheckOrderResult result) {
            // The result is passed on as received, and any success ends the polling at once; the
            // UI work is moved to the main thread.
            ZeusSDK.getInstance().runOnMainThread(new OrderQueryCallback.OnSuccessTask(this, result));
        }

        @Override
        public void onFailed(int code, String message) {
            // Every failed check is tracked, including failures that will be retried.
            EventTracker.getInstance().track("check_order_failed",
                    orderId,
                    "iap",
                    "code=[" + code + "],msg=[" + message + "]");
            // Uses >= because queryCount already counts this check: with a limit of 3, the third
            // failure ends polling and the first two schedule retries.
            if (task.queryCount >= task.maxQueryCount) {
                ZeusSDK.getInstance().runOnMainThread(new OrderQueryCallback.OnFailureTask(this, code, message));
            } else {
                ZeusSDK.getInstance().runOnMainThread(new OrderQueryCallback.RetryQueryTask(this), task.getRetryDelay());
            }
        }

        class OnSuccessTask implements Runnable {
            final OrderQueryCallback query;
            final CheckOrderResult result;

            OnSuccessTask(OrderQueryCallback query, CheckOrderResult result) {
                this.query = query;
                this.result = result;
            }

            @Override
            public void run() {
                // Closes the dialog before the callback is told, and drops the reference so a
                // later close does nothing.
                if (null != query.task.loadingDialog) {
                    query.task.loadingDialog.dismiss();
                    query.task.loadingDialog.cancel();
                    query.task.loadingDialog = null;
                }
                if (null != query.task.callback) {
                    query.task.callback.onSuccess(result);
                    // Nulling the callback makes the report one-time; any late result from the
                    // same task is ignored.
                    query.task.callback = null;
                }
            }
        }

        class OnFailureTask implements Runnable {
            final OrderQueryCallback query;
            final int code;
            final String message;

            OnFailureTask(OrderQueryCallback query, int code, String message) {
                this.query = query;
                this.code = code;
                this.message = message;
            }

            @Override
            public void run() {
                // Same cleanup as on success, so the loading dialog never stays open after polling
                // gives up.
                if (null != query.task.loadingDialog) {
                    query.task.loadingDialog.dismiss();
                    query.task.loadingDialog.cancel();
                    query.task.loadingDialog = null;
                }
                if (null != query.task.callback) {
                    query.task.callback.onFailed(code, message);
                    query.task.callback = null;
                }
            }
        }

        class RetryQueryTask implements Runnable {
            final OrderQueryCallback query;
            RetryQueryTask(OrderQueryCallback query) {
                this.query = query;
            }
            @Override
            public void run() {
                // Goes back through queryOrder, which raises the count and attaches a new callback
                // for this attempt.
                query.task.queryOrder(query.orderId, query.payload);
            }
        }
    }
}
