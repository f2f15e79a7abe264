/*
 * Acts as a gate in front of the game screen. On creation it shows a black full-screen frame, then
 * either forwards straight to the game activity if the privacy policy is already agreed, or asks
 * ZeusSDK to show the policy with itself as listener. Acceptance leads to startNextActivity, which
 * checks agreement again, launches the game activity with the incoming extra data and finishes
 * this one; refusal simply finishes. Activity results, new intents and permission results are
 * passed on to ZeusPlatform.Lifecycle after the framework call.
 */
package com.zeus.core.impl.base.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;
import com.zeus.policy.api.OnPrivacyPolicyListener;

public class ZeusPrivacyActivity extends BaseTranslucentActivity implements OnPrivacyPolicyListener {

    private static final String TAG = ZeusPrivacyActivity.class.getName();
    /** The game's activity, opened once privacy is agreed. */
    public static final String GAME_ACTIVITY = "com.feamber.pool.GameActivity";

    private boolean resumed;
    /**
     * Back and home key events are swallowed while this is false.
     */
    private boolean keysUnlocked = false;

    private String extraData;
    private ViewGroup contentLayout;

    public ZeusPrivacyActivity() {
        resumed = true;
    }

    /**
     * Does nothing unless agreement is recorded, so a stray call cannot get past the policy. The
     * class is resolved by name at runtime; if loading or starting it fails, the exception is only
     * printed and this activity stays open. finish() comes after startActivity so this gate leaves
     * the back stack once the game is up.
     */
    private void startNextActivity() {
        if (ZeusSDK.getInstance().isAgreePrivacyPolicy()) {
            LogUtils.d(TAG, "[startNextActivity] ");
            try {
                final Class<?> gameActivity = Class.forName(GAME_ACTIVITY);
                final Intent intent = new Intent(this, gameActivity);
                intent.putExtra("magic_extra_data", extraData);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Returning true marks the event as handled, so neither key reaches the framework while
        // keys are locked; every other key goes through normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            if (!keysUnlocked) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onAccept() {
        startNextActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZeusPlatform.Lifecycle.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String action = getIntent().getAction();
        LogUtils.w(TAG, "[action] " + action);

        // Lets the SDK inspect the launch intent before the privacy check below.
        ZeusSDK.getInstance().checkStartFromGameCenter(getIntent());

        final Intent intent = getIntent();
        if (intent != null) {
            // Kept so it can be forwarded unchanged, under the same key, to the game activity.
            extraData = intent.getStringExtra("magic_extra_data");
        }

        contentLayout = new FrameLayout(this);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.setBackgroundColor(Color.BLACK);
        setContentView(contentLayout, params);

        // Runs after setContentView, so the black frame sits behind the policy dialog or the
        // redirect.
        if (ZeusSDK.getInstance().isAgreePrivacyPolicy()) {
            startNextActivity();
        } else {
            // The activity is itself the listener, so the user's choice comes back through
            // onAccept or onRefuse.
            ZeusSDK.getInstance().showPrivacyPolicy(this, false, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "[onDestroy] ");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ZeusPlatform.Lifecycle.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d(TAG, "[onPause] ");
        resumed = false;
    }

    @Override
    public void onRefuse() {
        // Guards against finishing again when the activity is already closing.
        if (!isFinishing() && !isDestroyed()) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ZeusPlatform.Lifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, "[onResume] ");
        resumed = true;

    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d(TAG, "[onStop] ");
    }

}
