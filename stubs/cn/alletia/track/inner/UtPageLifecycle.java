// Stand-in for the UT page lifecycle: records destroyed pages on the engine.
package cn.alletia.track.inner;

import android.app.Activity;

public class UtPageLifecycle {

    private static final UtPageLifecycle INSTANCE = new UtPageLifecycle();

    public static UtPageLifecycle getInstance() {
        return INSTANCE;
    }

    public void pageDestroyed(Activity activity) {
        TrackingEngine.getInstance().calls.add("pageDestroyed " + activity);
    }
}
