// Stand-in for the UT OAID switch: setOaidEnabled sets collection, isOaidEnabled reads it, agreeToGetOaid records consent.
package cn.alletia.track.inner;

public class OaidManager {

    private static volatile boolean enabled = true;
    public static volatile boolean agreed;

    public static void setOaidEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isOaidEnabled() {
        return enabled;
    }

    public static void agreeToGetOaid() {
        agreed = true;
    }
}
