/*
 * Checks that UserManager forwards to the registered user service, the UC plugin under the shipped
 * config, and falls back to a default service that supports nothing when none is registered.
 * Answers records whichever listener call arrives, and freshProcess resets login state and the UC
 * plugin so each test starts clean. Timing is driven by AppTestSupport.idle on the main looper.
 */
package com.zeus.core.impl.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.user.impl.ifc.OnChannelLoginListener;
import com.zeus.user.impl.ifc.OnChannelLogoutListener;
import com.zeus.user.impl.ifc.entity.ChannelUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Constructor;

/** The UserManager forwarders reach the registered user service, else DefaultUserService. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    /**
     * code is an Integer so null means no answer yet; onLogoutSuccess sets 0, which keeps success
     * apart from a failure code such as -1.
     */
    static class Answers implements OnChannelLoginListener, OnChannelLogoutListener {
        ChannelUserInfo user;
        Integer code;

        @Override
        public void onLoginSuccess(ChannelUserInfo userInfo) {
            user = userInfo;
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            this.code = code;
        }

        @Override
        public void onLogoutSuccess() {
            code = 0;
        }

        @Override
        public void onLogoutFailed(int code, String msg) {
            this.code = code;
        }
    }

    @Before
    public void freshProcess() {
        AppTestSupport.freshLoginState();
        AppTestSupport.freshUcPlugin();
    }

    @Test
    public void forwardersReachTheUcPlugin() {
        AppTestSupport.agreePrivacy();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        UserManager users = UserManager.getInstance();
        // The shipped config lets UC log the players in.
        assertTrue(users.isUserAuthSupported());
        assertFalse(users.isRefreshTokenSupported());

        Answers login = new Answers();
        users.login(login);
        // The login answer is delayed by 2000 ms of looper time: after 1999 ms nothing has
        // arrived, and one more millisecond delivers the user.
        AppTestSupport.idle(1999);
        assertNull(login.user);
        AppTestSupport.idle(1);
        assertEquals("uc-1000001-player", login.user.getChannelExtraInfo());

        Answers logout = new Answers();
        users.logout(logout);
        AppTestSupport.idle(0);
        // Logout through this service answers -1; success would have set 0.
        assertEquals(Integer.valueOf(-1), logout.code);

        // exit finishes the game activity and kills the process, which Robolectric's ShadowProcess
        // records instead of doing.
        users.exit();
        AppTestSupport.idle(0);
        assertTrue(game.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withoutAUserServiceTheDefaultOneSupportsNothing() throws Exception {
        // user_service is taken out of the registry and a new UserManager is built by reflection,
        // because the singleton already holds the UC service.
        ServiceRegistry.getInstance().getServiceMap().remove("user_service");
        ServiceConfig.getParams().put("user_auth_allowed", "true");
        Constructor<UserManager> create = UserManager.class.getDeclaredConstructor();
        create.setAccessible(true);
        UserManager users = create.newInstance();
        // user_auth_allowed is true yet support is false, so the answer comes from the fallback
        // service, not from the param.
        assertFalse(users.isUserAuthSupported());
        assertFalse(users.isSupportMethod("login"));

        Answers login = new Answers();
        users.login(login);
        // The fallback login fails with -1 after the same 2000 ms delay.
        AppTestSupport.idle(2000);
        assertEquals(Integer.valueOf(-1), login.code);
    }
}
