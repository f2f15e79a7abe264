package com.zeus.abtesting.sync.request;

import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.proxy.RequestProxy;
import com.zeus.core.impl.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static request entry points and is never instantiated for state.
 */
public final class AbTestApi {

    /**
     * GET appKey, deviceId and the group the device already has ("" if none); the reply is
     * {"code":1,"data":group} with the device's group. Fails with -1 when no url is configured.
     */
    public static void requestGroup(String cachedGroup, RequestCallback callback) {
        String url = RequestProxy.getUrlByKey("zeus_ab_testing_group");
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFailed(-1, "url is null.");
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("appKey", ZeusSDK.getInstance().getAppKey());
        params.put("deviceId", DeviceUtils.getDeviceId(ZeusSDK.getInstance().getContext()));
        params.put("group", cachedGroup);
        RequestProxy.sendGetRequest2(url, params, callback);
    }
}
