/*
 * Holds the publisher name, privacy policy and terms-of-service values in static fields, filled
 * from two sources that parse the same JSON keys. One is an encrypted assets file read by
 * loadLocalConfig inside a task handed to ZeusSDK.post; the other is a server request made by
 * fetchExtraParams. Both write through the package-private setters, so whichever finishes last
 * decides the values, and until one does the getters return null. The remote request is only
 * attempted while a network is connected and nothing has loaded yet.
 */
package com.zeus.core.impl.publisher;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.utils.FileUtils;
import com.zeus.core.impl.utils.NetworkUtils;
import com.zeus.log.api.LogUtils;

public abstract class PublisherInfo {
    private static final String tag = "PublisherInfo";
    /**
     * Set only in onSuccess, so a failed request leaves it false and the next fetchExtraParams
     * call tries again; an empty success body still counts as loaded.
     */
    private static boolean loaded;
    private static String publisherName;
    private static String privacyPolicy;
    private static String termsOfService;

    /**
     * The setters return their argument so a caller can assign and use the value in one
     * expression.
     */
    static String setPrivacyPolicy(String value) {
        privacyPolicy = value;
        return value;
    }

    static String setPublisherName(String value) {
        publisherName = value;
        return value;
    }

    public static String getPrivacyPolicy() {
        return privacyPolicy;
    }

    static String setTermsOfService(String value) {
        termsOfService = value;
        return value;
    }

    public static void fetchExtraParams(Context context) {
        // the "bubble" game never loads remote publisher params
        if (!"bubble".equalsIgnoreCase(ZeusSDK.getInstance().getGameName())
                && NetworkUtils.isNetworkConnected(context)) {
            if (!loaded) {
                LogUtils.d(tag, "[load publisher extra params] ");
                ServerApi.loadPublisherExtraParams(new RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.d(tag, "[load publisher extra params success] " + result);
                        loaded = true;
                        try {
                            if (!TextUtils.isEmpty(result)) {
                                // A malformed body throws in parseObject before any setter runs,
                                // so the fields keep their previous values; a missing key makes
                                // getString return null, which overwrites any value the local
                                // config set.
                                JSONObject jsonObject = JSON.parseObject(result);
                                setTermsOfService(jsonObject.getString("termsOfService"));
                                setPrivacyPolicy(jsonObject.getString("privacyPolicy"));
                                setPublisherName(jsonObject.getString("publisherName"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        LogUtils.w(tag, "[load publisher extra params failed] code=" + code + ",msg=" + msg);
                    }
                });

            }
        }
    }

    public static String getPublisherName() {
        return publisherName;
    }

    public static void loadLocalConfig(final Context context) {
        ZeusSDK.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    String config = FileUtils.readAssetsEncryptionFile(context, "zeus_publisher_extra_config");
                    LogUtils.d(tag, "[read publisher extra config] " + config);
                    // An empty result skips parsing and leaves whatever values are already set.
                    if (!TextUtils.isEmpty(config)) {
                        JSONObject jsonObject = JSON.parseObject(config);
                        setTermsOfService(jsonObject.getString("termsOfService"));
                        setPrivacyPolicy(jsonObject.getString("privacyPolicy"));
                        setPublisherName(jsonObject.getString("publisherName"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    public static String getTermsOfService() {
        return termsOfService;
    }
}
