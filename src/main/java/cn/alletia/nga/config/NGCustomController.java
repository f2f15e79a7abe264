/*
 * Each of the four isCanUse methods returns true and each of the four identifier getters returns
 * null. A subclass with no overrides therefore compiles and restricts nothing, because the class
 * is abstract but declares no abstract methods.
 */
package cn.alletia.nga.config;

/**
 * 宿主隐私开关与设备标识：宿主按需覆写；默认允许使用，设备标识由 SDK 自取（返回 null）。
 */
public abstract class NGCustomController {

    public boolean isCanUsePhoneState() {
        return true;
    }

    public String getDevImei() {
        return null;
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public String getMacAddress() {
        return null;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public String getAndroidId() {
        return null;
    }

    public boolean isCanUseOaid() {
        return true;
    }

    public String getDevOaid() {
        return null;
    }
}
