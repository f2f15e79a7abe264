package cn.alletia.track.inner;

import android.text.TextUtils;

/**
 * 广告 SDK 取 OAID：只经宿主的 {@link DeviceInfoProvider}，宿主不允许使用 OAID 时不取。
 */
public class AdOaidManager {

    private static volatile DeviceInfoProvider deviceInfoProvider;
    private static volatile String oaid;

    public static void setDeviceInfoProvider(DeviceInfoProvider provider) {
        deviceInfoProvider = provider;
    }

    public static void init() {
        DeviceInfoProvider provider = deviceInfoProvider;
        oaid = provider != null && provider.isCanUseOaid() ? provider.getOaid() : null;
    }

    public static boolean isOaidAvailable() {
        // False for both null and empty values.
        return !TextUtils.isEmpty(oaid);
    }

    public static String getOaid() {
        return oaid;
    }

    public static void release() {
        oaid = null;
    }
}
