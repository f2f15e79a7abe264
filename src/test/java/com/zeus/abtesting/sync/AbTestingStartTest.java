/*
 * Checks that once privacy is agreed and the game activity is up, the app fetches the published AB
 * group list and caches one entry for this device. The launch goes through ZeusPrivacyActivity,
 * whose next started intent opens GameActivity, and the test then polls the cache instead of
 * waiting a fixed time.
 */
package com.zeus.abtesting.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.activity.ZeusPrivacyActivity;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.utils.DeviceUtils;
import com.zeus.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbTestingStartTest {

    @Test
    public void groupIsFetchedAndCachedOnceTheGameShowsAfterAgreement() {
        StubServer server = AppTestSupport.startBackend();
        try {
            server.state().publish("zeus_ab_testing_group", "[\"A\",\"B\",\"C\"]");
            Application app = RuntimeEnvironment.getApplication();
            // Agreement is given before the launch, since the fetch is checked as something that
            // follows it.
            AppTestSupport.agreePrivacy();

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity launcher = Robolectric.buildActivity(ZeusPrivacyActivity.class, launch).create().get();
            Robolectric.buildActivity(GameActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();

            AppTestSupport.await(() -> !TextUtils.isEmpty(ZeusCache.getInstance().getString("cache_ab_testing_group")));
            List<String> groups = JSON.parseArray(server.state().published("zeus_ab_testing_group"), String.class);
            // floorMod keeps the index in 0..size-1 even for a negative hashCode: a hash of -7
            // with 3 groups gives 2, where % would give -1.
            String expected = groups.get(Math.floorMod(DeviceUtils.getDeviceId(app).hashCode(), groups.size()));
            assertEquals(expected, ZeusCache.getInstance().getString("cache_ab_testing_group"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // the next test.
            server.stop();
        }
    }
}
