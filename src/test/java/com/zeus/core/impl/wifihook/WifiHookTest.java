/*
 * Checks that WifiHook replaces the private mService of the app's WifiManager with a proxy whose
 * getConnectionInfo gives a WifiInfo with an empty MAC. It also checks that hooking twice and
 * unhooking once restores the original service object.
 */
package com.zeus.core.impl.wifihook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WifiHookTest {

    /**
     * Reads WifiManager's private mService by reflection; this is the object the hook swaps out.
     */
    private static Object service(Context context) throws Exception {
        Field field = WifiManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        return field.get(context.getSystemService(Context.WIFI_SERVICE));
    }

    @Test
    public void hookBlanksMacUntilUnhookedEvenWhenHookedTwice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Object real = service(app);

        WifiHook.hookConnectionInfo(app);
        WifiHook.hookConnectionInfo(app);
        Object proxy = service(app);
        assertNotSame(real, proxy);
        Method getConnectionInfo = null;
        // getConnectionInfo is found by name on IWifiManager, keeping the last match, and is
        // called with null arguments sized to its parameter count on this API level.
        for (Method method : Class.forName("android.net.wifi.IWifiManager").getMethods()) {
            if (method.getName().equals("getConnectionInfo")) {
                getConnectionInfo = method;
            }
        }
        Object[] args = new Object[getConnectionInfo.getParameterCount()];
        WifiInfo info = (WifiInfo) getConnectionInfo.invoke(proxy, args);
        assertEquals("", info.getMacAddress());

        WifiHook.unhookConnectionInfo(app);
        // One unhook after two hooks brings back the original, so the second hook did not wrap the
        // first proxy.
        assertSame(real, service(app));
    }
}
