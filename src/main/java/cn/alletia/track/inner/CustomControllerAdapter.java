package cn.alletia.track.inner;

import com.bytedance.sdk.openadsdk.TTCustomController;

import cn.alletia.nga.config.NGCustomController;

/**
 * 把宿主的 {@link NGCustomController} 转成广告 SDK 的隐私控制器，每次调用都问宿主。
 */
public class CustomControllerAdapter {

    public static TTCustomController adapt(final NGCustomController controller) {
        // A null controller is not rejected here; the first method the ad SDK calls then throws
        // NullPointerException.
        return new TTCustomController() {
            @Override
            public boolean isCanUsePhoneState() {
                return controller.isCanUsePhoneState();
            }

            @Override
            public String getDevImei() {
                return controller.getDevImei();
            }

            @Override
            public boolean isCanUseWifiState() {
                return controller.isCanUseWifiState();
            }

            @Override
            public String getMacAddress() {
                return controller.getMacAddress();
            }

            @Override
            public boolean isCanUseAndroidId() {
                return controller.isCanUseAndroidId();
            }

            @Override
            public String getAndroidId() {
                return controller.getAndroidId();
            }

            @Override
            public boolean isCanUseOaid() {
                return controller.isCanUseOaid();
            }

            @Override
            public String getDevOaid() {
                return controller.getDevOaid();
            }
        };
    }
}
