package com.zeus.core.impl.net;

import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.endpoint.HostConfigManager;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.privacy.PrivacyPolicyManager;
import com.zeus.stub.server.StubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** The start of the transport tests: static SDK state as a fresh process has it, the stand-in, consent. */
final class NetStart {

    private NetStart() {
    }

    /** Resets the singletons, starts the stand-in with the first-party backend on, stores consent. */
    static StubServer backend() throws Exception {
        for (Field field : AuthManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                Class<?> type = field.getType();
                set(field, null, type == boolean.class ? false
                        : type == long.class ? 0L : type == String.class ? "" : null);
            }
        }
        set(PrivacyPolicyManager.class.getDeclaredField("sdkInitialized"), null, false);
        set(NetworkStateListener.class.getDeclaredField("lastNetworkAvailable"), null, true);
        set(HostConfigManager.class.getDeclaredField("config"), HostConfigManager.getInstance(), null);
        StubServer server = AppTestSupport.startBackend();
        ServiceConfig.getParams().put("yunbu", "true");
        AppTestSupport.agreePrivacy();
        return server;
    }

    private static void set(Field field, Object target, Object value) throws Exception {
        field.setAccessible(true);
        field.set(target, value);
    }
}
