// Stand-in for the UT tnet probe: looks for the tnet agent class by name.
package cn.alletia.track.inner;

public class TnetProbe {
    public static boolean probe() throws ClassNotFoundException {
        Class.forName("org.android.spdy.SpdyAgent");
        return true;
    }
}
