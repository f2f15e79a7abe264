/*
 * Checks the first launch with no stored consent. The manifest's launcher is ZeusPrivacyActivity,
 * and after setup it shows a black backdrop as its content, has started no other activity, is
 * ZeusPlatform's current activity, and the SDK carries the feamber_pool app key.
 */
package com.zeus.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.base.activity.ZeusPrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsPrivacyBackdropUntilAgreed() {
        ZeusApplication app = (ZeusApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ZeusPrivacyActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ZeusPrivacyActivity.class, launch).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(Color.BLACK, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        // Checked right after setup without idling the looper, so an activity start scheduled with
        // a delay has not run yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity, ZeusPlatform.getInstance().getActivity());
        assertEquals("feamber_pool", ZeusSDK.getInstance().getAppKey());
    }
}
