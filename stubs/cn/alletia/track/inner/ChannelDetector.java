// Stand-in for the UT seeder detection: no seeder on this device unless a test sets one.
package cn.alletia.track.inner;

import android.content.Context;

public class ChannelDetector {

    public static final ChannelMode DEFAULT_MODE = ChannelMode.INNER_AND_OUTER;
    public static volatile boolean present;

    public static boolean isPresent(Context context) {
        return present;
    }
}
