// Stand-in for the UT pre-init state: true once the engine has been started.
package cn.alletia.track.inner;

public class PreInitState {
    public static boolean isPreInitialized() {
        return TrackingEngine.getInstance().application != null;
    }
}
