/*
 * Sends the init request and reports the outcome through the callback once on every path. request
 * builds a JSON body from the app id, the current session id, and the build and version values
 * held by SdkConfigManager, then posts it with JsonPoster. A missing URL, an HTTP status error,
 * any other failure, an empty reply or the reply code is mapped onto the callback arguments.
 * Shared state is read from the SdkConfigManager singleton and NGAdSdk.sdkState.
 */
package cn.alletia.track.inner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.alletia.nga.NGAdSdk;
import cn.alletia.nga.model.bean.response.InitResponseDTO;

/**
 * 初始化请求：POST {@link SdkConfigManager#getInitUrl()}，应答 {"code":1,"msg":..,"data":{InitResponseDTO}}，
 * code 为 1 时成功。在调用线程上同步执行（NGAdSdk 在 NETWORK 线程调用）。
 */
public class InitRequester {

    public static final String TAG = "InitRequester";
    public static final int CODE_SUCCESS = 1;
    /**
     * Code for every failure that has no HTTP status or reply code: a missing URL, I/O or parse
     * errors, and an empty reply.
     */
    public static final int CODE_NETWORK_ERROR = -1;

    public interface Callback {
        void onResult(boolean success, int code, String msg, InitResponseDTO data);
    }

    private static final InitRequester INSTANCE = new InitRequester();

    public static InitRequester getInstance() {
        return INSTANCE;
    }

    public void request(String appId, Callback callback) {
        SdkConfigManager manager = SdkConfigManager.getInstance();
        String url = manager.getInitUrl();
        if (url == null) {
            callback.onResult(false, CODE_NETWORK_ERROR, "ad server url not set", null);
            return;
        }
        JSONObject body = new JSONObject();
        body.put("appId", appId);
        SdkContext sdk = NGAdSdk.sdkState;
        // The session id is sent as null while there is no SdkContext yet.
        body.put("sessionId", sdk != null ? sdk.getSessionId() : null);
        BuildInfoProvider build = manager.getBuildInfoProvider();
        if (build != null) {
            body.put("channel", build.getChannel());
            body.put("packageName", build.getPackageName());
            body.put("runtimeVersion", build.getRuntimeVersion());
            body.put("buildTime", build.getBuildTime());
        }
        body.put("sdkVersion", manager.getSdkVersion());
        body.put("bizVersion", manager.getBizVersion());
        JSONObject reply;
        try {
            reply = JSON.parseObject(JsonPoster.post(url, body.toJSONString(), null));
        } catch (JsonPoster.HttpStatusException e) {
            // A non-200 status is passed through as the code, e.g. status 500 gives code 500 with
            // message HTTP 500.
            callback.onResult(false, e.status, e.getMessage(), null);
            return;
        } catch (Exception e) {
            Logger.w(TAG, "init request fail", e);
            // String.valueOf turns a null exception message into the text null.
            callback.onResult(false, CODE_NETWORK_ERROR, String.valueOf(e.getMessage()), null);
            return;
        }
        if (reply == null) {
            callback.onResult(false, CODE_NETWORK_ERROR, "empty reply", null);
            return;
        }
        // getIntValue yields 0 when code is absent, so such a reply counts as a failure. data is
        // parsed only when code is 1.
        int code = reply.getIntValue("code");
        String msg = reply.getString("msg");
        InitResponseDTO data = code == CODE_SUCCESS ? reply.getObject("data", InitResponseDTO.class) : null;
        callback.onResult(code == CODE_SUCCESS, code, msg, data);
    }
}
