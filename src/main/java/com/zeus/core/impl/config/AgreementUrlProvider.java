/*
 * Central lookup of backend addresses and per-app flags. Most getters read ParamsUtils on every
 * call, so a config change takes effect at once. The endpoint path table is the exception: it is
 * read from the asset on first use and then kept. getUrlPath, getApiHost and getIdentityHost all
 * build on getApiBaseUrl, which falls back to a built-in base URL when the param is empty.
 */
package com.zeus.core.impl.config;

import android.net.Uri;
import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.utils.FileUtils;
import com.zeus.core.impl.utils.ParamsUtils;

import java.util.Map;

/**
 * The backend endpoint table and the per-app flags, read from the service config at each call.
 * The API base URL is "api_base_url" (default https://api.service.example); getUrlPath(key) puts
 * it before the path that the asset "zeus_api_paths" gives the key ("key=/path" lines).
 */
public final class AgreementUrlProvider {

    private static final String DEFAULT_API_BASE_URL = "https://api.service.example";
    /**
     * Loaded lazily by getUrlPath and never reloaded; it is null until the first call.
     */
    private static Map<String, String> apiPaths;

    private AgreementUrlProvider() {
    }

    public static String getApiBaseUrl() {
        String url = ParamsUtils.getString("api_base_url");
        // isEmpty treats a null param and an empty one the same way.
        return TextUtils.isEmpty(url) ? DEFAULT_API_BASE_URL : url;
    }

    /**
     * host[:port] of the API base URL.
     */
    public static String getApiHost() {
        return Uri.parse(getApiBaseUrl()).getEncodedAuthority();
    }

    /**
     * The absolute URL of an endpoint key, or "" when the key has no path.
     */
    public static String getUrlPath(String key) {
        if (apiPaths == null) {
            // Needs ZeusSDK's context, so the first call must come after ZeusSDK.init.
            apiPaths = FileUtils.parseAssetsKeyValueConfigFile(ZeusSDK.getInstance().getContext(), "zeus_api_paths");
        }
        String path = apiPaths.get(key);
        // A key missing from the asset, or one with an empty value, gives "" instead of the bare
        // base URL.
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return path.startsWith("http") ? path : getApiBaseUrl() + path;
    }

    /**
     * The host the failover compares request hosts with: "identity_host", else the API host.
     */
    public static String getIdentityHost() {
        String host = ParamsUtils.getString("identity_host");
        // Falls back to the host:port of the API base URL.
        return TextUtils.isEmpty(host) ? getApiHost() : host;
    }

    public static boolean isFailoverDisabled() {
        return ParamsUtils.getBoolean("failover_disabled");
    }

    public static String getAgreementUrl() {
        return ParamsUtils.getString("account_destroy_agreement_url");
    }

    public static String getAppKey() {
        // Delegates to ZeusSDK, so both classes read the same app_key param.
        return ZeusSDK.getInstance().getAppKey();
    }

    public static String getChannel() {
        return ZeusSDK.getInstance().getChannelName();
    }

    public static int getChannelId() {
        return ZeusSDK.getInstance().getChannelId();
    }

    /**
     * The override flag, app key and channel id are separate params; nothing in this class applies
     * them to getAppKey or getChannelId.
     */
    public static boolean isOverrideEnabled() {
        return ParamsUtils.getBoolean("override_enabled");
    }

    public static String getOverrideAppKey() {
        return ParamsUtils.getString("override_app_key");
    }

    public static int getOverrideChannelId() {
        return ParamsUtils.getInt("override_channel_id");
    }

    public static String getPlatform() {
        return ParamsUtils.getString("platform");
    }

    public static String getLoginChannel() {
        return ParamsUtils.getString("login_channel");
    }

    public static String getAppId() {
        return ParamsUtils.getString("app_id");
    }

    public static String getUaTag() {
        return ParamsUtils.getString("ua_tag");
    }

    public static String getUaSuffix() {
        return ParamsUtils.getString("ua_suffix");
    }

    public static String getSignKey() {
        return ParamsUtils.getString("sign_key");
    }

    public static String getMjbConfig() {
        return ParamsUtils.getString("mjb_config");
    }

    public static boolean isRestrictedMode() {
        return ParamsUtils.getBoolean("restricted_mode");
    }

    public static boolean isStrictOrderCheck() {
        return ParamsUtils.getBoolean("strict_order_check");
    }

    public static boolean isUserAuthAllowed() {
        return ParamsUtils.getBoolean("user_auth_allowed");
    }

    public static boolean isUserAuthBlocked() {
        return ParamsUtils.getBoolean("user_auth_blocked");
    }
}
