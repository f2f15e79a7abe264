package com.zeus.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.base.activity.ZeusPrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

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
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity, ZeusPlatform.getInstance().getActivity());
        assertEquals("feamber_pool", ZeusSDK.getInstance().getAppKey());
    }

    @Test
    public void launcherOpensGameWhenAgreedEarlier() {
        ZeusApplication app = (ZeusApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("zeus_cache", 0).edit().putString("core_privacy_policy_is_agree", "true").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtra("magic_extra_data", "level=3");

        Activity activity = Robolectric.buildActivity(ZeusPrivacyActivity.class, launch).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.feamber.pool.GameActivity", next.getComponent().getClassName());
        assertEquals("level=3", next.getStringExtra("magic_extra_data"));
        assertTrue(activity.isFinishing());
    }
}
