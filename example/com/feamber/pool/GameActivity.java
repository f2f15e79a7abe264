package com.feamber.pool;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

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
        // LoginHelper.login(this, listener) joins here with the login issue; the listener writes
        // the outcome into statusView.
    }
}
