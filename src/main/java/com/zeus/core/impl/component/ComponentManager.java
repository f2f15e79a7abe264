/*
 * Creates the components listed under "components" in the service config. Each one is created as
 * an IService through ServiceRegistry.newInstance, initialised with the application context and
 * kept in a static list. A flag makes every call after the first a no-op.
 */
package com.zeus.core.impl.component;

import android.content.Context;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.log.api.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the SDK components that may run only once the privacy policy is agreed: the classes the
 * service config names under "components" (one name or a comma list), each created by name and
 * given the application context. Runs once.
 */
public final class ComponentManager {

    private static final String TAG = "ZeusComponentManager";
    private static final String KEY = "components";
    /**
     * Holds the created components so they stay reachable for the life of the process.
     */
    private static final List<IService> components = new ArrayList<>();
    private static boolean started;

    private ComponentManager() {
    }

    public static void init() {
        if (started) {
            return;
        }
        // Set before any work is done, so a call made while the components are being created
        // returns at once.
        started = true;
        List<String> names = new ArrayList<>();
        Object single = ServiceConfig.getParams().get(KEY);
        if (single != null) {
            names.add(single.toString());
        }
        // List entries are added after the single value, and duplicates are not removed, so a name
        // given in both places creates two instances.
        Object list = ServiceConfig.getListParams().get(KEY);
        if (list instanceof List) {
            for (Object name : (List<?>) list) {
                names.add(String.valueOf(name));
            }
        }
        Context context = ZeusSDK.getInstance().getContext();
        for (String name : names) {
            IService component = ServiceRegistry.newInstance(name, IService.class);
            // Names that cannot be created are skipped, and only the created components are
            // counted in the log.
            if (component != null) {
                component.init(context);
                components.add(component);
            }
        }
        LogUtils.i(TAG, "[init] " + components.size() + " of " + names);
    }
}
