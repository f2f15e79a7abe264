/*
 * Drives HostFailover with a fake net service to check the transport's rules. These cover the
 * order in which endpoints are tried, which answer is cached and for how long, and when the cache
 * is dropped. They also cover how the circuit breaker and backend health shrink the plan, and when
 * repeated exhaustion refreshes the host config from a stub server. setUp clears the static
 * failure windows, installs a config with one main host, two backups and one IP, and blacklists
 * that IP. The plan then normally runs the main host, the URL's own host, and then the backups.
 */
package com.zeus.core.impl.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.EndpointCache;
import com.zeus.core.impl.base.net.HostConfig;
import com.zeus.core.impl.base.net.INetRequestService;
import com.zeus.core.impl.base.net.LoadImageListener;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.base.net.RequestMethod;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the transport rests on: the failover plan, circuit breaker, backend health, emergency refresh. */
@RunWith(RobolectricTestRunner.class)
public class NetFailoverTest {
    /**
     * The config's only IP. It is blacklisted in setUp, so it never appears in backend.hosts.
     */
    private static final String IP = "192.0.2.7";
    /**
     * Its host, api.service.example, is the URL's own identity and is tried right after the main
     * host.
     */
    private static final String URL = "https://api.service.example/api/client/v1/city/code?appKey=k";
    private final Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        // These windows are static, so without clearing them failures from one test would carry
        // into the next.
        for (String name : new String[]{"failures", "blacklistedUntil"}) {
            ((Map<?, ?>) field(CircuitBreaker.class, name).get(null)).clear();
        }
        ((Collection<?>) field(BackendHealth.class, "recentFailures").get(null)).clear();
        field(BackendHealth.class, "degradedUntil").set(null, 0L);
        ((Collection<?>) field(HostConfigManager.class, "recentExhaustions").get(null)).clear();
        ServiceConfig.getParams().put("yunbu", "true");
        HostConfig config = HostConfig.fromJSON("{\"version\":1,\"main_host\":\"main.service.example\","
                + "\"backup_host\":[\"b1.service.example\",\"b2.service.example\"],\"ip_list\":[\"" + IP + "\"]}");
        // Saved encrypted under the key that init reads, so the manager starts with this config.
        ZeusCache.getInstance().saveObjectEncryption("core_host_config_cache", config);
        HostConfigManager.getInstance().init(ZeusSDK.getInstance().getContext());
        for (int i = 0; i < 3; i++) {
            CircuitBreaker.recordFailure(IP);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private ReplyRecorder request() {
        // Clears the log so that each call's list shows only its own tries.
        backend.hosts.clear();
        ReplyRecorder reply = new ReplyRecorder();
        HostFailover.getInstance().request(backend, RequestMethod.GET, URL, null, new HashMap<>(), reply);
        return reply;
    }

    @Test
    public void planRunsMainIdentityThenBackupsAndCachesTheOneThatAnswers() {
        // The HTML body from the URL's host is not taken as an answer, so the plan moves on to b1,
        // whose JSON body is.
        backend.replies.put("api.service.example", "<html>portal</html>");
        backend.replies.put("b1.service.example", "{\"code\":1}");
        assertEquals("{\"code\":1}", request().result);
        assertEquals(List.of("main.service.example", "api.service.example", "b1.service.example"), backend.hosts);

        // The cached endpoint goes first; a 401 goes to the caller without trying another.
        backend.replies.put("b1.service.example", 401);
        assertEquals(Integer.valueOf(401), request().code);
        assertEquals(List.of("b1.service.example"), backend.hosts);

        // When every endpoint fails the last code is reported; two such rounds drop the cache.
        backend.replies.put("b1.service.example", 503);
        backend.replies.put("b2.service.example", 502);
        assertEquals(Integer.valueOf(502), request().code);
        // The cached b1 goes first, then the rest of the plan. The HTML from api fails again, and
        // b2's 502 is the last code.
        assertEquals(List.of("b1.service.example", "main.service.example", "api.service.example",
                "b2.service.example"), backend.hosts);
        assertEquals("b1.service.example", EndpointCache.load().getEndpointValue());
        // Same replies give a second exhausted round, after which nothing is cached.
        request();
        assertNull(EndpointCache.load());
    }

    @Test
    public void anExpiredCacheComesAfterTheMainHostAndIsRenewedForAnHour() {
        EndpointCache.save(HostEndpoint.of(HostEndpoint.EndpointType.BACKUP, "b2.service.example"),
                System.currentTimeMillis() - 1, 0);
        backend.replies.put("b2.service.example", "[]");
        assertEquals("[]", request().result);
        // The expired cache is tried after main but before the URL's own host. b2 answers there,
        // so nothing further is tried.
        assertEquals(List.of("main.service.example", "b2.service.example"), backend.hosts);
        long left = EndpointCache.load().getExpireTime() - System.currentTimeMillis();
        // The new expiry lies between 3,500,000 and 3,600,000 ms ahead, about an hour, with slack
        // for the time the request took.
        assertTrue(left > 3500000L && left <= 3600000L);
    }

    @Test
    public void degradedBackendAndBlacklistedIpsLeaveOnlyTheMainHosts() {
        for (int i = 0; i < 10; i++) {
            BackendHealth.recordServerError();
        }
        request();
        // While degraded, only main and the URL's host are tried: the backups are left out and the
        // IP stays blacklisted.
        assertEquals(List.of("main.service.example", "api.service.example"), backend.hosts);

        AppTestSupport.idle(30000);
        assertFalse(BackendHealth.isDegraded());
        request();
        // 30 s later the degradation has lapsed, giving main, api, b1 and b2. The IP is still
        // blacklisted because its five minutes have not passed.
        assertEquals(4, backend.hosts.size());
    }

    @Test
    public void circuitBreakerBlacklistsThreeFailuresWithinAMinuteForFiveMinutes() {
        assertTrue(CircuitBreaker.isBlacklisted(IP));
        AppTestSupport.idle(5 * 60 * 1000L);
        assertFalse(CircuitBreaker.isBlacklisted(IP));

        CircuitBreaker.recordFailure(IP);
        AppTestSupport.idle(30000);
        CircuitBreaker.recordFailure(IP);
        AppTestSupport.idle(40000);
        CircuitBreaker.recordFailure(IP);
        // The failures at 0, 30 and 70 s span more than a minute, so there is no blacklist yet.
        assertFalse(CircuitBreaker.isBlacklisted(IP));
        CircuitBreaker.recordFailure(IP);
        // The last three failures, at 30, 70 and 70 s, fall within one minute.
        assertTrue(CircuitBreaker.isBlacklisted(IP));
        CircuitBreaker.clear(IP);
        assertFalse(CircuitBreaker.isBlacklisted(IP));
    }

    @Test
    public void backendHealthCountsTenFailuresWithinThirtySeconds() {
        for (int i = 0; i < 9; i++) {
            BackendHealth.recordServerError();
        }
        AppTestSupport.idle(31000);
        BackendHealth.recordServerError();
        // The nine earlier errors fell out of the 30 s window, so only this one counts.
        assertFalse(BackendHealth.isDegraded());
        for (int i = 0; i < 9; i++) {
            BackendHealth.recordServerError();
        }
        assertTrue(BackendHealth.isDegraded());
    }

    @Test
    public void threeExhaustionsWithinAMinuteRefreshTheHostConfigOnceADay() throws Exception {
        StubServer server = AppTestSupport.startBackend();
        try {
            server.state().publish("zeus_host_config_refresh",
                    "{\"version\":5,\"backup_host\":[\"b9.service.example\"]}");
            String url = server.baseUrl() + "/api/client/v1/city/code";
            // No replies are set, so every host answers -1 and each request exhausts its plan.
            for (int i = 0; i < 6; i++) {
                ReplyRecorder reply = new ReplyRecorder();
                HostFailover.getInstance().request(backend, RequestMethod.GET, url, null, new HashMap<>(), reply);
                assertEquals(Integer.valueOf(-1), reply.await().code);
                if (i == 2) {
                    // The third exhaustion triggers the refresh, which arrives asynchronously;
                    // hence the wait for version 5.
                    AppTestSupport.await(() -> HostConfigManager.getInstance().getConfig().getVersion() == 5);
                }
            }
            AppTestSupport.settle(server);
            // Six requests make two groups of three exhaustions, yet the refresh was fetched only
            // once.
            assertEquals(1, server.state().hits("zeus_host_config_refresh"));
        } finally {
            server.stop();
        }
    }

    /** A net service whose hosts answer what the test sets: a body, or a failure code (-1 if unset). */
    private static final class Backend implements INetRequestService {
        final Map<String, Object> replies = new HashMap<>();
        final List<String> hosts = new ArrayList<>();

        @Override
        public void getRequest(String url, Map<String, Object> headers, RequestCallback callback) {
            String host = Uri.parse(url).getHost();
            hosts.add(host);
            // An unset host fails with -1; a String reply is a body and an Integer reply is a
            // failure code.
            Object reply = replies.getOrDefault(host, -1);
            if (reply instanceof String) {
                callback.onSuccess((String) reply);
            } else {
                callback.onFailed((Integer) reply, "failed");
            }
        }

        @Override
        public void postRequest(String url, String body, Map<String, Object> headers, RequestCallback callback) {
            // POST is answered like GET, by host alone.
            getRequest(url, headers, callback);
        }

        @Override
        public void loadImage(String url, LoadImageListener listener) {
            listener.onFailed(-1, "no images");
        }
    }
}
