/*
 * Declares eight methods with no defaults, so every implementer must supply each identifier and
 * each permission flag itself.
 */
package cn.alletia.track.inner;

/**
 * 宿主提供的设备标识与隐私开关。
 */
public interface DeviceInfoProvider {
    String getOaid();

    boolean isCanUsePhoneState();

    String getMacAddress();

    String getImei();

    String getAndroidId();

    boolean isCanUseWifiState();

    boolean isCanUseAndroidId();

    boolean isCanUseOaid();
}
