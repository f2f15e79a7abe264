/*
 * Shows a loading dialog invisibly at first: the window is made fully transparent with the
 * background dim removed, and it becomes visible only if it is still showing 500 ms later. Work
 * that dismisses within that time never shows anything. show saves the original alpha and dim bit,
 * sets mPendingDisplay and posts mReveal on a main-looper Handler. dismiss removes that post and
 * restores the saved attributes. restoreAppearance acts only while mPendingDisplay is set, so each
 * show is restored at most once. Runtime failures in these steps are logged and end in dismiss.
 */
package com.zeus.core.impl.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zeus.log.api.LogUtils;

/**
 * 延迟显示的 LoadingDialog
 *
 * <h3>两段式策略</h3>
 * <ul>
 *   <li><b>show()</b>：先把窗口 {@code alpha=0} 并去掉 dim，再调用父类 show，
 *       然后挂载一个 Handler 计时器</li>
 *   <li><b>500ms 计时器到期</b>：若仍在显示，恢复原始窗口属性，浮层真正可见</li>
 *   <li><b>到期前 dismiss()</b>：移除 Handler 回调并恢复原始窗口属性，用户看不到浮层</li>
 * </ul>
 *
 * <h3>线程</h3>
 * <ul>
 *   <li>{@code Handler} 绑定 {@link android.os.Looper#getMainLooper() main Looper}，
 *       延迟任务在主线程执行</li>
 * </ul>
 */
public class DelayedLoadingDialog extends LoadingDialog {

    /**
     * Asked only once, when the delay ends; if canDisplay throws, the exception is logged and the
     * dialog is dismissed.
     */
    public interface DisplayGuard {
        /**
         * 延迟后，页面和业务链路是否仍处于可显示状态。
         *
         * <p>返回 false 时关闭当前 loading。</p>
         */
        boolean canDisplay();
    }

    /** 延迟显示的时长（毫秒） */
    private static final long DISPLAY_DELAY_MS = 500L;

    /** 用于 500ms 延迟 + 复位 alpha，主线程 Looper */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** 延迟任务引用（用于 removeCallbacks 保证 show/dismiss 配对时不残留） */
    private final Runnable mReveal = new Runnable() {
        @Override
        public void run() {
            // Guards against a stale post: after a dismiss or a completed restore the flag is
            // false, so nothing happens.
            if (!mPendingDisplay || !isShowing()) {
                return;
            }
            // 页面已结束或销毁时直接关闭
            if (null != mActivity && (mActivity.isFinishing() || mActivity.isDestroyed())) {
                dismiss();
                return;
            }
            try {
                if (null != mDisplayGuard && !mDisplayGuard.canDisplay()) {
                    dismiss();
                    return;
                }
                restoreAppearance();
            } catch (RuntimeException e) {
                logFailure(e);
                dismiss();
            }
        }
    };

    private final Activity mActivity;
    private final DisplayGuard mDisplayGuard;

    /** 保存显示前的窗口属性，显示或 dismiss 时恢复 */
    private float mOriginalAlpha;
    /**
     * Holds only the FLAG_DIM_BEHIND bit of the original flags: either that flag's value or 0.
     */
    private int mOriginalDimFlags;
    /** 标志：true 表示显示前已经隐藏过浮层，需要恢复 */
    private boolean mPendingDisplay;

    public DelayedLoadingDialog(Context context, String message) {
        this(context, message, null);
    }

    public DelayedLoadingDialog(Context context, String message, DisplayGuard displayGuard) {
        super(context, message);
        mDisplayGuard = displayGuard;
        // 沿 ContextWrapper 链向上查找所属 Activity（最多 10 层）
        Activity activity = null;
        Context ctx = context;
        // Unwraps ContextWrapper base contexts at most 10 times and stops if a base points to
        // itself. If no Activity is found, mActivity stays null and the activity-state checks are
        // skipped.
        for (int i = 0; i < 10 && ctx instanceof ContextWrapper && !(ctx instanceof Activity); i++) {
            Context base = ((ContextWrapper) ctx).getBaseContext();
            if (base == ctx) {
                break;
            }
            ctx = base;
        }
        if (ctx instanceof Activity) {
            activity = (Activity) ctx;
        }
        mActivity = activity;
    }

    /**
     * 父类 show 之前把 Window 的 alpha 置 0 并去掉 dim，只是"看不见"；
     * 延迟到期再恢复原属性。取不到 Window 时不显示。
     */
    @Override
    public void show() {
        // A second show while visible is ignored. Saving again would record the transparent values
        // as the original ones.
        if (isShowing()) {
            return;
        }
        // No dialog is shown over a finishing or destroyed activity.
        if (null != mActivity && (mActivity.isFinishing() || mActivity.isDestroyed())) {
            return;
        }
        try {
            final Window window = getWindow();
            // Without a window, nothing is shown and no timer is posted.
            if (null != window) {
                final WindowManager.LayoutParams params = window.getAttributes();
                mOriginalAlpha = params.alpha;
                mOriginalDimFlags = params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                // Set before the window is changed, so a dismiss from the catch below still
                // restores the saved values.
                mPendingDisplay = true;

                // 把浮层完全透明 + 关闭 dim
                params.alpha = 0f;
                // Clears only the dim bit and leaves the other window flags as they were.
                params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(params);
                super.show();
                // Posted after the show call, so the reveal finds the dialog already showing.
                mHandler.postDelayed(mReveal, DISPLAY_DELAY_MS);
            }
        } catch (RuntimeException e) {
            logFailure(e);
            dismiss();
        }
    }

    /**
     * 先移除尚未执行的延迟显示任务，再关闭对话框并恢复窗口属性。
     */
    @Override
    public void dismiss() {
        // Removing the post first means a pending reveal cannot run after the dialog has closed.
        mHandler.removeCallbacks(mReveal);
        try {
            super.dismiss();
        } catch (RuntimeException e) {
            logFailure(e);
        } finally {
            // Restores in finally so the window gets its real alpha and dim back even if closing
            // threw, and a later show then saves correct values.
            try {
                restoreAppearance();
            } catch (RuntimeException e) {
                logFailure(e);
            }
        }
    }

    /**
     * 恢复 show() 前保存的 Window 属性；{@link #mPendingDisplay} 为 false 时不做任何处理。
     */
    private void restoreAppearance() {
        if (!mPendingDisplay) {
            return;
        }
        final Window window = getWindow();
        if (null != window) {
            final WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = mOriginalAlpha;
            // Clears the dim bit and ORs the saved bit back in. If dim was on, the saved value
            // equals FLAG_DIM_BEHIND and is added again; if it was off, the saved 0 leaves it
            // cleared.
            params.flags = (params.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    | mOriginalDimFlags;
            window.setAttributes(params);
        }
        // The flag is cleared even when no window is found, so the restore never repeats.
        mPendingDisplay = false;
    }

    /**
     * A failing logger must not break showing or closing, so its own exceptions are swallowed.
     */
    private void logFailure(RuntimeException e) {
        try {
            LogUtils.e("DelayedLoadingDialog",
                    "[Loading presentation failed] " + Log.getStackTraceString(e));
        } catch (RuntimeException ignored) {
            // 日志失败不影响对话框的显示与关闭
        }
    }
}
