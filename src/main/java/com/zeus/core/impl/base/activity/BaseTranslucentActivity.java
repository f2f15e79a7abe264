/*
 * Activity base that strips the title bar and clears the window background before the subclass
 * builds its content, so anything the subclass shows floats over the screen behind it.
 */
package com.zeus.core.impl.base.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the SDK's own screens: no title and a transparent window, so only what they show
 * (a backdrop, a dialog) covers the game.
 */
public class BaseTranslucentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set, so it comes before
        // super.onCreate and before the subclass's own set-up.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
    }
}
