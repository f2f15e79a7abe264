/*
 * Sets up the transport tests: it resets static SDK state as a fresh process would have it, starts
 * the stub server, turns on the yunbu param and stores privacy consent.
 */
package com.zeus.core.impl.net;

import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.endpoint.HostConfigManager;
import com.zeus.stub.server.StubServer;

import java.lang.reflect.Field;

/** The start of the transport tests: static SDK state as a fresh process has it, the stand-in, consent. */
final class NetStart {

    private NetStart() {
    }

    /** Resets the singletons, starts the stand-in with the first-party backend on, stores consent. */
    static StubServer backend() throws Exception {
        AppTestSupport.freshLoginState();
        set(NetworkStateListener.class.getDeclaredField("lastNetworkAvailable"), null, true);
        set(HostConfigManager.class.getDeclaredField("config"), HostConfigManager.getInstance(), null);
        StubServer server = AppTestSupport.startBackend();
        ServiceConfig.getParams().put("yunbu", "true");
        AppTestSupport.agreePrivacy();
        return server;
    }

    /**
     * A null target sets a static field; setAccessible lets private fields be written.
     */
    private static void set(Field field, Object target, Object value) throws Exception {
        field.setAccessible(true);
        field.set(target, value);
    }
}
