/*
 * Shows the outcome of the SDK login on screen: onCreate builds one centered TextView as the whole
 * content, then starts login and lets the listener replace that text with either the user's name
 * and id or the failure code and message.
 */
package com.feamber.pool;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.zeus.core.impl.login.LoginHelper;
import com.zeus.user.api.OnLoginListener;
import com.zeus.user.api.entity.UserInfo;

/**
 * The host game's activity (example host, compiled with the tests): it shows the outcome of the
 * SDK login in a TextView.
 */
public class GameActivity extends Activity {

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setGravity(Gravity.CENTER);
        statusView.setText("游戏已启动");
        setContentView(statusView);
        // Login starts only after setContentView, so statusView is already set when either
        // callback writes to it.
        LoginHelper.login(this, new OnLoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                statusView.setText("登录成功：" + userInfo.getUserName() + "（" + userInfo.getUserId() + "）");
            }

            @Override
            public void onLoginFailed(int code, String msg) {
                statusView.setText("登录失败：" + code + " " + msg);
            }
        });
    }
}
