/*
 * Builds the SDK's services from the service config and passes events on to them. init reads class
 * names from the single-value and list-value config maps, keeps only keys ending in "_service",
 * creates each class through newInstance, then calls init(context) on every service created.
 * onPrivacyPolicyAgree and onAuthSuccess later reach only those services that implement the
 * matching callback. The two maps are the shared state and are rebuilt on every init.
 */
package com.zeus.core.impl.service;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.core.impl.base.AuthSuccessCallback;
import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.base.PrivatePolicyCallback;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.log.api.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the services the service config names by class name: every "*_service" key of
 * ServiceConfig.getParams() gives one service, every "*_service" key of getListParams() a list.
 * Each service is initialised once created; privacy and auth events are fanned out to them.
 */
public class ServiceRegistry {

    private static final String TAG = "ServiceRegistry";
    private static final String SERVICE_SUFFIX = "_service";
    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    /**
     * Config key to the one service built from its class name.
     */
    private final Map<String, IService> serviceMap = new HashMap<>();
    /**
     * Config key to the services built from its list of class names, in list order.
     */
    private final Map<String, List<IService>> serviceListMap = new HashMap<>();

    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Clearing first makes a second init build fresh instances instead of adding to the old
        // ones.
        serviceMap.clear();
        serviceListMap.clear();
        Map<String, String> params = ServiceConfig.getParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().endsWith(SERVICE_SUFFIX)) {
                IService service = newInstance(entry.getValue(), IService.class);
                // A class that cannot be created leaves its key out, and getService then returns
                // null for it.
                if (service != null) {
                    serviceMap.put(entry.getKey(), service);
                }
            }
        }
        Map<String, List<String>> listParams = ServiceConfig.getListParams();
        for (Map.Entry<String, List<String>> entry : listParams.entrySet()) {
            if (entry.getKey().endsWith(SERVICE_SUFFIX)) {
                List<IService> services = new ArrayList<>();
                for (String className : entry.getValue()) {
                    IService service = newInstance(className, IService.class);
                    if (service != null) {
                        services.add(service);
                    }
                }
                // The key is kept even when every class in its list failed, with an empty list.
                serviceListMap.put(entry.getKey(), services);
            }
        }
        // Services are initialised only after both maps are filled: the single-value ones first,
        // in HashMap order, then the lists.
        for (IService service : allServices()) {
            service.init(context);
        }
        LogUtils.i(TAG, "[init] " + serviceMap.keySet() + " " + serviceListMap.keySet());
    }

    /**
     * Creates the named class with its no-arg constructor; null when the name is empty, the class
     * is missing or not of the given type.
     */
    public static <T> T newInstance(String className, Class<T> type) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            // The name is trimmed, so "com.x.A " loads the same class as "com.x.A"; a class
            // without a no-arg constructor fails here.
            Object object = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            if (type.isInstance(object)) {
                return type.cast(object);
            }
            LogUtils.w(TAG, "[newInstance] not a " + type.getSimpleName() + ": " + className);
        } catch (Exception | LinkageError e) {
            LogUtils.w(TAG, "[newInstance] failed: " + className + " " + e);
        }
        return null;
    }

    public IService getService(String key) {
        return serviceMap.get(key);
    }

    /**
     * The live map is returned, so changes made through it change what the registry holds.
     */
    public Map<String, IService> getServiceMap() {
        return serviceMap;
    }

    public Map<String, List<IService>> getServiceListMap() {
        return serviceListMap;
    }

    public void onPrivacyPolicyAgree() {
        for (IService service : allServices()) {
            if (service instanceof PrivatePolicyCallback) {
                ((PrivatePolicyCallback) service).onPrivacyPolicyAgree();
            }
        }
    }

    public void onAuthSuccess() {
        for (IService service : allServices()) {
            if (service instanceof AuthSuccessCallback) {
                ((AuthSuccessCallback) service).onAuthSuccess();
            }
        }
    }

    private List<IService> allServices() {
        // A fresh list on each call, so walking it is not disturbed if init clears the maps
        // meanwhile.
        List<IService> services = new ArrayList<>(serviceMap.values());
        for (List<IService> list : serviceListMap.values()) {
            services.addAll(list);
        }
        return services;
    }
}
