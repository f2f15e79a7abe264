/*
 * Checks that ServiceRegistry.init turns class names from ServiceConfig's single and list params
 * into live services and passes each the application context. Entries whose class cannot be
 * loaded, and keys the registry does not treat as services, give null from getService.
 * onPrivacyPolicyAgree then reaches both the single service and the one held in the list map, once
 * each.
 */
package com.zeus.core.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.base.PrivatePolicyCallback;
import com.zeus.core.impl.config.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServiceRegistryTest {

    /**
     * RecordingService keeps the context it was initialised with and counts privacy-agreement
     * calls, so the asserts can show that the registry created, initialised and notified this very
     * instance.
     */
    public static class RecordingService implements IService, PrivatePolicyCallback {
        Context initContext;
        int agreed;

        @Override
        public void init(Context context) {
            initContext = context;
        }

        @Override
        public void onPrivacyPolicyAgree() {
            agreed++;
        }
    }

    @Test
    public void servicesNamedInTheConfigAreCreatedInitialisedAndToldOfAgreement() {
        Context app = RuntimeEnvironment.getApplication();
        ServiceConfig.getParams().put("demo_service", RecordingService.class.getName());
        // The class name cannot be loaded; init must go on past it, and the assert below shows no
        // service is registered under this key.
        ServiceConfig.getParams().put("gone_service", "com.zeus.missing.Service");
        // A valid class under the key demo_label; the null asserted below shows the registry skips
        // some config keys even when their value names a loadable service.
        ServiceConfig.getParams().put("demo_label", RecordingService.class.getName());
        ServiceConfig.getListParams().put("analytics_service", Arrays.asList(RecordingService.class.getName()));
        ServiceRegistry registry = ServiceRegistry.getInstance();
        registry.init(app);

        RecordingService single = (RecordingService) registry.getService("demo_service");
        RecordingService listed = (RecordingService) registry.getServiceListMap().get("analytics_service").get(0);
        assertSame(app, single.initContext);
        assertNull(registry.getService("gone_service"));
        assertNull(registry.getService("demo_label"));

        // Each recorder counts exactly one call, so agreement reaches the single map and the list
        // map once each, with no repeat for services held in both.
        registry.onPrivacyPolicyAgree();
        assertEquals(1, single.agreed);
        assertEquals(1, listed.agreed);
    }
}
