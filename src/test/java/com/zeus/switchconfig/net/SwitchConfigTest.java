/*
 * Checks that SwitchConfigLoader fetches the switch list from the stub server, writes the flags
 * into ZeusStorageManager and stores them in SwitchConfigCache. It also checks that a body which
 * is not an array gives onFailed with -2. Loading is asynchronous, so each step waits with
 * AppTestSupport.await, and the server is stopped in finally even when an assert fails.
 */
package com.zeus.switchconfig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.storage.ZeusStorageManager;
import com.zeus.stub.server.StubServer;
import com.zeus.switchconfig.cache.SwitchConfigCache;
import com.zeus.switchconfig.cache.SwitchConfigCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SwitchConfigTest {

    @Test
    public void switchesLoadIntoTheFlagsAndTheCacheAndANonArrayBodyFails() {
        StubServer server = AppTestSupport.startBackend();
        try {
            // Two switches are published, but the cached map asserted below holds only
            // privacy_policy_show; the kefu entry with value "yes" is left out.
            server.state().publish("zeus_load_switch_config", "[{\"switch_key\":\"privacy_policy_show\","
                    + "\"switch_value\":\"false\"},{\"switch_key\":\"kefu\",\"switch_value\":\"yes\"}]");
            ServiceConfig.getParams().put("yunbu", "true");

            // The storage manager is passed as the loader's callback, so the loaded flags land in
            // storage.
            SwitchConfigLoader.load(ZeusStorageManager.getInstance());
            AppTestSupport.await(SwitchConfigCache::hasCache);
            assertTrue(ZeusStorageManager.getInstance().containsKey("privacy_policy_show"));
            // The string "false" is stored as a boolean false flag.
            assertFalse(ZeusStorageManager.getInstance().getBoolean("privacy_policy_show"));
            Switches cached = new Switches();
            SwitchConfigCache.loadFromCache(cached);
            assertEquals(Map.of("privacy_policy_show", "false"), cached.switches);

            // Without an app key the stand-in answers an error object instead of the array.
            ServiceConfig.getParams().remove("app_key");
            Switches failed = new Switches();
            SwitchConfigLoader.load(failed);
            // code starts at 0, so any non-zero value means onFailed has arrived.
            AppTestSupport.await(() -> failed.code != 0);
            assertEquals(-2, failed.code);
        } finally {
            server.stop();
        }
    }

    /**
     * Fields are volatile because the callback may run on another thread while await polls them
     * from the test thread.
     */
    private static final class Switches implements SwitchConfigCallback {
        volatile HashMap<String, String> switches;
        volatile int code;

        @Override
        public void onSuccess(HashMap<String, String> switches) {
            this.switches = switches;
        }

        @Override
        public void onFailed(int code, String msg) {
            this.code = code;
        }
    }
}
