/*
 * Swaps WifiManager's private mService field for a dynamic proxy of the hidden IWifiManager
 * interface. getConnectionInfo then returns a WifiInfo with its MAC address blanked, while other
 * calls are forwarded to the saved real service. hookConnectionInfo installs the proxy and keeps
 * the real service in originalService; unhookConnectionInfo writes it back and clears the cached
 * WifiInfo. Both use the application context so they act on the same WifiManager.
 */
package com.zeus.core.impl.wifihook;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zeus.log.api.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class WifiHook {

    private static final String TAG = "WifiHook";
    private static Object originalService;
    /**
     * Shared with the interceptor: filled on the first successful getConnectionInfo call and
     * reused until unhook clears it.
     */
    private static WifiInfo cachedWifiInfo;

    /**
     * Leaves the field untouched if no hook is in place; reflection errors are printed rather than
     * thrown.
     */
    public static void unhookConnectionInfo(Context context) {
        try {
            LogUtils.d(TAG, "[unhook method start] ");
            context = context.getApplicationContext();
            cachedWifiInfo = null;
            if (null != originalService) {
                Field mService = WifiManager.class.getDeclaredField("mService");
                mService.setAccessible(true);
                mService.set(context.getSystemService(Context.WIFI_SERVICE),originalService);
            }
            originalService = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void hookConnectionInfo(Context context){
        try {
            LogUtils.d(TAG, "[hook method start] " + "getConnectionInfo");
            // Already hooked: the saved service stays the real one, so unhook can restore it.
            if (null != originalService) {
                return;
            }
            context = context.getApplicationContext();
            Field mService = WifiManager.class.getDeclaredField("mService");
            mService.setAccessible(true);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            originalService = mService.get(wifiManager);

            Class<?> iWifiManagerClazz = Class.forName("android.net.wifi.IWifiManager");
            // The proxy implements only IWifiManager, which is loaded by name because it is not
            // public API, and its handler targets the saved original service.
            Object proxy = Proxy.newProxyInstance(iWifiManagerClazz.getClassLoader(), new Class[]{iWifiManagerClazz}, new WifiInfoInterceptor("getConnectionInfo", originalService));
            mService.set(wifiManager, proxy);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static class WifiInfoInterceptor implements InvocationHandler {

        private final String methodName;

        private Object target;

        public WifiInfoInterceptor(String methodName, Object originService) {
            this.methodName = methodName;
            this.target = originService;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
            LogUtils.d(TAG, "[hook method invoke] " + method.getName());
            // Only the method named at construction, here getConnectionInfo, is intercepted.
            // Matching is by name, so every overload of it is intercepted too.
            if (methodName.equals(method.getName())) {
                // 返回屏蔽了 MAC 地址的 WifiInfo 对象
                if (cachedWifiInfo != null) {
                    return cachedWifiInfo;
                }
                // If building the WifiInfo fails, null is returned and nothing is cached, so the
                // next call tries again.
                WifiInfo wifiInfo = null;
                try {
                    wifiInfo = WifiInfo.class.newInstance();

                    Field macAddressField = WifiInfo.class.getDeclaredField("mMacAddress");
                    macAddressField.setAccessible(true);
                    macAddressField.set(wifiInfo, ""); // 设置为空字符串
                    cachedWifiInfo = wifiInfo;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LogUtils.d(TAG, "[hook method return] " + wifiInfo);
                return wifiInfo;
            } else {
                // Other calls go to the real service, and an exception it throws arrives wrapped
                // in InvocationTargetException.
                return method.invoke(target, args);
            }
        }
    }

}
