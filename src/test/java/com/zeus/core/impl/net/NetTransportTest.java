/*
 * Tests the network layer under ServerApi against stub servers: endpoint failover, the daily
 * host-config refresh, token refresh on 401, and the offline-to-online change. Every test starts
 * from NetStart.backend and stops its server afterwards. The host-config test moves the stored
 * refresh day back by one to pass the once-a-day check. The network test swaps Robolectric's
 * active NetworkInfo and broadcasts CONNECTIVITY_ACTION so the SDK sees the change.
 */
package com.zeus.core.impl.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.EndpointCache;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.endpoint.HostConfigManager;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.stub.server.StubReply;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetTransportTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = NetStart.backend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A backend call goes through the failover to the stand-in; when the endpoint that last
     * answered refuses, the next one in the plan answers.
     */
    @Test
    public void requestReachesTheStandInAndFailsOverWhenTheLastEndpointRefuses() {
        server.state().publish("zeus_get_city_code", "{\"cityCode\":\"310000\"}");
        ReplyRecorder first = new ReplyRecorder();
        ServerApi.loadCityCode(first);
        assertEquals("{\"cityCode\":\"310000\"}", first.await().result);
        assertEquals(server.baseUrl(), "http://" + EndpointCache.load().getEndpointValue());

        // The second server is started before the first is stopped, so when the cached endpoint
        // refuses there is another one for the failover to reach.
        StubServer moved = AppTestSupport.startBackend();
        try {
            server.stop();
            moved.state().publish("zeus_get_city_code", "{\"cityCode\":\"320000\"}");
            ReplyRecorder second = new ReplyRecorder();
            ServerApi.loadCityCode(second);
            assertEquals("{\"cityCode\":\"320000\"}", second.await().result);
            // After the failover the cache holds the endpoint that answered last.
            assertEquals(moved.baseUrl(), "http://" + EndpointCache.load().getEndpointValue());
        } finally {
            // Stopped in finally so the extra server never outlives a failed assertion.
            moved.stop();
        }
    }

    /** Once privacy is agreed the start fetches, decodes and applies the host config, once a day. */
    @Test
    public void hostConfigIsRefreshedOnceADayAtTheStart() throws Exception {
        ServiceConfig.getParams().remove("yunbu");
        // expire_timestamp is given in seconds: 600 becomes 600000 ms in getExpireMillis.
        server.state().publish("zeus_host_config_refresh",
                "{\"version\":3,\"backup_host\":[\"backup.service.example\"],\"expire_timestamp\":600}");
        AppTestSupport.startGame();
        AppTestSupport.await(() -> HostConfigManager.getInstance().getConfig().getVersion() == 3);
        assertEquals("[backup.service.example]",
                HostConfigManager.getInstance().getConfig().getBackupHost().toString());
        assertEquals(600000L, HostConfigManager.getInstance().getConfig().getExpireMillis());

        // The same day: no second fetch.
        HostConfigManager.getInstance().refreshOnStartup();
        AppTestSupport.settle(server);
        // The hit count stays at 1 from the start's fetch.
        assertEquals(1, server.state().hits("zeus_host_config_refresh"));

        // The next day an older version is fetched but not applied.
        server.state().publish("zeus_host_config_refresh",
                "{\"version\":2,\"backup_host\":[\"old.service.example\"]}");
        // The last refresh day is kept as a day number; one less makes the last refresh look like
        // yesterday, so the next start fetches again.
        ZeusCache.getInstance().saveLong("core_host_config_last_refresh_day",
                ZeusCache.getInstance().getLong("core_host_config_last_refresh_day") - 1);
        HostConfigManager.getInstance().refreshOnStartup();
        AppTestSupport.await(() -> server.state().hits("zeus_host_config_refresh") == 2);
        // The log line shows the older remote version was seen, and the config stays at version 3.
        AppTestSupport.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("remote version(2)")));
        assertEquals(3, HostConfigManager.getInstance().getConfig().getVersion());
    }

    /** A 401 refreshes the session once and resends with the new token, but not a pinned one. */
    @Test
    public void unauthorizedRequestRefreshesTheSessionOnceAndResends() throws Exception {
        AppTestSupport.startGame();
        AppTestSupport.await(AuthManager::isAuthorized);
        // The login's own follow-up requests end first, so only the call below meets the 401.
        AppTestSupport.settle(server);
        String stale = AuthManager.getSavedToken(ZeusSDK.getInstance().getContext());
        // After this the stub server answers the saved token with 401.
        server.state().expireTokens();

        ReplyRecorder history = new ReplyRecorder();
        ServerApi.queryCashOutHistory(history);
        // The call succeeds after exactly one session refresh, and the new token is saved in place
        // of the old one.
        assertEquals("[]", history.await().result);
        assertEquals(1, server.state().hits("user_refresh"));
        assertNotEquals(stale, AuthManager.getSavedToken(ZeusSDK.getInstance().getContext()));

        // A phone-change call keeps the token its caller pinned: its 401 comes back after one refresh.
        server.onUser("phone_change_status", (request, user) -> StubReply.ok(user.userId));
        ReplyRecorder pinned = new ReplyRecorder();
        ServerApi.changePhoneStatus(ZeusSDK.getInstance().getAppKey(), stale, pinned);
        // The session is refreshed a second time, yet the call still resends the stale token its
        // caller passed, so the 401 comes back to the caller.
        assertEquals(Integer.valueOf(401), pinned.await().code);
        assertEquals(2, server.state().hits("user_refresh"));
    }

    /** Offline requests are refused with -4; the offline-to-online change runs the default login. */
    @Test
    public void regainedNetworkRunsTheDefaultLogin() {
        ServiceConfig.getParams().put("offline_game", "true");
        Context context = ZeusSDK.getInstance().getContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // The broadcast tells the SDK the network is down; idle(100) lets it be delivered first.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.idle(100);
        ReplyRecorder offline = new ReplyRecorder();
        ServerApi.loadCityCode(offline);
        // Requests made while offline are refused with -4, and no sign-in happened.
        assertEquals(Integer.valueOf(-4), offline.await().code);
        assertFalse(AuthManager.isAuthorized());

        shadowOf(manager).setActiveNetworkInfo(online);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.await(AuthManager::isAuthorized);
        // Coming back online runs one default login, and the city code call made offline was never
        // sent to the server.
        assertEquals(1, server.state().hits("user_login"));
        assertEquals(0, server.state().hits("zeus_get_city_code"));
    }
}
