/*
 * Checks the user portrait that the login loads when "yunbu" is on: it is stored encrypted in
 * ZeusCache under KEY and mapped to a PortraitTag, and without the flag it is never requested.
 * forgetPortrait clears UserPortraitManager's static fields by reflection, so each test starts as
 * a new process would, and a cleared manager has to read its tag from the cache. The tests change
 * the account on the stub server and reload, waiting for the tag the change should bring.
 */
package com.zeus.core.impl.portrait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.stub.server.StubServer;
import com.zeus.stub.server.StubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The user portrait loaded after login, cached encrypted and mapped to its tag. */
@RunWith(RobolectricTestRunner.class)
public class UserPortraitTest {

    /**
     * The ZeusCache key under which the portrait is kept.
     */
    private static final String KEY = "core_user_portrait_info";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void freshProcess() throws Exception {
        // Cleared before freshStart so nothing from an earlier test carries over into the new
        // start.
        forgetPortrait();
        server = AppTestSupport.freshStart();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static void forgetPortrait() throws Exception {
        Field info = UserPortraitManager.class.getDeclaredField("portraitInfo");
        Field tag = UserPortraitManager.class.getDeclaredField("portraitTag");
        info.setAccessible(true);
        tag.setAccessible(true);
        info.set(null, null);
        // NORMAL is the tag a manager holds before any portrait is read.
        tag.set(null, PortraitTag.NORMAL);
    }

    private static String cached() {
        // Read through the decrypting getter; the raw preferences are checked separately at the
        // assertion below.
        return ZeusCache.getInstance().getStringEncryption(KEY);
    }

    private void reload(PortraitTag expected) {
        UserPortraitManager.loadUserPortrait();
        // Waits until the manager holds the expected tag, so the reload reply has been applied.
        AppTestSupport.await(() -> UserPortraitManager.getPortraitTag() == expected);
    }

    @Test
    public void portraitIsLoadedAfterLoginCachedEncryptedAndMappedToItsTag() throws Exception {
        ServiceConfig.getParams().put("yunbu", "true");
        // playGame returns the status text; the portrait is requested after the login succeeds.
        assertTrue(AppTestSupport.playGame().startsWith("登录成功"));
        AppTestSupport.await(() -> cached() != null);
        assertEquals(PortraitTag.NORMAL, UserPortraitManager.getPortraitTag());
        // The decrypted cache holds the portrait's suspect field, while the raw preferences file
        // does not contain that text, which shows the value is stored encrypted.
        assertTrue(cached().contains("suspect"));
        assertFalse(app.getSharedPreferences("zeus_cache_encryption", 0).getAll().toString().contains("suspect"));

        StubState.Account user = server.state().accountById(AuthManager.getUserId());
        // A suspect account maps to BLACKLIST on the next load.
        user.suspect = true;
        reload(PortraitTag.BLACKLIST);
        // The phone is granted as an alpha user while suspect stays true, and the tag becomes
        // WHITELIST, so the alpha grant outranks the suspect flag.
        user.phone = "10012345678";
        server.state().grantAlphaUser(user.phone);
        reload(PortraitTag.WHITELIST);

        // A later start reads the tag from the cache, before any load.
        forgetPortrait();
        assertEquals(PortraitTag.WHITELIST, UserPortraitManager.getPortraitTag());
    }

    @Test
    public void withoutYunbuNoPortraitIsLoaded() throws Exception {
        assertTrue(AppTestSupport.playGame().startsWith("登录成功"));
        // The portrait would be one of the login's follow-up requests: they end first.
        AppTestSupport.settle(server);
        // No portrait request reaches the server, nothing is cached, and the tag stays at NORMAL.
        assertEquals(0, server.state().hits("load_user_portrait"));
        assertNull(cached());
        assertEquals(PortraitTag.NORMAL, UserPortraitManager.getPortraitTag());
    }
}
