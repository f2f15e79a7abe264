/*
 * Robolectric tests of UserTrackRouter. They check that events recorded before startup are cached
 * and then flushed to the UT tracker, how event types map to event ids, the page and global
 * property calls, and the stripping of reserved keys. The router, engine and tracker are process
 * singletons whose lists record what was sent, so setUp resets them before each test. start sets
 * up UT tracking, binds the UT channel and only then calls init.
 */
package cn.alletia.track.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackingRouterTest {

    private UserTrackRouter router;
    private UtTracker tracker;

    @Before
    public void setUp() {
        router = UserTrackRouter.getInstance();
        // The router is a process singleton: start each test from its pre-init state.
        router.trackingInitialized = false;
        router.pendingEvents.clear();
        tracker = TrackingEngine.getInstance().getTracker();
        // sent holds one map per event the tracker sent, globals its global properties, and calls
        // one text line per engine call; all are cleared so counts start at zero.
        tracker.sent.clear();
        tracker.globals.clear();
        TrackingEngine.getInstance().calls.clear();
    }

    /**
     * Builds an event whose page_name, action_id and event_type reach the tracker as page, arg1
     * and event_id, as the first test shows.
     */
    private static EventBuilder event(String page, String action, String type) {
        EventBuilder event = new EventBuilder();
        event.getProperties().put("page_name", page);
        event.getProperties().put("action_id", action);
        event.getProperties().put("event_type", type);
        return event;
    }

    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        new UtTrackingInitializer().initUt(app, new TrackingConfig().setAppKey("key", "secret"));
        router.initChannel(ChannelType.UT, app);
        router.init();
    }

    @Test
    public void eventsReachUtChannelOnceStarted() {
        // Before start nothing reaches the tracker, and no pageAppear call reaches the engine.
        router.record(event("home", "open", "ctrl"));
        router.pageAppear("home");
        assertTrue(tracker.sent.isEmpty());
        assertFalse(TrackingEngine.getInstance().calls.contains("pageAppear home"));

        start();
        // On start only the cached record is sent, with its fields mapped as in event.
        assertEquals(1, tracker.sent.size());
        Map<String, String> sent = tracker.sent.get(0);
        assertEquals("home", sent.get("page"));
        assertEquals("open", sent.get("arg1"));
        assertEquals("ctrl", sent.get("event_id"));

        // expose becomes event id 2201, CustomEventId:1010 becomes 1010 with _original_eid 1010,
        // and bogus is never sent, so the count goes from 1 to 3.
        router.record(event("shop", "banner", "expose"));
        router.record(event("shop", "buy", "CustomEventId:1010"));
        router.record(event("shop", "oops", "bogus"));
        List<String> failures = new ArrayList<>();
        UserTrackRouter.setTrackingCallback((e, pageKey, actionId, args, msg) -> failures.add(msg));
        // A null event is dropped: it adds no sent entry and fires no failure callback.
        router.record(null);
        UserTrackRouter.setTrackingCallback(null);
        assertTrue(failures.isEmpty());
        assertEquals(3, tracker.sent.size());
        assertEquals("2201", tracker.sent.get(1).get("event_id"));
        assertEquals("1010", tracker.sent.get(2).get("event_id"));
        assertEquals("1010", tracker.sent.get(2).get("_original_eid"));

        router.pageAppear("shop");
        router.updatePageName("page-1", "detail");
        assertTrue(TrackingEngine.getInstance().calls.contains("pageAppear shop"));
        // pageAppear also sets the page's properties to category=page.
        assertTrue(TrackingEngine.getInstance().calls.contains("pageProperties shop {category=page}"));
        assertTrue(TrackingEngine.getInstance().calls.contains("pageName page-1 detail"));

        Map<String, String> globals = new HashMap<>();
        globals.put("region", "cn");
        router.updateGlobalProperties(globals);
        router.setUserProperty("user_id", "42");
        // Global and user property updates are applied on the main looper, so the looper is
        // drained before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cn", tracker.globals.get("region"));
        assertEquals("42", tracker.globals.get("user_id"));
        // Setting user_id also reaches the engine's account call.
        assertTrue(TrackingEngine.getInstance().calls.contains("account null,42,42"));
    }

    @Test
    public void utChannelUpdatesSessionIdAndPageKey() {
        // A channel used on its own forwards the session id and the page key straight to the
        // engine, in call order.
        UtRecordChannel channel = new UtRecordChannel();
        channel.updateSessionId("s-1");
        channel.updatePageKey("home");
        assertEquals(List.of("sessionId s-1", "pageKey home"), TrackingEngine.getInstance().calls);
    }

    @Test
    public void preInitCacheKeepsNewestTenThousandAndFlushesInOrder() {
        // Records one event more than the cap. With a cap of 3, e0 to e3 go in, e0 is dropped, and
        // start sends e1, e2, e3 in that order.
        for (int i = 0; i <= UserTrackRouter.MAX_PRE_INIT_EVENTS; i++) {
            router.record(event("p", "e" + i, "other"));
        }
        assertEquals(UserTrackRouter.MAX_PRE_INIT_EVENTS, router.pendingEvents.size());
        start();
        assertTrue(router.pendingEvents.isEmpty());
        assertEquals(UserTrackRouter.MAX_PRE_INIT_EVENTS, tracker.sent.size());
        assertEquals("e1", tracker.sent.get(0).get("arg1"));
        assertEquals("e" + UserTrackRouter.MAX_PRE_INIT_EVENTS,
                tracker.sent.get(UserTrackRouter.MAX_PRE_INIT_EVENTS - 1).get("arg1"));
    }

    @Test
    public void reservedKeysAreStrippedFromGlobalAndSuppliedProperties() {
        start();
        Map<String, String> props = new HashMap<>();
        props.put("unique_log_id", "shared");
        props.put("local_time_millis", "1");
        props.put("k", "v");
        // The caller's map keeps all three entries, so stripping works on a copy; only k reaches
        // the tracker's globals.
        router.updateProperties(props);
        assertEquals(3, props.size());
        assertEquals("v", tracker.globals.get("k"));
        assertFalse(tracker.globals.containsKey("unique_log_id"));

        // The supplier offers reserved keys too, but the sent unique_log_id is the one written
        // into the event itself, and local_time_millis is not the supplied 1.
        router.setEventSupplier(() -> props);
        EventBuilder event = event("p", "a", "developer");
        router.record(event);
        Map<String, String> sent = tracker.sent.get(0);
        assertEquals(event.getProperties().get("unique_log_id"), sent.get("unique_log_id"));
        assertNotEquals("1", sent.get("local_time_millis"));
        // Cleared so the supplier does not carry into later tests through the singleton.
        router.setEventSupplier(null);
    }
}
