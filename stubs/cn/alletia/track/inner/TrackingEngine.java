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

    public static TrackingEngine getInstance() {
        return INSTANCE;
    }

    public UtTracker getTracker() {
        return tracker;
    }

    public void turnOnRealTimeDebug(Map<String, String> realtimeDebug) {
        calls.add("realtimeDebug " + realtimeDebug);
    }

    public void updateUserAccount(String nick, String loginId, String userId) {
        calls.add("account " + nick + "," + loginId + "," + userId);
    }

    public void updateUserAccount(String nick, String loginId) {
        calls.add("account " + nick + "," + loginId);
    }

    public void turnOffAutoPageTrack() {
        calls.add("autoPageTrack off");
    }

    public void updateSessionProperties(Map<String, String> sessionProperties) {
        calls.add("session " + sessionProperties);
    }

    public void updateSessionId(String sessionId) {
        calls.add("sessionId " + sessionId);
    }

    public void userRegister(String oaid) {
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
