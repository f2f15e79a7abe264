// Stand-in for the UT analytics engine: records what it is sent in calls, in call order.
package cn.alletia.track.inner;

import android.app.Application;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingEngine {

    private static final TrackingEngine INSTANCE = new TrackingEngine();

    public final List<String> calls = new CopyOnWriteArrayList<String>();
    public final List<KeyFallbackPlugin> plugins = new CopyOnWriteArrayList<KeyFallbackPlugin>();
    public volatile Application application;
    public volatile ChannelSetup setup;
    public volatile boolean initFinished;
    private final UtTracker tracker = new UtTracker(this);

    public static TrackingEngine d() {
        return INSTANCE;
    }

    public UtTracker c() {
        return tracker;
    }

    public void c(Map<String, String> realtimeDebug) {
        calls.add("realtimeDebug " + realtimeDebug);
    }

    public void a(String nick, String loginId, String userId) {
        calls.add("account " + nick + "," + loginId + "," + userId);
    }

    public void a(String nick, String loginId) {
        calls.add("account " + nick + "," + loginId);
    }

    public void l() {
        calls.add("autoPageTrack off");
    }

    public void d(Map<String, String> sessionProperties) {
        calls.add("session " + sessionProperties);
    }

    public void updateSessionId(String sessionId) {
        calls.add("sessionId " + sessionId);
    }

    public void f(String oaid) {
        calls.add("register " + oaid);
    }

    public void start(Application application, ChannelSetup setup) {
        this.application = application;
        this.setup = setup;
        calls.add("start " + setup.createCollectorSpec());
    }

    public void finishInit() {
        initFinished = true;
    }

    public void registerPlugin(KeyFallbackPlugin plugin) {
        plugins.add(plugin);
    }
}
