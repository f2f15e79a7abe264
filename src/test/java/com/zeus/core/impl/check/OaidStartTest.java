package com.zeus.core.impl.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.activity.ZeusPrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OaidStartTest {

    @Test
    public void oaidIsFetchedOnceTheGameShowsAfterAgreement() {
        Application app = RuntimeEnvironment.getApplication();
        String deviceOaid = UUID.nameUUIDFromBytes(("msa:" + Build.FINGERPRINT).getBytes()).toString();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // Not agreed yet: the launcher waits and nothing is fetched.
        Robolectric.buildActivity(ZeusPrivacyActivity.class, launch).setup();
        assertNull(app.getSharedPreferences("zeus_cache", 0).getString("zeus_oaid", null));

        AppTestSupport.agreePrivacy();
        Activity launcher = Robolectric.buildActivity(ZeusPrivacyActivity.class, launch).create().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        Robolectric.buildActivity(GameActivity.class, game).setup();
        AppTestSupport.idle(0);

        assertEquals(deviceOaid, OaidManager.getOaid());
    }
}
