// Stand-in for the UT OAID switch: a(boolean) sets collection, b() reads it, a() records consent.
package cn.alletia.track.inner;

public class OaidManager {

    private static volatile boolean enabled = true;
    public static volatile boolean agreed;

    public static void a(boolean enable) {
        enabled = enable;
    }

    public static boolean b() {
        return enabled;
    }

    public static void a() {
        agreed = true;
    }
}
