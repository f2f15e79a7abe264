/*
 * Checks when and how the OAID is fetched. The first test launches through the privacy launcher
 * before and after agreement, and expects an OAID only once the game activity has shown. The
 * second test makes a vendor identifier provider throw a linkage error, and expects OaidHelper
 * still to answer its callback with a failure.
 */
package com.zeus.core.impl.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.activity.ZeusPrivacyActivity;
import com.zeus.oaid.OaidHelper;
import com.zeus.oaid.OnOaidCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OaidStartTest {

    @Test
    public void oaidIsFetchedOnceTheGameShowsAfterAgreement() {
        Application app = RuntimeEnvironment.getApplication();
        // The expected value is a name-based UUID of Build.FINGERPRINT, so it is the same on every
        // run in this environment.
        String deviceOaid = UUID.nameUUIDFromBytes(("msa:" + Build.FINGERPRINT).getBytes()).toString();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // Not agreed yet: the launcher waits and nothing is fetched.
        Robolectric.buildActivity(ZeusPrivacyActivity.class, launch).setup();
        // Nothing is cached under zeus_oaid while agreement is missing.
        assertNull(app.getSharedPreferences("zeus_cache", 0).getString("zeus_oaid", null));

        AppTestSupport.agreePrivacy();
        // The launcher is only created, not resumed, and that is enough for it to start the game
        // with the intent read on the next line.
        Activity launcher = Robolectric.buildActivity(ZeusPrivacyActivity.class, launch).create().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        Robolectric.buildActivity(GameActivity.class, game).setup();
        // Lets the fetch queued when the game shows deliver its result before the OAID is read.
        AppTestSupport.idle(0);

        assertEquals(deviceOaid, OaidManager.getOaid());
    }

    @Test
    public void aFailingVendorLookupStillAnswersTheCaller() {
        ShadowBuild.setManufacturer("vivo");
        // Pairs the manufacturer set above with the broken provider at the authority the lookup
        // queries, so the lookup reaches it.
        Robolectric.setupContentProvider(BrokenIdProvider.class, "com.vivo.vms.IdProvider");
        AtomicReference<String> answer = new AtomicReference<>();
        new OaidHelper().getOaid(RuntimeEnvironment.getApplication(), new OnOaidCallback() {
            @Override
            public void onSuccess(String oaid) {
                answer.set(oaid);
            }

            @Override
            public void onFailed(int code, String msg) {
                answer.set(code + " " + msg);
            }
        });

        AppTestSupport.await(() -> answer.get() != null);
        // The thrown error comes back to the caller as code -1 with the message "unknown".
        assertEquals("-1 unknown", answer.get());
    }

    /** A vendor's identifier provider whose own library is missing on the device. */
    public static class BrokenIdProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // This is an Error, not an Exception, so a catch of Exception alone would not stop it.
            // The test still expects the caller to be answered.
            throw new NoClassDefFoundError("com/vivo/identifier/IdentifierManager");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
