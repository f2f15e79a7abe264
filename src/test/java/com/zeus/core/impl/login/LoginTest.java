/*
 * Runs the SDK's login against a stub backend whose state counts hits per call and maps tokens to
 * users. Each test first clears the static login state as at a process start. Calling
 * freshLoginState again mid-test stands for a relaunch that keeps stored data. Logins go through
 * LoginHelper or through the game's screen via playGame. AuthManager and LoginStorage show what is
 * kept between launches, and the backend's hit counts tell a new login apart from a refresh of the
 * stored one.
 */
package com.zeus.core.impl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginStorage;
import com.zeus.core.impl.utils.UUIDUtils;
import com.zeus.stub.server.StubServer;
import com.zeus.user.api.OnLoginListener;
import com.zeus.user.api.entity.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SDK login from the game, guest login, logout, and the stored-login and refresh rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Keeps the user or the failure code; await waits, within the shared time limit, until either
     * one is set.
     */
    static class Listener implements OnLoginListener {
        UserInfo user;
        Integer code;

        @Override
        public void onLoginSuccess(UserInfo userInfo) {
            user = userInfo;
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            this.code = code;
        }

        Listener await() {
            AppTestSupport.await(() -> user != null || code != null);
            return this;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void freshProcess() {
        AppTestSupport.freshLoginState();
        server = AppTestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private long deviceUser() {
        // Looks up the backend's guest account filed under this app's device UUID, so the result
        // is the user the current app data maps to.
        return server.state().findAccount("device:" + UUIDUtils.getUUID(app)).userId;
    }

    private void noNetwork() {
        // Clears the active network so that the SDK sees none.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void gameLoginGivesTheBackendsUserAndStoresItForTheNextLaunch() {
        AppTestSupport.agreePrivacy();
        assertEquals("登录成功：游客100001（100001）", AppTestSupport.playGame());
        assertEquals(100001, deviceUser());
        String token = LoginStorage.getToken(app);
        assertEquals(100001, server.state().userForToken(token).userId);
        assertEquals(Long.valueOf(100001), LoginStorage.loadDefaultLoginResult(app).getUserId());

        // Logged in: a later call answers at once with the same user and token.
        Listener again = new Listener();
        LoginHelper.login(null, again);
        // Read without await, because the answer came during the call.
        assertEquals("100001", again.user.getUserId());
        assertEquals(token, again.user.getToken());
    }

    @Test
    public void gameLoginFailsWithoutConsentOrNetwork() {
        // Before agreement the game's login fails with -6; after agreement but with no network it
        // fails with -4. Neither attempt reaches the backend.
        assertEquals("登录失败：-6 ", AppTestSupport.playGame());
        AppTestSupport.agreePrivacy();
        noNetwork();
        assertEquals("登录失败：-4 ", AppTestSupport.playGame());
        assertEquals(0, server.state().hits("user_login"));
    }

    @Test
    public void guestLoginKeepsTheUserOfTheDevice() {
        AppTestSupport.agreePrivacy();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Listener first = new Listener();
        LoginHelper.guestLogin(activity, first);
        long user = Long.parseLong(first.await().user.getUserId());
        assertEquals(deviceUser(), user);

        // The same device later: the same user, in a new session.
        LoginHelper.logout(null);
        // A relaunch on the same device: stored preferences are kept and only the static state is
        // cleared.
        AppTestSupport.freshLoginState();
        Listener same = new Listener();
        LoginHelper.guestLogin(activity, same);
        assertEquals(String.valueOf(user), same.await().user.getUserId());
        assertNotEquals(first.user.getToken(), same.user.getToken());

        // Another device (fresh app data): another user.
        app.getSharedPreferences("zeus_cache", 0).edit().clear().commit();
        // Clearing both preference files stands for another device, so the test agrees to the
        // privacy terms again before logging in.
        app.getSharedPreferences("user_pref", 0).edit().clear().commit();
        AppTestSupport.agreePrivacy();
        AppTestSupport.freshLoginState();
        Listener other = new Listener();
        LoginHelper.guestLogin(activity, other);
        long otherUser = Long.parseLong(other.await().user.getUserId());
        assertEquals(deviceUser(), otherUser);
        assertNotEquals(user, otherUser);
        // Three guest logins, none of them served from storage.
        assertEquals(3, server.state().hits("user_login"));
    }

    @Test
    public void storedGuestRequestReadsBackWithItsAppSign() {
        AppTestSupport.agreePrivacy();
        AppTestSupport.playGame();
        String saved = app.getSharedPreferences("user_pref", 0).getString("login_data_default", "");
        assertTrue(JSON.parseObject(saved).containsKey("appSign"));
        // The stored data and the object reloaded from it must serialize to the same JSON.
        assertEquals(JSON.parseObject(saved), JSON.parseObject(LoginStorage.loadDefaultLoginData(app).toJson()));
    }

    @Test
    public void aSecondLoginWhileOneRunsLeavesNoCallerWaiting() {
        AppTestSupport.agreePrivacy();
        Listener first = new Listener();
        Listener second = new Listener();
        LoginHelper.login(null, first);
        // Issued before the first call finishes, with no await in between.
        LoginHelper.login(null, second);
        // The overtaken call fails at once with 201, the newer one completes, and the backend saw
        // only one login.
        assertEquals(Integer.valueOf(201), first.code);
        assertEquals("100001", second.await().user.getUserId());
        assertNull(first.user);
        assertEquals(1, server.state().hits("user_login"));
    }

    @Test
    public void guestLoginOnAChannelWithoutItIsRefused() {
        AppTestSupport.agreePrivacy();
        ServiceConfig.getParams().put("user_auth_allowed", "true");
        Listener refused = new Listener();
        LoginHelper.guestLogin(Robolectric.buildActivity(Activity.class).setup().get(), refused);
        // With the channel's own accounts on, guest login is refused with -2 before any request is
        // sent.
        assertEquals(Integer.valueOf(-2), refused.code);
        assertEquals(0, server.state().hits("user_login"));
    }

    @Test
    public void logoutClearsTheStoredLoginAndTheNextLoginStartsAfresh() {
        AppTestSupport.agreePrivacy();
        AppTestSupport.playGame();
        int[] answers = new int[1];
        LoginHelper.logout(() -> answers[0]++);
        // The callback ran exactly once, before logout returned.
        assertEquals(1, answers[0]);
        assertFalse(AuthManager.isAuthorized());
        assertNull(LoginStorage.loadCurrentLoginResult(app));

        Listener next = new Listener();
        LoginHelper.login(null, next);
        assertEquals("100001", next.await().user.getUserId());
        // The second hit is a fresh login; because the stored login was cleared, no refresh is
        // tried.
        assertEquals(2, server.state().hits("user_login"));
        assertEquals(0, server.state().hits("user_refresh"));
    }

    @Test
    public void storedLoginIsRestoredByARefreshAtTheNextLaunch() {
        AppTestSupport.agreePrivacy();
        AppTestSupport.playGame();
        String firstToken = LoginStorage.getToken(app);

        // On relaunch the stored session is refreshed instead of a new login being made, and the
        // old token stops mapping to a user.
        AppTestSupport.freshLoginState();
        assertEquals("登录成功：游客100001（100001）", AppTestSupport.playGame());
        assertEquals(1, server.state().hits("user_login"));
        assertEquals(1, server.state().hits("user_refresh"));
        assertNull(server.state().userForToken(firstToken));
        assertEquals(100001, server.state().userForToken(LoginStorage.getToken(app)).userId);

        // A backend that no longer knows the session refuses the refresh: a new guest login follows.
        server.stop();
        // A new stub starts with empty state, so it does not know the stored session.
        server = AppTestSupport.startBackend();
        AppTestSupport.freshLoginState();
        assertEquals("登录成功：游客100001（100001）", AppTestSupport.playGame());
        // These counts come from the new stub: the refused refresh, then one guest login.
        assertEquals(1, server.state().hits("user_refresh"));
        assertEquals(1, server.state().hits("user_login"));
    }

    @Test
    public void sessionRefreshStoresNewTokensUnlessALogoutOvertookIt() {
        AppTestSupport.agreePrivacy();
        AppTestSupport.playGame();
        ReplyRecorder refreshed = new ReplyRecorder();
        AuthManager.refreshSession(refreshed);
        refreshed.await();
        // The refresh answers with the new token, and storage now holds that same token.
        assertEquals(refreshed.result, LoginStorage.getToken(app));
        assertEquals(100001, server.state().userForToken(refreshed.result).userId);

        String refreshToken = LoginStorage.getRefreshToken(app);
        ReplyRecorder overtaken = new ReplyRecorder();
        AuthManager.refreshSession(overtaken);
        // Logout runs before the pending refresh answers. The late answer must not write its
        // tokens back, so the refresh token stays the one read before and no current login is
        // stored.
        LoginHelper.logout(null);
        overtaken.await();
        assertEquals(refreshToken, LoginStorage.getRefreshToken(app));
        assertNull(LoginStorage.loadCurrentLoginResult(app));
    }
}
