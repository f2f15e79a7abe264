/*
 * Runs an account-deletion dialog as a state machine over DestroyStep. A status query decides
 * between the warning, agreement, optional SMS, summary and timed confirmation steps, or the
 * pending and destroyed screens. Every server call goes through startAction, which sets busy,
 * bumps requestCounter and arms an 8 second timeout. Each callback posts to the main-thread
 * handler and takes effect only if finishAction sees that its number is still current and the
 * session version is unchanged. Results are written into the shared AuthResult with a version
 * check, and the pending flag and request id are persisted in ZeusCache. A one-second statusTask
 * keeps the countdowns live and closes the dialog once isSessionValid fails.
 */
package com.zeus.core.impl.account;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.auth.AccountType;
import com.zeus.core.impl.auth.AuthResult;
import com.zeus.core.impl.auth.DestroyInfo;
import com.zeus.core.impl.auth.DestroyStatus;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.ui.dialog.BaseDialog;
import com.zeus.core.impl.ui.dialog.DelayedLoadingDialog;
import com.zeus.core.impl.ui.dialog.LoadingDialog;
import com.zeus.core.impl.utils.AppUtils;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.core.impl.utils.ToastUtils;
import com.zeus.log.api.LogUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * 账号注销流程对话框：状态查询、协议确认、短信验证、提交、撤销与本地数据清理。
 */
public class AccountDestroyDialog extends BaseDialog {

    /** 隐藏窗口自动恢复前的等待时间。 */
    private static final long TEMP_WINDOW_TIMEOUT = 500;
    /** 倒计时刷新间隔。 */
    private static final long STATUS_INTERVAL = 1000;
    /** 确认步骤中提交按钮的等待时间。 */
    private static final long CONFIRM_DELAY = 3000;
    /** 用于识别过期回调的请求序号。 */
    private int requestCounter;
    /** 用于待处理、日志和回调的账号快照。 */
    private final AuthResult session;
    /**
     * Id of the user at construction. isSessionValid compares it with AuthManager's current id,
     * and it is package-private so the static nested callback tasks can read it for their log
     * lines.
     */
    final long userId;
    /**
     * Login app key captured at construction. Together with userId it builds every ZeusCache key,
     * and it must still match LoginManager for isSessionValid to hold.
     */
    private final String appKey;
    private final Activity activity;
    /**
     * Current screen of the flow. refreshViews and updateCountdowns render from it and
     * onPrimaryAction switches on it, so every change of step is followed by refreshViews.
     */
    private DestroyStep step;
    /** 协议页面地址。 */
    private String agreementUrl;
    private boolean agreementLoaded;
    /**
     * Latched by any main-frame load error and reset together with agreementLoaded before each new
     * load. It is volatile because shouldInterceptRequest, which WebView calls off the UI thread,
     * also writes it.
     */
    private volatile boolean agreementFailed;
    /** 为 true 时隐藏关闭和取消入口。 */
    private boolean locked;
    /**
     * True from startAction (or scheduleRetry) until finishAction (or onRefreshResponse). While it
     * is set, new actions, the close and cancel buttons, and most inputs are blocked.
     */
    private boolean busy;
    /**
     * Set once by dismiss. From then on isSessionValid reports false, so every queued task and
     * late callback becomes a no-op.
     */
    private boolean dismissed;
    /**
     * True while local data clearing runs. It stops statusTask, refreshStatus and the submit
     * button, and it is reset only when cleanup fails.
     */
    private boolean cleanupStarted;
    /**
     * Switches the DESTROYED screen from spinner mode to retry mode after onCleanupDone reports
     * failure.
     */
    private boolean cleanupFailed;
    /**
     * Set when a non-periodic session refresh ends without a new token. The CHECK button then
     * restarts the app instead of querying again.
     */
    private boolean sessionExpired;
    /**
     * Mirrors the silent flag of the latest action. Periodic status failures are only logged, and
     * a periodic refresh without a new token waits instead of showing login_expired.
     */
    private boolean periodic;
    /**
     * Name of the action most recently started, such as "status" or "commit". refreshStatus and
     * finishAction read it to decide whether a queued refresh is still needed.
     */
    private String pendingAction;
    /**
     * True while onCreate's fade keeps the window hidden. restoreWindow acts only while it is set,
     * so the window is revealed exactly once.
     */
    private boolean windowFadePending;
    /**
     * Holds only the FLAG_DIM_BEHIND bit of the original window flags, so restoreWindow can put
     * back exactly that bit.
     */
    private int savedWindowFlags;
    /**
     * Server-side id of the current deletion flow, sent with the SMS, commit and revoke calls. It
     * is distinct from the int request numbers that the callbacks carry.
     */
    private String requestId;
    /**
     * Deadline on the elapsedRealtime clock before which another SMS send is refused. Changes to
     * the wall clock do not affect it.
     */
    private long smsCooldownEnd;
    /**
     * elapsedRealtime deadline before which the CONFIRM step keeps its submit button disabled.
     */
    private long confirmDelayEnd;
    /**
     * Server time minus local wall-clock time at the last response. Adding it to
     * System.currentTimeMillis estimates server time; for example, a server 2000 ms ahead gives an
     * offset of 2000.
     */
    private long serverOffset;
    /**
     * Session version snapshot taken when an action starts. A response is dropped, and
     * applyPendingStatus or handleCheckResult writes are rejected, once the session version has
     * moved past it.
     */
    private long lastVersion;
    /** 已持久化的注销请求 ID。 */
    private String savedRequestId;
    /**
     * Records that a session refresh was already tried in the current status cycle. A second
     * refresh-triggering reply then shows login_unknown instead of starting another refresh.
     */
    private boolean sessionRetried;
    /**
     * Step the user was on when refreshStatus forced a status re-check. handleCheckResult returns
     * to it if the account turns out not to be pending.
     */
    private DestroyStep savedStep;
    /**
     * Checkbox state saved alongside savedStep. It has to be re-applied after refreshViews,
     * because refreshViews always unchecks the box.
     */
    private boolean savedConfirmed;
    /**
     * Account details taken from the begin response. SMS and SUMMARY rendering read from it, so
     * those steps are reachable only after a successful begin.
     */
    private JSONObject infoJson;
    /**
     * Data object of the last status, commit or revoke response. Its canRevoke and expiresAt
     * fields drive the PENDING screen and the revoke checks.
     */
    private JSONObject statusJson;
    /**
     * Delayed loading overlay for user-visible actions. dismissLoading closes it and nulls the
     * field.
     */
    private LoadingDialog loadingDialog;
    /**
     * Nested revoke confirmation. Its click handlers compare it by identity, so a replaced or
     * closed instance cannot act.
     */
    private BaseDialog revokeDialog;
    /**
     * Main-thread handler that receives every network result, timeout and periodic task. dismiss
     * clears everything queued on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * View references are bound once in onCreate and are null before that, which is why
     * updateCountdowns checks submitButton first.
     */
    private View rootView;
    private View headerView;
    private View contentScroll;
    private View contentBody;
    private TextView titleView;
    private TextView messageView;
    private TextView warningView;
    private View summaryView;
    private TextView userIdView;
    private TextView phoneView;
    private TextView realNameView;
    private View clockView;
    private View pendingTitleView;
    private TextView remainingView;
    private View cleanupView;
    private View cleanupProgress;
    private TextView cleanupTitleView;
    private View completedView;
    private TextView completedInfoView;
    private View smsLayout;
    private WebView agreementView;
    private EditText codeInput;
    private CheckBox confirmBox;
    private TextView confirmTextView;
    private TextView noteView;
    private View actionsView;
    private TextView submitButton;
    private View confirmLayout;
    private TextView sendButton;
    private View cancelView;
    private View closeButton;

    /**
     * Snapshots the current account, its version, the app key and the user id, which
     * isSessionValid later compares against. A periodic check starts locked.
     */
    public AccountDestroyDialog(Activity activity, boolean periodicCheck) {
        super(activity, false);
        this.activity = activity;
        session = AuthManager.getCurrentAccount();
        lastVersion = session == null ? 0 : session.getVersion();
        appKey = LoginManager.getLoginAppKey();
        userId = AuthManager.getUserId();
        step = DestroyStep.CHECK;
        locked = periodicCheck;
        // The key is the manager's pending key plus ":request". onPrimaryAction writes this key at
        // confirm time and handleCheckResult deletes it.
        savedRequestId = ZeusCache.getInstance().getString(
                AccountDestroyManager.pendingCacheKey(appKey, userId) + ":request");
        // When the account already carries a destroy status, its request id replaces the cached
        // one.
        if (session != null && session.getDestroyStatus() != null) {
            savedRequestId = session.getDestroyStatus().getRequestId();
        }
        // A known request id means a deletion may already be under way, so the dialog locks and
        // hides close and cancel.
        if (!TextUtils.isEmpty(savedRequestId)) {
            requestId = savedRequestId;
            locked = true;
        }
    }

    /**
     * Fallback that reveals the window if no result has done so within TEMP_WINDOW_TIMEOUT. If the
     * session or the activity is gone, it closes the dialog instead of showing a stale window.
     */
    private final Runnable restoreWindowTask = new Runnable() {
        @Override
        public void run() {
            if (!isSessionValid() || activity.isFinishing()
                    || activity.isDestroyed()) {
                dismiss();
                return;
            }
            try {
                restoreWindow();
            } catch (RuntimeException error) {
                logFailure(error);
                dismiss();
            }
        }
    };

    /**
     * One-second ticker started in onCreate. It refreshes the SMS, confirm and pending countdowns
     * and reposts itself, and stops on dismiss or during cleanup.
     */
    private final Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            if (dismissed || cleanupStarted) {
                return;
            }
            // When the session no longer matches, the dialog closes and
            // AccountDestroyManager.checkOnForeground is called instead of rescheduling.
            if (!isSessionValid()) {
                dismiss();
                AccountDestroyManager.checkOnForeground();
                return;
            }
            try {
                updateCountdowns();
            } catch (RuntimeException error) {
                logFailure(error);
            }
            // Reposted even after updateCountdowns throws, so one failed render does not stop the
            // countdowns.
            handler.postDelayed(this, STATUS_INTERVAL);
        }
    };

    /**
     * Idempotent close. The first call marks the dialog dismissed, stops the spinner, invalidates
     * in-flight work, closes child dialogs and tears down the WebView before the base dismiss
     * runs.
     */
    @Override
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (cleanupProgress != null) {
            cleanupProgress.clearAnimation();
        }
        // Bumping the counter makes every in-flight callback and timeout fail finishAction. The
        // callbacks post to this handler, so removeCallbacksAndMessages also drops queued results,
        // statusTask, restoreWindowTask and all timeouts.
        requestCounter++;
        handler.removeCallbacksAndMessages(null);
        dismissRevokeDialog();
        dismissLoading();
        if (agreementView != null) {
            try {
                // The load is stopped before destroy. Later paths that touch the WebView, such as
                // the cleanup task, are guarded by isSessionValid, which is false once dismissed
                // is set.
                agreementView.stopLoading();
                agreementView.destroy();
            } catch (RuntimeException e) {
                logFailure(e);
            }
        }
        try {
            super.dismiss();
        } catch (RuntimeException e) {
            logFailure(e);
        }
    }

    /**
     * Inflates the layout, binds views, wires the listeners and the WebView client, then picks the
     * first screen. A cached PENDING or DESTROYED record for this app key and user is shown
     * immediately; otherwise a status query starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The layout and every view id are resolved by name at run time, so resource names must
        // match exactly. getIdentifier returns 0 for a name it cannot find.
        View view = inflater.inflate(mContext.getResources().getIdentifier(
                "zeus_dialog_account_destroy", "layout", mContext.getPackageName()), null, false);
        setContentView(view);
        rootView = view;
        titleView = view.findViewById(getViewId("title"));
        messageView = view.findViewById(getViewId("message"));
        warningView = view.findViewById(getViewId("warning"));
        remainingView = view.findViewById(getViewId("remaining"));
        confirmTextView = view.findViewById(getViewId("confirm_text"));
        noteView = view.findViewById(getViewId("note"));
        cancelView = view.findViewById(getViewId("cancel"));
        confirmLayout = view.findViewById(getViewId("confirm_layout"));
        contentScroll = view.findViewById(getViewId("content_scroll"));
        contentBody = view.findViewById(getViewId("content_body"));
        summaryView = view.findViewById(getViewId("summary"));
        clockView = view.findViewById(getViewId("clock"));
        pendingTitleView = view.findViewById(getViewId("pending_title"));
        headerView = view.findViewById(getViewId("header"));
        actionsView = view.findViewById(getViewId("actions"));
        cleanupView = view.findViewById(getViewId("cleanup"));
        cleanupProgress = view.findViewById(getViewId("cleanup_progress"));
        cleanupTitleView = view.findViewById(getViewId("cleanup_title"));
        completedView = view.findViewById(getViewId("completed"));
        completedInfoView = view.findViewById(getViewId("completed_account_info"));
        phoneView = view.findViewById(getViewId("phone"));
        userIdView = view.findViewById(getViewId("user_id"));
        realNameView = view.findViewById(getViewId("real_name"));
        submitButton = view.findViewById(getViewId("submit"));
        sendButton = view.findViewById(getViewId("send"));
        closeButton = view.findViewById(getViewId("close"));
        smsLayout = view.findViewById(getViewId("sms"));
        codeInput = view.findViewById(getViewId("code"));
        // Done on the keyboard hides the keyboard and drops focus instead of submitting, so
        // submission always goes through the primary button.
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)
                            mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                    }
                    codeInput.clearFocus();
                    return true;
                }
                return false;
            }
        });
        confirmBox = view.findViewById(getViewId("confirm"));
        agreementView = view.findViewById(getViewId("agreement"));
        // JavaScript, file access and content access are all disabled for the agreement page.
        agreementView.getSettings().setJavaScriptEnabled(false);
        agreementView.getSettings().setAllowFileAccess(false);
        agreementView.getSettings().setAllowContentAccess(false);
        agreementView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // The page counts as loaded only if no error was latched during this load and the
                // final URL is https; an http final URL leaves the flag false.
                agreementLoaded = !agreementFailed && url != null && url.startsWith("https://");
            }

            @Override
            public void onReceivedError(WebView webView, int code, String description,
                                        String failingUrl) {
                // This older error callback marks the load as failed for any error it reports.
                agreementFailed = true;
                agreementLoaded = false;
                showToast(getText("protocol_load_failed"));
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request,
                                            WebResourceResponse resourceResponse) {
                // Errors on sub-resources are ignored, so only the page itself decides failure.
                if (!request.isForMainFrame()) {
                    return;
                }
                agreementFailed = true;
                agreementLoaded = false;
                LogUtils.w(TAG, "[AccountDestroy agreement HTTP failed] status="
                        + resourceResponse.getStatusCode());
                showToast(getText("protocol_load_failed"));
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler,
                                           SslError error) {
                // The load is cancelled on any certificate problem and reported as a failure.
                handler.cancel();
                agreementFailed = true;
                agreementLoaded = false;
                LogUtils.w(getLogTag(), "[AccountDestroy agreement SSL failed] " + error);
                showToast(getText("protocol_load_failed"));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView,
                                                              WebResourceRequest request) {
                // The page is fetched through ServerApi and served from memory only below API 23,
                // and only for the main-frame request to agreementUrl. Every other request returns
                // null and loads normally.
                if (Build.VERSION.SDK_INT >= 23 || !request.isForMainFrame()
                        || !TextUtils.equals(agreementUrl, request.getUrl().toString())) {
                    return null;
                }
                final String html = ServerApi.fetchAgreement(agreementUrl);
                // WebView calls this off the UI thread, so the volatile flag is set here directly
                // and the toast is posted to the main handler.
                if (html == null) {
                    agreementFailed = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isSessionValid()) {
                                agreementLoaded = false;
                                showToast(getText("protocol_load_failed"));
                            }
                        }
                    });
                }
                // On failure an empty UTF-8 page is returned, and agreementFailed, already set,
                // keeps onPageFinished from marking it loaded.
                return new WebResourceResponse("text/html", "UTF-8",
                        new ByteArrayInputStream((html == null ? "" : html)
                                .getBytes(StandardCharsets.UTF_8)));
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while locked or busy, matching refreshViews hiding this button whenever
                // the dialog is locked.
                if (!locked && !busy) {
                    dismiss();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSessionValid() || locked || busy) {
                    return;
                }
                dismiss();
            }
        });
        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the text toggles the checkbox, so the label acts as part of the control.
                if (!isSessionValid() || busy) {
                    return;
                }
                confirmBox.toggle();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only on the SMS step, while idle and after the cooldown has passed.
                if (busy || step != DestroyStep.SMS
                        || SystemClock.elapsedRealtime() < smsCooldownEnd) {
                    return;
                }
                // The 60 second cooldown is set before the request goes out, so repeated taps are
                // rejected even if the request fails. A successful response may extend it.
                smsCooldownEnd = SystemClock.elapsedRealtime() + 60 * 1000;
                requestSendSms();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A runtime error from any step handler becomes a log line and an operation_later
                // toast rather than a crash.
                try {
                    onPrimaryAction();
                } catch (RuntimeException error) {
                    logFailure(error);
                    showToast(getText("operation_later"));
                }
            }
        });
        /*
         * 首次状态确定前暂时隐藏窗口并取消背景变暗，超时后自动恢复。
         */
        if (!locked && getWindow() != null) {
            // Only the unlocked case fades. The window comes back through refreshViews for any
            // step other than CHECK, showError on CHECK, onRefreshResponse, or restoreWindowTask
            // after 500 ms.
            windowFadePending = true;
            savedWindowFlags = getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            getWindow().getDecorView().setAlpha(0);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            handler.postDelayed(restoreWindowTask, TEMP_WINDOW_TIMEOUT);
        }
        // Renders the initial CHECK screen before any status is known.
        refreshViews();

        DestroyInfo cached = session == null ? null : session.getDestroyStatus();
        // A cached record is trusted only if it belongs to this app key and user. A PENDING record
        // is re-queried unless it was checked recently, while a DESTROYED record is shown without
        // a query.
        if (cached != null
                && (DestroyStatus.PENDING.equals(cached.getStatus())
                || DestroyStatus.DESTROYED.equals(cached.getStatus()))
                && appKey.equals(cached.getAppKey())
                && String.valueOf(userId).equals(cached.getUserId())) {
            applyPendingStatus(cached.toJson(), cached.getStatus(), cached.getRequestId(),
                    cached.getServerTime());
            if (cached.getStatus() == DestroyStatus.PENDING
                    && !AccountDestroyManager.isRecentlyChecked(session, true)) {
                checkStatus();
            }
        } else {
            checkStatus();
        }
        // Starts the one-second countdown ticker.
        handler.post(statusTask);
    }

    /**
     * Opens the revoke confirmation at most once at a time.
     */
    private void showRevokeDialog() {
        if (revokeDialog != null && revokeDialog.isShowing()) {
            return;
        }
        // The session version and request id are captured now so the submit handler can tell
        // whether the state changed while this dialog was open.
        final long expectedVersion = session.getVersion();
        final String expectedRequestId = requestId;
        final BaseDialog dialog = new BaseDialog(activity, false);
        revokeDialog = dialog;
        View view = LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier(
                "zeus_dialog_account_destroy_revoke", "layout",
                mContext.getPackageName()), null, false);
        dialog.setContentView(view);
        view.findViewById(getViewId("revoke_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 取消按钮直接关闭撤销弹窗并返回注销流程。
                if (revokeDialog == dialog) {
                    dismissRevokeDialog();
                }
            }
        });
        view.findViewById(getViewId("revoke_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (revokeDialog != dialog) {
                    return;
                }
                // The revoke dialog closes first. The request goes out only if the main dialog is
                // still valid, idle and on the PENDING step.
                dismissRevokeDialog();
                if (!isSessionValid() || busy || step != DestroyStep.PENDING) {
                    return;
                }
                try {
                    // Revoking needs the same version and request id as when the dialog opened, a
                    // status with canRevoke, and an expiresAt still later than the estimated
                    // server time (local now plus serverOffset).
                    if (expectedVersion != session.getVersion()
                            || !TextUtils.equals(expectedRequestId, requestId)
                            || statusJson == null
                            || !statusJson.getBooleanValue("canRevoke")
                            || statusJson.getLongValue("expiresAt")
                            <= System.currentTimeMillis() + serverOffset) {
                        // 状态已变化或不可撤销时重新查询。
                        checkStatus();
                        return;
                    }
                    requestRevoke();
                } catch (RuntimeException error) {
                    logFailure(error);
                    showToast(getText("operation_later"));
                }
            }
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            // The revoke dialog gets the same width as the main dialog, from computeDialogWidth.
            dialog.getWindow().setLayout(computeDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    private void dismissRevokeDialog() {
        if (revokeDialog == null) {
            return;
        }
        try {
            revokeDialog.dismiss();
        } catch (RuntimeException error) {
            logFailure(error);
        }
        revokeDialog = null;
    }

    /**
     * Bridges the network layer and onStatusResponse. Both outcomes are posted to the dialog's
     * main-thread handler along with the number that startAction issued, so the dialog can discard
     * the result if a newer action started or it has closed.
     */
    static class StatusCallback implements RequestCallback {
        final AccountDestroyDialog dialog;
        final int requestId;

        StatusCallback(AccountDestroyDialog dialog, int requestId) {
            this.dialog = dialog;
            this.requestId = requestId;
        }

        @Override
        public void onFailed(final int code, final String message) {
            dialog.handler.post(new StatusFailureTask(this, code, message));
        }

        @Override
        public void onSuccess(final String result) {
            dialog.handler.post(new StatusSuccessTask(this, result));
        }

        /**
         * Logs the code and message, then reports a null result with the server's message or, when
         * that is empty, the network_failed text.
         */
        static class StatusFailureTask implements Runnable {
            final StatusCallback callback;
            final int code;
            final String message;

            StatusFailureTask(StatusCallback callback, int code, String message) {
                this.callback = callback;
                this.code = code;
                this.message = message;
            }

            @Override
            public void run() {
                LogUtils.w(BaseDialog.TAG, "[AccountDestroy status failed] code=" + code
                        + ",userId=" + callback.dialog.userId
                        + ",message=" + message);
                callback.dialog.onStatusResponse(callback.requestId, null,
                        TextUtils.isEmpty(message)
                                ? callback.dialog.getText("network_failed") : message);
            }
        }

        /**
         * Passes the raw body on unchanged; parsing and validation happen in onStatusResponse.
         */
        static class StatusSuccessTask implements Runnable {
            final StatusCallback callback;
            final String result;

            StatusSuccessTask(StatusCallback callback, String result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void run() {
                callback.dialog.onStatusResponse(callback.requestId, result, null);
            }
        }
    }

    /**
     * Same posting pattern as StatusCallback, delivering to onBeginResponse with the begin request
     * number.
     */
    static class BeginCallback implements RequestCallback {
        final AccountDestroyDialog dialog;
        final int requestId;

        BeginCallback(AccountDestroyDialog dialog, int requestId) {
            this.dialog = dialog;
            this.requestId = requestId;
        }

        @Override
        public void onFailed(final int code, final String message) {
            dialog.handler.post(new BeginFailureTask(this, code, message));
        }

        @Override
        public void onSuccess(final String result) {
            dialog.handler.post(new BeginSuccessTask(this, result));
        }

        /**
         * Logs the begin failure and falls back to network_failed when the server sent no message.
         */
        static class BeginFailureTask implements Runnable {
            final BeginCallback callback;
            final int code;
            final String message;

            BeginFailureTask(BeginCallback callback, int code, String message) {
                this.callback = callback;
                this.code = code;
                this.message = message;
            }

            @Override
            public void run() {
                LogUtils.w(BaseDialog.TAG, "[AccountDestroy begin failed] code=" + code
                        + ",userId=" + callback.dialog.userId
                        + ",message=" + message);
                callback.dialog.onBeginResponse(callback.requestId, null,
                        TextUtils.isEmpty(message)
                                ? callback.dialog.getText("network_failed") : message);
            }
        }

        static class BeginSuccessTask implements Runnable {
            final BeginCallback callback;
            final String result;

            BeginSuccessTask(BeginCallback callback, String result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void run() {
                callback.dialog.onBeginResponse(callback.requestId, result, null);
            }
        }
    }

    /**
     * Same posting pattern, delivering to onSendSmsResponse.
     */
    static class SendSmsCallback implements RequestCallback {
        final AccountDestroyDialog dialog;
        final int requestId;

        SendSmsCallback(AccountDestroyDialog dialog, int requestId) {
            this.dialog = dialog;
            this.requestId = requestId;
        }

        @Override
        public void onFailed(final int code, final String message) {
            dialog.handler.post(new SendSmsFailureTask(this, code, message));
        }

        @Override
        public void onSuccess(final String result) {
            dialog.handler.post(new SendSmsSuccessTask(this, result));
        }

        /**
         * Logs the send failure and falls back to network_failed when the message is empty.
         */
        static class SendSmsFailureTask implements Runnable {
            final SendSmsCallback callback;
            final int code;
            final String message;

            SendSmsFailureTask(SendSmsCallback callback, int code, String message) {
                this.callback = callback;
                this.code = code;
                this.message = message;
            }

            @Override
            public void run() {
                LogUtils.w(BaseDialog.TAG, "[AccountDestroy sendSms failed] code=" + code
                        + ",userId=" + callback.dialog.userId
                        + ",message=" + message);
                callback.dialog.onSendSmsResponse(callback.requestId, null,
                        TextUtils.isEmpty(message)
                                ? callback.dialog.getText("network_failed") : message);
            }
        }

        static class SendSmsSuccessTask implements Runnable {
            final SendSmsCallback callback;
            final String result;

            SendSmsSuccessTask(SendSmsCallback callback, String result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void run() {
                callback.dialog.onSendSmsResponse(callback.requestId, result, null);
            }
        }
    }

    /**
     * Same posting pattern, delivering to onVerifySmsResponse.
     */
    static class VerifySmsCallback implements RequestCallback {
        final AccountDestroyDialog dialog;
        final int requestId;

        VerifySmsCallback(AccountDestroyDialog dialog, int requestId) {
            this.dialog = dialog;
            this.requestId = requestId;
        }

        @Override
        public void onFailed(final int code, final String message) {
            dialog.handler.post(new VerifySmsFailureTask(this, code, message));
        }

        @Override
        public void onSuccess(final String result) {
            dialog.handler.post(new VerifySmsSuccessTask(this, result));
        }

        /**
         * Logs the verification failure and falls back to network_failed when the message is
         * empty.
         */
        static class VerifySmsFailureTask implements Runnable {
            final VerifySmsCallback callback;
            final int code;
            final String message;

            VerifySmsFailureTask(VerifySmsCallback callback, int code, String message) {
                this.callback = callback;
                this.code = code;
                this.message = message;
            }

            @Override
            public void run() {
                LogUtils.w(BaseDialog.TAG, "[AccountDestroy verifySms failed] code=" + code
                        + ",userId=" + callback.dialog.userId
                        + ",message=" + message);
                callback.dialog.onVerifySmsResponse(callback.requestId, null,
                        TextUtils.isEmpty(message)
                                ? callback.dialog.getText("network_failed") : message);
            }
        }

        static class VerifySmsSuccessTask implements Runnable {
            final VerifySmsCallback callback;
            final String result;

            VerifySmsSuccessTask(VerifySmsCallback callback, String result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void run() {
                callback.dialog.onVerifySmsResponse(callback.requestId, result, null);
            }
        }
    }

    /**
     * Same posting pattern, delivering to onCommitResponse. onCommitResponse replaces any failure
     * message with commit_unknown.
     */
    static class CommitCallback implements RequestCallback {
        final AccountDestroyDialog dialog;
        final int requestId;

        CommitCallback(AccountDestroyDialog dialog, int requestId) {
            this.dialog = dialog;
            this.requestId = requestId;
        }

        @Override
        public void onFailed(final int code, final String message) {
            dialog.handler.post(new CommitFailureTask(this, code, message));
        }

        @Override
        public void onSuccess(final String result) {
            dialog.handler.post(new CommitSuccessTask(this, result));
        }

        /**
         * Logs the commit failure; the message passed on here is not shown by onCommitResponse.
         */
        static class CommitFailureTask implements Runnable {
            final CommitCallback callback;
            final int code;
            final String message;

            CommitFailureTask(CommitCallback callback, int code, String message) {
                this.callback = callback;
                this.code = code;
                this.message = message;
            }

            @Override
            public void run() {
                LogUtils.w(BaseDialog.TAG, "[AccountDestroy commit failed] code=" + code
                        + ",userId=" + callback.dialog.userId
                        + ",message=" + message);
                callback.dialog.onCommitResponse(callback.requestId, null,
                        TextUtils.isEmpty(message)
                                ? callback.dialog.getText("network_failed") : message);
            }
        }

        static class CommitSuccessTask implements Runnable {
            final CommitCallback callback;
            final String result;

            CommitSuccessTask(CommitCallback callback, String result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void run() {
                callback.dialog.onCommitResponse(callback.requestId, result, null);
            }
        }
    }

    /**
     * Same posting pattern, delivering to onRevokeResponse.
     */
    static class RevokeCallback implements RequestCallback {
        final AccountDestroyDialog dialog;
        final int requestId;

        RevokeCallback(AccountDestroyDialog dialog, int requestId) {
            this.dialog = dialog;
            this.requestId = requestId;
        }

        @Override
        public void onFailed(final int code, final String message) {
            dialog.handler.post(new RevokeFailureTask(this, code, message));
        }

        @Override
        public void onSuccess(final String result) {
            dialog.handler.post(new RevokeSuccessTask(this, result));
        }

        /**
         * Logs the revoke failure and falls back to network_failed when the message is empty.
         */
        static class RevokeFailureTask implements Runnable {
            final RevokeCallback callback;
            final int code;
            final String message;

            RevokeFailureTask(RevokeCallback callback, int code, String message) {
                this.callback = callback;
                this.code = code;
                this.message = message;
            }

            @Override
            public void run() {
                LogUtils.w(BaseDialog.TAG, "[AccountDestroy revoke failed] code=" + code
                        + ",userId=" + callback.dialog.userId
                        + ",message=" + message);
                callback.dialog.onRevokeResponse(callback.requestId, null,
                        TextUtils.isEmpty(message)
                                ? callback.dialog.getText("network_failed") : message);
            }
        }

        static class RevokeSuccessTask implements Runnable {
            final RevokeCallback callback;
            final String result;

            RevokeSuccessTask(RevokeCallback callback, String result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void run() {
                callback.dialog.onRevokeResponse(callback.requestId, result, null);
            }
        }
    }

    /**
     * Callback for the session refresh. Success and failure are handled the same way, because
     * onRefreshResponse judges the refresh by whether the session token changed; expectedToken is
     * the token held before the refresh.
     */
    static class RetryCallback implements RequestCallback {
        final AccountDestroyDialog dialog;
        final int requestId;
        final String expectedToken;

        RetryCallback(AccountDestroyDialog dialog, int requestId, String expectedToken) {
            this.dialog = dialog;
            this.requestId = requestId;
            this.expectedToken = expectedToken;
        }

        @Override
        public void onFailed(int code, String message) {
            notifyRetry();
        }

        @Override
        public void onSuccess(String result) {
            notifyRetry();
        }

        private void notifyRetry() {
            dialog.handler.post(new RetryTask(this));
        }

        static class RetryTask implements Runnable {
            final RetryCallback callback;

            RetryTask(RetryCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                // Uses the refresh number from scheduleRetry. The 8 second fallback in
                // scheduleRetry calls the same method, and whichever runs first clears busy, so
                // the other is ignored.
                callback.dialog.onRefreshResponse(callback.requestId, callback.expectedToken);
            }
        }
    }

    /**
     * Clears the pending flag and runs refreshStatus on a later main-loop turn, after the current
     * handler has finished updating state.
     */
    private void scheduleRefresh() {
        refreshPending = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshStatus();
            }
        });
    }

    /**
     * Screens of the flow. The usual order is CHECK, WARNING, AGREEMENT, then SMS when the server
     * requires it, SUMMARY and CONFIRM, with PENDING after commit; THIRD accounts without SMS go
     * from AGREEMENT straight to CONFIRM. CONFIRM_CLEANUP shows a server-side deletion awaiting
     * the user's confirmation, and DESTROYED runs the local cleanup.
     */
    private enum DestroyStep {
        CHECK,
        WARNING,
        AGREEMENT,
        SMS,
        SUMMARY,
        CONFIRM,
        PENDING,
        CONFIRM_CLEANUP,
        DESTROYED
    }

    /**
     * Set when a refresh was requested while busy. finishAction consumes it and schedules
     * refreshStatus unless the finished action was itself a status query.
     */
    private boolean refreshPending;

    /**
     * Handles the single primary button according to the current step. It does nothing while busy
     * or after the session has changed.
     */
    private void onPrimaryAction() {
        if (!isSessionValid() || busy) {
            return;
        }
        switch (step) {
            case CHECK:
                if (sessionExpired) {
                    // After a failed non-periodic session refresh, the only way forward is
                    // restarting the app.
                    AppUtils.restartApp(activity);
                } else {
                    checkStatus();
                }
                break;
            case WARNING:
                // 协议读取和验证只在用户进入协议步骤时开始。
                agreementLoaded = false;
                agreementFailed = false;
                // The step changes and the views refresh before loadUrl, so the WebView is already
                // visible and sized for the agreement step when loading starts.
                step = DestroyStep.AGREEMENT;
                refreshViews();
                agreementView.loadUrl(agreementUrl);
                break;
            case AGREEMENT:
                // The page must have loaded over https without error and the box must be checked.
                // refreshViews unchecks the box on every redraw, so it has to be ticked on this
                // screen.
                if (!agreementLoaded || !confirmBox.isChecked()) {
                    showToast(getText("agree_required"));
                } else {
                    requestBegin();
                }
                break;
            case SMS:
                String code = codeInput.getText().toString().trim();
                // Exactly six ASCII digits after trimming: " 123456 " passes, while "12345" and
                // "12a456" fail.
                if (!code.matches("[0-9]{6}")) {
                    showToast(getText("sms_code_required"));
                } else {
                    submitSmsCode();
                }
                break;
            case SUMMARY:
                step = DestroyStep.CONFIRM;
                // Starts the three second wait that updateCountdowns shows on the commit button.
                confirmDelayEnd = SystemClock.elapsedRealtime() + CONFIRM_DELAY;
                refreshViews();
                break;
            case CONFIRM:
                if (!confirmBox.isChecked()
                        || SystemClock.elapsedRealtime() < confirmDelayEnd) {
                    showToast(getText("confirm_required"));
                } else {
                    // The pending flag and request id are persisted before the commit request. If
                    // the response is lost, the constructor later finds the request id and opens
                    // the dialog locked.
                    ZeusCache.getInstance().saveBoolean(
                            AccountDestroyManager.pendingCacheKey(appKey, userId), true);
                    // Kept so onCommitResponse can require the server to echo the same request id.
                    savedRequestId = requestId;
                    ZeusCache.getInstance().saveString(
                            AccountDestroyManager.pendingCacheKey(appKey, userId) + ":request",
                            requestId);
                    locked = true;
                    requestCommit();
                }
                break;
            case PENDING:
                // Revocation is offered only while the server reports canRevoke and expiresAt is
                // later than the estimated server time; otherwise the button re-queries status.
                if (statusJson != null && statusJson.getBooleanValue("canRevoke")
                        && statusJson.getLongValue("expiresAt")
                        > System.currentTimeMillis() + serverOffset) {
                    showRevokeDialog();
                } else {
                    checkStatus();
                }
                break;
            case CONFIRM_CLEANUP:
                // The step becomes DESTROYED first, because startCleanup runs only on DESTROYED.
                step = DestroyStep.DESTROYED;
                startCleanup();
                break;
            case DESTROYED:
                // After a failed cleanup the same button retries. startCleanup ignores the tap
                // while a cleanup is still running.
                startCleanup();
                break;
        }
    }

    /**
     * Records a PENDING or DESTROYED result. The account status is replaced only if the session
     * version still equals lastVersion; otherwise a fresh check is scheduled and nothing else
     * changes.
     */
    private void applyPendingStatus(JSONObject data, DestroyStatus status, String childRequestId,
                                    long serverTime) {
        JSONObject merged = new JSONObject(data);
        if (TextUtils.isEmpty(merged.getString("appKey"))) {
            // Defaults fill only empty fields, so values the server supplied are kept.
            merged.put("appKey", appKey);
        }
        if (TextUtils.isEmpty(merged.getString("userId"))) {
            merged.put("userId", String.valueOf(userId));
        }
        // 仅当会话版本未变化时才写入注销状态，否则重新查询。
        if (!AuthManager.updateAccountStatus(session, lastVersion,
                DestroyInfo.fromJson(merged))) {
            scheduleRefresh();
            return;
        }
        // Reached only after the version-checked write succeeded. Any step saved for restoring is
        // dropped, since the account is now pending or destroyed.
        AccountDestroyManager.reportSuccess(session);
        savedStep = null;
        statusJson = data;
        requestId = childRequestId;
        // For example, serverTime 1,000,500 against a local clock of 1,000,000 gives an offset of
        // 500 ms, which the expiry countdown and the revoke checks use later.
        serverOffset = serverTime - System.currentTimeMillis();
        locked = true;
        // A DESTROYED result moves to CONFIRM_CLEANUP, unless cleanup is already under way in
        // DESTROYED, in which case the step is left alone.
        if (status == DestroyStatus.PENDING) {
            step = DestroyStep.PENDING;
        } else if (step != DestroyStep.DESTROYED) {
            // 服务器已销毁账号，但 SDK 缓存擦除需要用户确认。
            step = DestroyStep.CONFIRM_CLEANUP;
        }
        refreshViews();
        try {
            // 持久化本地注销记录。
            ZeusCache.getInstance().saveBoolean(
                    AccountDestroyManager.pendingCacheKey(appKey, userId), true);
        } catch (RuntimeException e) {
            logFailure(e);
        }

    }

    /**
     * Central error path keyed by action name. Status failures are recorded as unsuccessful
     * checks, periodic status failures are only logged, and a status failure on the CHECK screen
     * is shown in the message area and reveals the window. Anything else becomes a toast.
     */
    private void showError(String action, String message) {
        if ("status".equals(action)) {
            AccountDestroyManager.recordResult(session, false);
        }
        if ("status".equals(action) && periodic) {
            LogUtils.w(BaseDialog.TAG, "[AccountDestroy periodic status failed] userId="
                    + userId + ",message=" + message);
            return;
        }
        if ("status".equals(action) && step == DestroyStep.CHECK) {
            refreshViews();
            messageView.setText(message);
            restoreWindow();
            return;
        }
        showToast(message);
        // After a failed or unknown commit or revoke, the dialog is locked on CHECK, where the
        // primary button queries status again.
        if ("commit".equals(action) || "revoke".equals(action)) {
            locked = true;
            step = DestroyStep.CHECK;
            refreshViews();
        }
    }

    /** 会话失效时刷新登录态，刷新完成或超时后继续处理。 */
    private void scheduleRetry() {
        // Marks the refresh as attempted and, unless periodic, shows a locked CHECK screen. busy
        // is set directly and a fresh number is issued, which also voids the timeout of the action
        // that led here.
        sessionRetried = true;
        locked = true;
        if (!periodic) {
            step = DestroyStep.CHECK;
        }
        busy = true;
        // The same number is shared by the refresh callback and the 8 second fallback, and
        // onRefreshResponse accepts only the first of them.
        final int refreshId = ++requestCounter;
        // Token before the refresh. A different token afterwards is taken to mean the refresh
        // produced a new session.
        final String expectedToken = session.getToken();
        if (!periodic) {
            refreshViews();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefreshResponse(refreshId, expectedToken);
            }
        }, 8 * 1000);
        AuthManager.refreshSession(new RetryCallback(this, refreshId, expectedToken));
    }

    /**
     * Re-evaluates status when the session may have changed. When it is not busy, it applies
     * cached PENDING or DESTROYED records directly; any other case returns the dialog to a locked
     * CHECK screen before querying.
     */
    void refreshStatus() {
        if (!isSessionValid() || cleanupStarted) {
            return;
        }
        if (busy) {
            // A status query already running for the same version will bring fresh data, so no
            // extra refresh is flagged in that case.
            if (!"status".equals(pendingAction) || lastVersion != session.getVersion()) {
                refreshPending = true;
            }
            return;
        }
        DestroyInfo cached = session.getDestroyStatus();
        boolean destroyed = cached != null
                && (cached.getStatus() == DestroyStatus.PENDING
                || cached.getStatus() == DestroyStatus.DESTROYED);
        // && binds tighter than ||, so this reads: cached DESTROYED, or the version changed, or
        // the last check is not recent.
        if (destroyed && cached.getStatus() == DestroyStatus.DESTROYED
                || lastVersion != session.getVersion()
                || !AccountDestroyManager.isRecentlyChecked(session,
                destroyed || !TextUtils.isEmpty(savedRequestId))) {
            lastVersion = session.getVersion();
            if (cached != null && (cached.getStatus() == DestroyStatus.PENDING
                    || cached.getStatus() == DestroyStatus.DESTROYED)) {
                applyPendingStatus(cached.toJson(), cached.getStatus(), cached.getRequestId(),
                        cached.getServerTime());
                // A DESTROYED record needs no query. A PENDING one falls through to checkStatus to
                // confirm it.
                if (cached.getStatus() == DestroyStatus.DESTROYED) {
                    return;
                }
            } else {
                // 保存当前步骤，便于状态确认后恢复。
                if (!locked && step != DestroyStep.CHECK) {
                    savedStep = step;
                    savedConfirmed = confirmBox.isChecked();
                }
                locked = true;
                step = DestroyStep.CHECK;
                refreshViews();
            }
            checkStatus();
        }
    }

    /**
     * Silent status poll, limited to screens whose server state can change: PENDING, or CHECK with
     * a saved request id. It is skipped while busy, during cleanup, while the revoke dialog is
     * open, or when the account was checked recently.
     */
    void refreshStatusIfIdle() {
        if (!isSessionValid() || cleanupStarted || busy) {
            return;
        }
        if (revokeDialog != null && revokeDialog.isShowing()) {
            return;
        }
        if (AccountDestroyManager.isRecentlyChecked(session, true)) {
            return;
        }
        if (step == DestroyStep.PENDING
                || step == DestroyStep.CHECK && !TextUtils.isEmpty(savedRequestId)) {
            requestStatus(true);
        }
    }

    /**
     * Starts the server-side flow. startAction returns -1 when busy or invalid, and then nothing
     * is sent.
     */
    private void requestBegin() {
        int requestId = startAction("begin");
        if (requestId < 0) {
            return;
        }
        ServerApi.beginAccountDestroy(appKey, userId, session.getToken(),
                new BeginCallback(this, requestId));
    }

    /**
     * Validates the begin reply and picks the next step. Early returns go through showError with
     * the begin action, which only shows a toast, and the finally block re-renders the buttons now
     * that finishAction has cleared busy.
     */
    private void onBeginResponse(int requestId, String result, String error) {
        if (!finishAction(requestId)) {
            return;
        }
        try {
            LogUtils.d(TAG, "[AccountDestroy begin response] userId=" + userId
                    + ",response=" + result);
            if (error != null || TextUtils.isEmpty(result)) {
                showError("begin", TextUtils.isEmpty(error)
                        ? getText("response_missing") : error);
                return;
            }
            JSONObject root = JSON.parseObject(result);
            if (root == null || root.getInteger("code") == null) {
                showError("begin", getText("response_incomplete"));
                return;
            }
            int code = root.getIntValue("code");
            // This code is handed to scheduleRetry instead of being shown. Any code other than 1
            // is an error, shown with the server's msg or with operation_retry.
            if (code == 72002) {
                scheduleRetry();
                return;
            }
            if (code != 1) {
                showError("begin", TextUtils.isEmpty(root.getString("msg"))
                        ? getText("operation_retry") : root.getString("msg"));
                return;
            }
            JSONObject data = root.getJSONObject("data");
            if (data == null) {
                showError("begin", getText("response_incomplete"));
                return;
            }
            String childRequestId = data.getString("requestId");
            String resultUserId = data.getString("userId");
            String phone = data.getString("phone");
            Boolean smsRequired = data.getBoolean("smsRequired");
            AccountType type = AccountType.fromValue(data.getInteger("type"));
            String resultAppKey = data.getString("appKey");
            Boolean realName = data.getBoolean("realName");
            // Precedence groups this as: missing request id, or missing smsRequired, or a
            // non-empty userId that differs from ours, or SMS required with no phone. An absent
            // userId is accepted, and smsRequired is unboxed only after the null check.
            if (TextUtils.isEmpty(childRequestId) || smsRequired == null
                    || !TextUtils.isEmpty(resultUserId)
                    && !String.valueOf(userId).equals(resultUserId)
                    || smsRequired && TextUtils.isEmpty(phone)) {
                showError("begin", getText("verification_incomplete"));
                return;
            }
            // Any type other than AUTO, THIRD or PHONE stops the flow.
            if (type != AccountType.AUTO && type != AccountType.THIRD
                    && type != AccountType.PHONE) {
                showError("begin", getText("account_type_unknown"));
                return;
            }
            infoJson = new JSONObject();
            infoJson.put("requestId", childRequestId);
            infoJson.put("userId", resultUserId);
            // An absent phone is stored as an empty string, which maskPhone renders as
            // info_unavailable.
            infoJson.put("phone", phone == null ? "" : phone);
            infoJson.put("smsRequired", smsRequired);
            infoJson.put("type", data.getInteger("type"));
            infoJson.put("appKey", resultAppKey);
            infoJson.put("realName", realName);
            this.requestId = childRequestId;
            // smsRequired true leads to SMS; false with a THIRD account leads to CONFIRM; false
            // otherwise leads to SUMMARY. The confirm delay is set here because the THIRD path
            // enters CONFIRM without passing through SUMMARY.
            step = smsRequired ? DestroyStep.SMS
                    : type == AccountType.THIRD ? DestroyStep.CONFIRM : DestroyStep.SUMMARY;
            confirmDelayEnd = SystemClock.elapsedRealtime() + CONFIRM_DELAY;
            refreshViews();
        } catch (RuntimeException e) {
            logFailure(e);
            showError("begin", getText("result_unknown"));
        } finally {
            updateCountdowns();
        }
    }

    /**
     * Sends the server flow id held in this.requestId, not the local request number.
     */
    private void requestSendSms() {
        int requestId = startAction("sendSms");
        if (requestId < 0) {
            return;
        }
        ServerApi.sendDestroySms(appKey, userId, this.requestId, session.getToken(),
                new SendSmsCallback(this, requestId));
    }

    /**
     * Applies the server's resend interval. A missing or non-positive retryAfterSeconds is
     * reported as sms_send_unknown.
     */
    final void onSendSmsResponse(int requestId, String result, String error) {
        if (!finishAction(requestId)) {
            return;
        }
        try {
            LogUtils.d(TAG, "[AccountDestroy sendSms response] userId=" + userId
                    + ",response=" + result);
            if (error != null || TextUtils.isEmpty(result)) {
                showError("sendSms", TextUtils.isEmpty(error)
                        ? getText("response_missing") : error);
                return;
            }
            JSONObject root = JSON.parseObject(result);
            if (root == null || root.getInteger("code") == null) {
                showError("sendSms", getText("response_incomplete"));
                return;
            }
            int code = root.getIntValue("code");
            if (code == 72002) {
                scheduleRetry();
                return;
            }
            if (code != 1) {
                showError("sendSms", TextUtils.isEmpty(root.getString("msg"))
                        ? getText("operation_retry") : root.getString("msg"));
                return;
            }
            JSONObject data = root.getJSONObject("data");
            if (data == null) {
                showError("sendSms", getText("response_incomplete"));
                return;
            }
            Integer retryAfter = data.getInteger("retryAfterSeconds");
            if (retryAfter == null || retryAfter <= 0) {
                showError("sendSms", getText("sms_send_unknown"));
                return;
            }
            // The cooldown is at least 60 seconds and is never shortened. For example, retryAfter
            // 30 gives 60 s and 90 gives 90 s, and the max below keeps any later existing
            // deadline.
            long cooldown = SystemClock.elapsedRealtime() + Math.max(60, retryAfter) * 1000L;
            smsCooldownEnd = Math.max(smsCooldownEnd, cooldown);
            showToast(getText("sms_sent"));
        } catch (RuntimeException e) {
            logFailure(e);
            showError("sendSms", getText("result_unknown"));
        } finally {
            updateCountdowns();
        }
    }

    /**
     * Sends the trimmed code that onPrimaryAction already checked as six digits.
     */
    private void submitSmsCode() {
        int requestId = startAction("verifySms");
        if (requestId < 0) {
            return;
        }
        ServerApi.verifyAccountDestroySms(appKey, userId, this.requestId,
                codeInput.getText().toString().trim(), session.getToken(),
                new VerifySmsCallback(this, requestId));
    }

    /**
     * Moves to SUMMARY only when data.verified is exactly true. False or absent values are
     * reported as sms_verify_unknown and the user stays on SMS.
     */
    final void onVerifySmsResponse(int requestId, String result, String error) {
        if (!finishAction(requestId)) {
            return;
        }
        try {
            LogUtils.d(TAG, "[AccountDestroy verifySms response] userId=" + userId
                    + ",response=" + result);
            if (error != null || TextUtils.isEmpty(result)) {
                showError("verifySms", TextUtils.isEmpty(error)
                        ? getText("response_missing") : error);
                return;
            }
            JSONObject root = JSON.parseObject(result);
            if (root == null || root.getInteger("code") == null) {
                showError("verifySms", getText("response_incomplete"));
                return;
            }
            int code = root.getIntValue("code");
            if (code == 72002) {
                scheduleRetry();
                return;
            }
            if (code != 1) {
                showError("verifySms", TextUtils.isEmpty(root.getString("msg"))
                        ? getText("operation_retry") : root.getString("msg"));
                return;
            }
            JSONObject data = root.getJSONObject("data");
            if (data == null) {
                showError("verifySms", getText("response_incomplete"));
                return;
            }
            Boolean verified = data.getBoolean("verified");
            if (!Boolean.TRUE.equals(verified)) {
                showError("verifySms", getText("sms_verify_unknown"));
                return;
            }
            step = DestroyStep.SUMMARY;
            refreshViews();
        } catch (RuntimeException e) {
            logFailure(e);
            showError("verifySms", getText("result_unknown"));
        } finally {
            updateCountdowns();
        }
    }

    /**
     * Commits the deletion for this.requestId. By the time this runs, onPrimaryAction has
     * persisted the pending flag and request id and locked the dialog.
     */
    private void requestCommit() {
        int requestId = startAction("commit");
        if (requestId < 0) {
            return;
        }
        AccountDestroyStatus.removePending(appKey, userId);
        ServerApi.commitAccountDestroy(appKey, userId, this.requestId,
                session.getToken(), new CommitCallback(this, requestId));
    }

    /**
     * Network failures, timeouts and malformed replies are all reported as commit_unknown rather
     * than the raw error. showError then locks the dialog on CHECK so the outcome is re-queried.
     */
    final void onCommitResponse(int requestId, String result, String error) {
        if (!finishAction(requestId)) {
            return;
        }
        try {
            LogUtils.d(TAG, "[AccountDestroy commit response] userId=" + userId
                    + ",response=" + result);
            if (error != null || TextUtils.isEmpty(result)) {
                LogUtils.w(TAG, "[AccountDestroy commit result unknown] userId=" + userId
                        + ",failure=" + error);
                showError("commit", getText("commit_unknown"));
                return;
            }
            JSONObject root = JSON.parseObject(result);
            if (root == null || root.getInteger("code") == null) {
                showError("commit", getText("commit_unknown"));
                return;
            }
            int code = root.getIntValue("code");
            if (code == 72002) {
                scheduleRetry();
                return;
            }
            if (code != 1) {
                showError("commit", TextUtils.isEmpty(root.getString("msg"))
                        ? getText("operation_retry") : root.getString("msg"));
                return;
            }
            JSONObject data = root.getJSONObject("data");
            if (data == null) {
                showError("commit", getText("commit_unknown"));
                return;
            }
            DestroyStatus status = DestroyStatus.fromName(data.getString("destroyStatus"));
            String resultRequestId = data.getString("requestId");
            long resultServerTime = data.getLongValue("serverTime");
            // Accepted only as PENDING or DESTROYED with the request id saved at confirm time;
            // anything else is treated as an unknown result.
            if (status != DestroyStatus.PENDING && status != DestroyStatus.DESTROYED
                    || TextUtils.isEmpty(resultRequestId)
                    || !TextUtils.equals(savedRequestId, resultRequestId)) {
                showError("commit", getText("commit_result_unknown"));
                return;
            }
            applyPendingStatus(data, status, resultRequestId, resultServerTime);
        } catch (RuntimeException e) {
            logFailure(e);
            showError("commit", getText("commit_unknown"));
        } finally {
            updateCountdowns();
        }
    }

    /**
     * Revokes the pending deletion for this.requestId once showRevokeDialog's checks have passed.
     */
    private void requestRevoke() {
        int requestId = startAction("revoke");
        if (requestId < 0) {
            return;
        }
        AccountDestroyStatus.removePending(appKey, userId);
        ServerApi.revokeAccountDestroy(appKey, userId, this.requestId,
                session.getToken(), new RevokeCallback(this, requestId));
    }

    /**
     * Requires REVOKED for the current request id. On success, handleCheckResult clears the
     * persisted pending keys, and because the dialog is locked while on PENDING, it leaves through
     * AccountDestroyManager.dismissDialog.
     */
    final void onRevokeResponse(int requestId, String result, String error) {
        if (!finishAction(requestId)) {
            return;
        }
        try {
            LogUtils.d(TAG, "[AccountDestroy revoke response] userId=" + userId
                    + ",response=" + result);
            if (error != null || TextUtils.isEmpty(result)) {
                showError("revoke", TextUtils.isEmpty(error)
                        ? getText("response_missing") : error);
                return;
            }
            JSONObject root = JSON.parseObject(result);
            if (root == null || root.getInteger("code") == null) {
                showError("revoke", getText("response_incomplete"));
                return;
            }
            int code = root.getIntValue("code");
            if (code == 72002) {
                scheduleRetry();
                return;
            }
            if (code != 1) {
                showError("revoke", TextUtils.isEmpty(root.getString("msg"))
                        ? getText("operation_retry") : root.getString("msg"));
                return;
            }
            JSONObject data = root.getJSONObject("data");
            if (data == null) {
                showError("revoke", getText("response_incomplete"));
                return;
            }
            DestroyStatus status = DestroyStatus.fromName(data.getString("destroyStatus"));
            String resultRequestId = data.getString("requestId");
            long resultServerTime = data.getLongValue("serverTime");
            if (status != DestroyStatus.REVOKED || TextUtils.isEmpty(resultRequestId)
                    || !TextUtils.equals(this.requestId, resultRequestId)) {
                showError("revoke", getText("revoke_result_unknown"));
                return;
            }
            statusJson = data;
            serverOffset = resultServerTime - System.currentTimeMillis();
            handleCheckResult(false, null);
        } catch (RuntimeException e) {
            logFailure(e);
            showError("revoke", getText("result_unknown"));
        } finally {
            updateCountdowns();
        }
    }

    /**
     * A status query that resets the retry marker. Silent queries skip the CHECK redraw and are
     * treated as periodic.
     */
    private void requestStatus(boolean silent) {
        startStatusRequest(silent, false);
    }

    /**
     * preserveRetry keeps sessionRetried set after a session refresh, so a second
     * refresh-triggering reply ends in login_unknown instead of another refresh cycle.
     */
    private void startStatusRequest(boolean silent, boolean preserveRetry) {
        int requestIdLocal = startAction("status", silent);
        if (requestIdLocal < 0) {
            return;
        }
        if (!preserveRetry) {
            sessionRetried = false;
        }
        AccountDestroyManager.rememberUser(session);
        AccountDestroyStatus.requestStatus(appKey, userId, savedRequestId, session.getToken(),
                new StatusCallback(this, requestIdLocal));
    }

    private void checkStatus() {
        requestStatus(false);
    }

    /**
     * Interprets a status reply. PENDING and DESTROYED go to applyPendingStatus, any other known
     * status goes to handleCheckResult with the server's enabled flag and reason, and an
     * unrecognised destroyStatus is an error.
     */
    final void onStatusResponse(int requestId, String result, String error) {
        if (!finishAction(requestId)) {
            return;
        }
        try {
            LogUtils.d(TAG, "[AccountDestroy status response] userId=" + userId
                    + ",response=" + result);
            if (error != null || TextUtils.isEmpty(result)) {
                showError("status", TextUtils.isEmpty(error)
                        ? getText("response_missing") : error);
                return;
            }
            JSONObject root = JSON.parseObject(result);
            if (root == null || root.getInteger("code") == null) {
                showError("status", getText("response_incomplete"));
                return;
            }
            int code = root.getIntValue("code");
            if (code == 72002) {
                // At most one session refresh per status cycle. scheduleRetry sets sessionRetried,
                // and startStatusRequest keeps it when onRefreshResponse restarts the query.
                if (sessionRetried) {
                    showError("status", getText("login_unknown"));
                } else {
                    scheduleRetry();
                }
                return;
            }
            if (code != 1) {
                showError("status", TextUtils.isEmpty(root.getString("msg"))
                        ? getText("operation_retry") : root.getString("msg"));
                return;
            }
            JSONObject data = root.getJSONObject("data");
            if (data == null) {
                showError("status", getText("response_incomplete"));
                return;
            }
            DestroyStatus status = DestroyStatus.fromName(data.getString("destroyStatus"));
            String resultRequestId = data.getString("requestId");
            long resultServerTime = data.getLongValue("serverTime");
            boolean enabled = data.getBooleanValue("enabled");
            String reason = data.getString("reason");
            if (status == null) {
                showError("status", getText("status_unavailable"));
                return;
            }
            // The check is recorded as successful only once the status parses; showError records
            // false for status failures.
            AccountDestroyManager.recordResult(session, true);
            statusJson = data;
            if (status == DestroyStatus.PENDING || status == DestroyStatus.DESTROYED) {
                applyPendingStatus(data, status, resultRequestId, resultServerTime);
                return;
            }
            serverOffset = resultServerTime - System.currentTimeMillis();
            handleCheckResult(enabled, reason);
        } catch (RuntimeException e) {
            logFailure(e);
            showError("status", getText("result_unknown"));
        } finally {
            updateCountdowns();
        }
    }

    /**
     * 会话刷新完成或超时后继续处理。
     */
    private void onRefreshResponse(int refreshId, String expectedToken) {
        // Guarded by busy and the refresh number, so the first of the callback and the 8 second
        // fallback wins. An unchanged token means the refresh did not produce a new session: a
        // periodic check only logs this, and a visible check shows login_expired.
        if (!isSessionValid() || !busy || refreshId != requestCounter) {
            return;
        }
        busy = false;
        DestroyInfo cached = session.getDestroyStatus();
        if (cached != null && (cached.getStatus() == DestroyStatus.PENDING
                || cached.getStatus() == DestroyStatus.DESTROYED)) {
            // lastVersion is taken from the session as it is now, so the version check in
            // applyPendingStatus compares against the refreshed account.
            lastVersion = session.getVersion();
            applyPendingStatus(cached.toJson(), cached.getStatus(), cached.getRequestId(),
                    cached.getServerTime());
            return;
        }
        if (!TextUtils.equals(expectedToken, session.getToken())) {
            // 令牌已变化，重新查询状态。
            startStatusRequest(periodic, true);
            return;
        }
        if (periodic) {
            LogUtils.w(BaseDialog.TAG, "[AccountDestroy periodic refresh awaiting retry] userId="
                    + userId);
            updateCountdowns();
            return;
        }
        sessionExpired = true;
        // refreshViews runs first because it overwrites the message text. With sessionExpired set,
        // the button reads reopen and restarts the app.
        refreshViews();
        messageView.setText(getText("login_expired"));
        restoreWindow();
    }

    /**
     * Handles a status other than PENDING or DESTROYED. The account's destroy status is cleared
     * only if the version still matches; otherwise a re-check is scheduled.
     */
    private void handleCheckResult(boolean enabled, String reason) {
        // 会话版本变化时放弃本次结果并重新查询。
        if (!AuthManager.updateAccountStatus(session, lastVersion, null)) {
            scheduleRefresh();
            return;
        }
        // Both persisted keys are removed, so a later constructor no longer finds a request id and
        // no longer starts locked.
        ZeusCache.getInstance().delete(
                AccountDestroyManager.pendingCacheKey(appKey, userId));
        ZeusCache.getInstance().delete(
                AccountDestroyManager.pendingCacheKey(appKey, userId) + ":request");
        if (savedStep != null) {
            // 恢复状态检查前停留的步骤。
            step = savedStep;
            savedStep = null;
            locked = false;
            refreshViews();
            // Re-applied after refreshViews, which unchecked the box.
            confirmBox.setChecked(savedConfirmed);
            return;
        }
        // A locked dialog was opened on a possible pending deletion. Now that none exists, it is
        // handed to AccountDestroyManager.dismissDialog.
        if (locked) {
            AccountDestroyManager.dismissDialog(this, session);
            return;
        }
        // Both the server's enabled flag and AccountDestroyManager.isEnabled must allow deletion.
        // The server's reason is shown when it gives one.
        if (!enabled || !AccountDestroyManager.isEnabled()) {
            showToast(TextUtils.isEmpty(reason) ? getText("feature_disabled") : reason);
            dismiss();
            return;
        }
        agreementUrl = AgreementUrlProvider.getAgreementUrl();
        // Only an https agreement URL is accepted; anything else is shown as protocol_unavailable
        // on the CHECK screen.
        if (TextUtils.isEmpty(agreementUrl) || !agreementUrl.startsWith("https://")) {
            showError("status", getText("protocol_unavailable"));
            return;
        }
        agreementLoaded = false;
        agreementFailed = false;
        // 清空上一轮流程的数据。
        infoJson = null;
        requestId = null;
        step = DestroyStep.WARNING;
        refreshViews();
    }

    /**
     * Redraws the whole dialog from step, locked, busy, cleanupFailed and sessionExpired, covering
     * section visibility, texts, window size and countdowns. It closes the revoke dialog, hides
     * the keyboard outside SMS and always unchecks the confirm box, so callers that need the box
     * state must restore it afterwards.
     */
    private void refreshViews() {
        dismissRevokeDialog();
        if (step != DestroyStep.SMS) {
            codeInput.clearFocus();
            InputMethodManager imm = (InputMethodManager)
                    mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
            }
        }
        boolean completed = step == DestroyStep.DESTROYED;
        // Here "expired" means CONFIRM_CLEANUP, the screen that asks the user to confirm local
        // cleanup after server-side deletion.
        boolean expired = step == DestroyStep.CONFIRM_CLEANUP;
        headerView.setVisibility(completed || expired ? View.GONE : View.VISIBLE);
        completedView.setVisibility(expired ? View.VISIBLE : View.GONE);
        completedInfoView.setText(Html.fromHtml(getText("completed_account_info", userId)));
        messageView.setVisibility(expired ? View.GONE : View.VISIBLE);
        cleanupView.setVisibility(completed ? View.VISIBLE : View.GONE);
        // While a cleanup is active the buttons are hidden; after a failure they return as retry.
        actionsView.setVisibility(completed && !cleanupFailed ? View.GONE : View.VISIBLE);
        cleanupTitleView.setText(cleanupFailed
                ? getText("cleanup_failed_title") : getText("cleanup_title"));
        cleanupProgress.clearAnimation();
        cleanupProgress.setVisibility(completed && !cleanupFailed ? View.VISIBLE : View.GONE);
        // The spinner turns once per second and repeats until clearAnimation runs on the next
        // redraw or on dismiss.
        if (completed && !cleanupFailed) {
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            cleanupProgress.startAnimation(rotate);
        }
        messageView.setGravity(completed ? Gravity.CENTER : Gravity.LEFT);
        messageView.setTextSize(completed ? 16 : 15);
        closeButton.setVisibility(locked ? View.GONE : View.VISIBLE);
        smsLayout.setVisibility(step == DestroyStep.SMS ? View.VISIBLE : View.GONE);
        agreementView.setVisibility(step == DestroyStep.AGREEMENT ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
        // The agreement step fills the window height and gives the scroll area no weight, leaving
        // the room to the WebView. Other steps wrap their content.
        rootParams.height = step == DestroyStep.AGREEMENT
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        rootView.setLayoutParams(rootParams);
        LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams)
                contentScroll.getLayoutParams();
        scrollParams.weight = step == DestroyStep.AGREEMENT ? 0 : 1;
        contentScroll.setLayoutParams(scrollParams);
        contentBody.setPadding(contentBody.getPaddingLeft(), contentBody.getPaddingTop(),
                contentBody.getPaddingRight(),
                dp2px(mContext, step == DestroyStep.AGREEMENT ? 4 : 16));
        confirmLayout.setVisibility(step == DestroyStep.AGREEMENT
                || step == DestroyStep.CONFIRM ? View.VISIBLE : View.GONE);
        cancelView.setVisibility(locked ? View.GONE : View.VISIBLE);
        warningView.setVisibility(step == DestroyStep.WARNING
                || step == DestroyStep.CONFIRM ? View.VISIBLE : View.GONE);
        summaryView.setVisibility(step == DestroyStep.SUMMARY ? View.VISIBLE : View.GONE);
        clockView.setVisibility(step == DestroyStep.PENDING ? View.VISIBLE : View.GONE);
        pendingTitleView.setVisibility(step == DestroyStep.PENDING ? View.VISIBLE : View.GONE);
        remainingView.setVisibility(step == DestroyStep.PENDING ? View.VISIBLE : View.GONE);
        noteView.setVisibility(step == DestroyStep.SUMMARY || step == DestroyStep.SMS
                ? View.VISIBLE : View.GONE);
        confirmBox.setChecked(false);

        String title = getText("title");
        String message = "";
        String submit = getText("continue");
        switch (step) {
            case CHECK:
                title = getText("checking_title");
                // busy separates a status query in flight from an idle CHECK screen left after an
                // error.
                message = busy ? getText("checking_progress") : getText("checking_message");
                submit = busy ? getText("loading")
                        : sessionExpired ? getText("reopen") : getText("check_again");
                break;
            case WARNING:
                title = getText("warning_title");
                warningView.setText(getText("warning"));
                message = getText("warning_message");
                submit = getText("continue_destroy");
                break;
            case AGREEMENT:
                title = getText("agreement_title");
                message = getText("agreement_message");
                confirmTextView.setText(getText("agreement_accept"));
                submit = getText("next");
                break;
            case SMS:
                title = getText("sms_title");
                // The phone number is masked and HTML-escaped because the message is rendered
                // through Html.fromHtml.
                message = getText("sms_message",
                        Html.escapeHtml(maskPhone(infoJson.getString("phone"))));
                noteView.setText(getText("sms_help"));
                submit = getText("verify_continue");
                break;
            case SUMMARY:
                title = getText("summary_title");
                message = getText("summary_message");
                userIdView.setText(String.valueOf(userId));
                phoneView.setText(maskPhone(infoJson.getString("phone")));
                // Three-way display: true, false, or anything else as realname_unknown.
                realNameView.setText(Boolean.TRUE.equals(infoJson.getBoolean("realName"))
                        ? getText("realname_verified") : Boolean.FALSE.equals(infoJson.getBoolean("realName"))
                        ? getText("realname_unverified") : getText("realname_unknown"));
                // AUTO accounts get guest_note placed before the privacy note.
                noteView.setText((AccountType.AUTO == AccountType.fromValue(infoJson.getInteger("type"))
                        ? getText("guest_note") : "") + getText("privacy_note"));
                submit = getText("next");
                break;
            case CONFIRM:
                title = getText("confirm_title");
                warningView.setText(getText("confirm_warning"));
                message = getText("confirm_message");
                confirmTextView.setText(getText("confirm_accept"));
                submit = getText("commit");
                break;
            case PENDING: {
                title = getText("pending_title");
                message = getText("pending_message", userId);
                submit = getText("revoke");
                break;
            }
            case DESTROYED:
            case CONFIRM_CLEANUP: {
                title = getText("completed_title");
                // One case serves both screens: CONFIRM_CLEANUP asks for confirmation, while
                // DESTROYED shows progress or, after a failure, retry.
                message = expired
                        ? getText("completed_message") : cleanupFailed
                        ? getText("cleanup_failed_message") : getText("cleanup_message");
                submit = expired ? getText("completed_confirm") : getText("retry");
                break;
            }
        }
        titleView.setText(title);
        titleView.setTextSize(17);
        confirmBox.setContentDescription(confirmTextView.getText());
        messageView.setText(Html.fromHtml(message));
        submitButton.setText(submit);
        Window window = getWindow();
        if (window != null) {
            if (step == DestroyStep.AGREEMENT) {
                // 协议步骤使用更高的窗口以容纳 WebView。
                int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
                // Portrait example at 1080×2400: height 1920, width 1026, final height min(1539,
                // 1920) = 1539. Landscape example at 2400×1080: height 864, width min(1296, 2160)
                // = 1296.
                int height = (int) (screenHeight * 0.8);
                if (mLandscape) {
                    int width = (int) Math.min(height * 1.5, screenWidth * 0.9);
                    window.setLayout(width, height);
                } else {
                    int width = (int) (screenWidth * 0.95);
                    int maxHeight = (int) Math.min(width * 1.5, height);
                    window.setLayout(width, maxHeight);
                }
            } else if (expired && mLandscape) {
                int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
                // Landscape CONFIRM_CLEANUP width, for example 2400×1080 gives min(2040, 1620) =
                // 1620.
                int width = (int) Math.min(screenWidth * 0.85, screenHeight * 1.5);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                window.setLayout(computeDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        updateCountdowns();
        // The CHECK screen stays hidden until a result or the fallback reveals it. Any other step
        // is itself a result, so the window is shown.
        if (step != DestroyStep.CHECK) {
            restoreWindow();
        }
    }

    /**
     * Portrait uses 95% of the screen width. Landscape takes the smaller of 1.08 times the screen
     * height and 80% of the width; for example, 2400×1080 gives min(1166.4, 1920), truncated to
     * 1166.
     */
    private int computeDialogWidth() {
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        double width = screenWidth * 0.95;
        if (mLandscape) {
            width = Math.min(screenHeight * 0.9 * 1.2, screenWidth * 0.8);
        }
        return (int) width;
    }

    /**
     * Refreshes enabled states and countdown labels from busy, locked and the deadlines.
     * statusTask calls it every second and each response handler calls it once more.
     */
    private void updateCountdowns() {
        if (submitButton == null || dismissed) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Seconds round up: 1500 ms left shows 2, 1 ms shows 1, and zero or less shows the plain
        // send label.
        long smsSeconds = Math.max(0, (smsCooldownEnd - now + 999) / 1000);
        sendButton.setText(smsSeconds > 0
                ? getText("sms_countdown", smsSeconds) : getText("sms_send"));
        sendButton.setEnabled(!busy && smsSeconds == 0);
        codeInput.setEnabled(!busy);
        confirmBox.setEnabled(!busy);
        confirmTextView.setEnabled(!busy);
        cancelView.setEnabled(!busy && !locked);
        closeButton.setEnabled(!busy && !locked);
        submitButton.setEnabled(!busy && !cleanupStarted);
        if (step == DestroyStep.CONFIRM) {
            long remaining = Math.max(0, (confirmDelayEnd - now + 999) / 1000);
            submitButton.setText(remaining > 0
                    ? getText("confirm_countdown", remaining) : getText("commit"));
            // The commit button unlocks only once the delay has fully elapsed, which overrides the
            // general enable rule above.
            submitButton.setEnabled(!busy && remaining == 0);
        } else if (step == DestroyStep.PENDING && statusJson != null) {
            // The remaining time uses estimated server time, expiresAt minus (local now plus
            // serverOffset), clamped at 0.
            long wait = Math.max(0, statusJson.getLongValue("expiresAt")
                    - System.currentTimeMillis() - serverOffset);
            // Under one hour shows pending_less_hour. Otherwise whole days and hours are shown;
            // for example, 90,000,000 ms is 1 day and (90,000,000 − 86,400,000) / 3,600,000 = 1
            // hour.
            remainingView.setText(wait == 0 ? getText("pending_expired")
                    : wait < 60 * 60 * 1000 ? getText("pending_less_hour")
                    : getText("remaining_days_hours", wait / (24 * 60 * 60 * 1000),
                    (wait % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)));
            submitButton.setText(wait > 0
                    ? getText("revoke") : getText("query_progress"));
        }
        // 禁用时降低按钮透明度。
        submitButton.setAlpha(submitButton.isEnabled() ? 1f : 0.45f);
        sendButton.setAlpha(sendButton.isEnabled() ? 1f : 0.45f);
    }

    /**
     * Runs local data clearing at most once per attempt and only on DESTROYED. It stops the
     * ticker, shows the spinner and, after 2 s, starts a worker thread that calls
     * AuthManager.requestDestroyedDataClear.
     */
    private void startCleanup() {
        if (!isSessionValid() || step != DestroyStep.DESTROYED || cleanupStarted) {
            return;
        }
        cleanupStarted = true;
        cleanupFailed = false;
        dismissLoading();
        handler.removeCallbacks(statusTask);
        refreshViews();
        showToast(getText("cleanup_toast"));
        // 延迟后在后台线程清理本地账号数据。
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again after the delay, because the dialog may have closed or the session
                // may have changed in the meantime.
                if (!isSessionValid() || step != DestroyStep.DESTROYED) {
                    return;
                }
                try {
                    agreementView.stopLoading();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean cleaned = false;
                            try {
                                // Runs off the main thread; a thrown error counts as not cleaned.
                                cleaned = AuthManager.requestDestroyedDataClear(session);
                            } catch (RuntimeException e) {
                                logFailure(e);
                            }
                            final boolean finalCleaned = cleaned;
                            // A new main-looper Handler is used instead of the dialog's, so the
                            // removeCallbacksAndMessages in dismiss does not drop this result.
                            // onCleanupDone checks dismissed itself.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onCleanupDone(finalCleaned);
                                }
                            });
                        }
                    }, "zeus-account-destroy-cleanup").start();
                } catch (RuntimeException e) {
                    logFailure(e);
                    onCleanupDone(false);
                }
            }
        }, 2000);
    }

    private void onCleanupDone(boolean cleaned) {
        try {
            // A failure with a valid session leaves cleanup mode, switches to the retry screen and
            // restarts the ticker. With an invalid session the dialog closes instead.
            if (!cleaned && !dismissed) {
                if (!isSessionValid()) {
                    dismiss();
                    return;
                }
                cleanupStarted = false;
                cleanupFailed = true;
                refreshViews();
                showToast(getText("cleanup_retry_toast"));
                handler.post(statusTask);
            }
        } catch (RuntimeException e) {
            logFailure(e);
            showToast(getText("cleanup_reopen_toast"));
        }
    }

    /**
     * Non-silent overload, used by every action except the periodic status poll.
     */
    private int startAction(final String action) {
        return startAction(action, false);
    }

    /**
     * Refuses with -1 if the session is invalid or another request is running. Otherwise it sets
     * busy, records the action, issues a new number and snapshots the session version.
     */
    private int startAction(final String action, boolean silent) {
        if (!isSessionValid() || busy) {
            return -1;
        }
        busy = true;
        periodic = silent;
        pendingAction = action;
        // A new user action clears the refresh marker. Status queries leave it to
        // startStatusRequest, which may keep it.
        if (!"status".equals(action)) {
            sessionRetried = false;
        }
        // Incrementing also invalidates any earlier callback or timeout still queued.
        final int requestIdLocal = ++requestCounter;
        lastVersion = session.getVersion();
        if (!silent && "status".equals(action) && step == DestroyStep.CHECK) {
            refreshViews();
        } else {
            updateCountdowns();
        }
        if (!silent && !"status".equals(action)) {
            try {
                // 延迟显示加载框；显示前再次确认会话和请求状态。
                loadingDialog = new DelayedLoadingDialog(activity, getText("loading"), new DelayedLoadingDialog.DisplayGuard() {
                    @Override
                    public boolean canDisplay() {
                        if (!isSessionValid()) {
                            dismiss();
                            return false;
                        }
                        // The overlay appears only while the request is still running and this
                        // dialog is showing.
                        return busy && isShowing();
                    }
                });
                loadingDialog.show();
                if (loadingDialog.getWindow() != null) {
                    loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
            } catch (RuntimeException e) {
                logFailure(e);
            }
        }
        // Every action gets an 8 second timeout that fails it through showError if no response has
        // arrived.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the response already arrived, busy is false or the number no longer matches,
                // and this timeout does nothing.
                if (!finishAction(requestIdLocal)) {
                    return;
                }
                try {
                    LogUtils.w(TAG, "[AccountDestroy timeout] action=" + action
                            + ",userId=" + userId);
                    // A timed-out commit is reported as commit_unknown, the same as other commit
                    // failures.
                    showError(action, "commit".equals(action)
                            ? getText("commit_unknown")
                            : getText("response_missing"));
                } catch (RuntimeException e) {
                    logFailure(e);
                } finally {
                    updateCountdowns();
                }
            }
        }, 8 * 1000);
        return requestIdLocal;
    }

    /**
     * Checks every response and timeout. It rejects results from closed dialogs, changed sessions,
     * the idle state or superseded numbers, and otherwise clears busy and the overlay.
     */
    private boolean finishAction(int requestIdLocal) {
        if (!isSessionValid() || !busy || requestIdLocal != requestCounter) {
            return false;
        }
        busy = false;
        dismissLoading();
        // A version change during the request discards the result and schedules a refresh in its
        // place.
        if (session.getVersion() != lastVersion) {
            LogUtils.d(BaseDialog.TAG, "[AccountDestroy old response ignored after status changed]"
                    + " userId=" + userId);
            scheduleRefresh();
            return false;
        }
        if (refreshPending) {
            refreshPending = false;
            // A refresh queued while busy runs now, unless the finished action was a status query,
            // whose own result is already current.
            if (!"status".equals(pendingAction)) {
                scheduleRefresh();
            }
        }
        return true;
    }

    private static String getLogTag() {
        return TAG;
    }

    private void dismissLoading() {
        if (loadingDialog == null) {
            return;
        }
        try {
            loadingDialog.dismiss();
        } catch (RuntimeException e) {
            logFailure(e);
        }
        loadingDialog = null;
    }

    /** 恢复此前隐藏的窗口透明度和背景变暗标记。 */
    private void restoreWindow() {
        // Runs at most once: the flag is cleared and the fallback task removed, then full opacity
        // and the original dim bit come back.
        if (!windowFadePending || dismissed) {
            return;
        }
        windowFadePending = false;
        handler.removeCallbacks(restoreWindowTask);
        if (getWindow() != null) {
            getWindow().getDecorView().setAlpha(1);
            // The mask limits the change to FLAG_DIM_BEHIND. Since savedWindowFlags holds only
            // that bit, dimming returns if it was on and stays off otherwise.
            getWindow().setFlags(savedWindowFlags, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Exposes isSessionValid to other classes in the package.
     */
    boolean isActive() {
        return isSessionValid();
    }

    Activity getHostActivity() {
        return activity;
    }

    /**
     * The dialog is usable only while it is not dismissed, the current account is the same object
     * captured at construction, the user is authorized, and the user id and login app key are
     * unchanged. An account switch or logout therefore invalidates it.
     */
    private boolean isSessionValid() {
        return !dismissed && session == AuthManager.getCurrentAccount()
                && AuthManager.isAuthorized() && userId == AuthManager.getUserId()
                && appKey.equals(LoginManager.getLoginAppKey());
    }

    private int getViewId(String name) {
        // View ids are resolved by name with the zeus_destroy_ prefix, so a missing name yields 0.
        return mContext.getResources().getIdentifier(
                "zeus_destroy_" + name, "id", mContext.getPackageName());
    }

    private String getText(String key, Object... args) {
        // String keys share the zeus_destroy_ prefix, and args are passed through to
        // ResourceStringUtils.get.
        return ResourceStringUtils.get(mContext, "zeus_destroy_" + key, args);
    }

    /** 对手机号做掩码显示。 */
    private String maskPhone(String value) {
        // An empty value shows info_unavailable. An 11-character value keeps its first 3 and last
        // 4 characters, so 12345678901 becomes 123****8901; any other length is fully hidden as
        // ****.
        if (TextUtils.isEmpty(value)) {
            return getText("info_unavailable");
        }
        if (value.length() == 11) {
            return value.substring(0, 3) + "****" + value.substring(7);
        }
        return "****";
    }

    private void showToast(String message) {
        // Toast failures are logged and never propagate into the flow.
        try {
            ToastUtils.showToast(message);
        } catch (RuntimeException e) {
            logFailure(e);
        }
    }

    private void logFailure(RuntimeException e) {
        // Logs the user id with the full stack trace; every caught runtime error in this class
        // ends up here.
        LogUtils.e(TAG, "[AccountDestroy UI failed] userId=" + userId
                + ",error=" + Log.getStackTraceString(e));
    }
}
