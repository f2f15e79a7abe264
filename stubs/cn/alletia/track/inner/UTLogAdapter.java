// Stand-in for the UT log adapter: i info, d debug, e error.
package cn.alletia.track.inner;

import android.util.Log;

public class UTLogAdapter {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
