// Stand-in for the UT global settings: records the HTTPS switch.
package cn.alletia.track.inner;

public class GlobalSettings {

    private static final GlobalSettings INSTANCE = new GlobalSettings();

    public volatile boolean httpServiceEnabled;

    public static GlobalSettings getInstance() {
        return INSTANCE;
    }

    public void setHttpServiceEnabled(boolean enabled) {
        httpServiceEnabled = enabled;
    }
}
