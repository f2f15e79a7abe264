package cn.alletia.nga.stat;

import com.alibaba.fastjson.JSONObject;

import cn.alletia.nga.NGAdSdk;
import cn.alletia.track.inner.ExecutorType;
import cn.alletia.track.inner.JsonPoster;
import cn.alletia.track.inner.Logger;
import cn.alletia.track.inner.SdkConfigManager;
import cn.alletia.track.inner.SdkContext;
import cn.alletia.track.inner.TaskPool;

/**
 * 生命周期统计：每条记录在 NETWORK 线程池上 POST 到 {@link SdkConfigManager#getStatUrl()}；未配置后端地址时只记日志。
 */
public class StatReporter {

    public static final String TAG = "StatReporter";

    private static final StatReporter INSTANCE = new StatReporter();

    public static StatReporter getInstance() {
        return INSTANCE;
    }

    public enum EventType {
        /**
         * event takes a raw int, so these values are passed through code, e.g. INIT.code is 101.
         */
        INIT(101), INIT_RESULT(102), START(103), START_RESULT(104);

        public final int code;

        EventType(int code) {
            this.code = code;
        }
    }

    public Record event(int code) {
        return new Record(code);
    }

    public static class Record {
        private final JSONObject body = new JSONObject();

        /**
         * Package-private, so records come only from event; event and time are fixed at creation.
         */
        Record(int code) {
            body.put("event", code);
            body.put("time", System.currentTimeMillis());
        }

        public Record message(String message) {
            body.put("message", message);
            return this;
        }

        public Record success() {
            body.put("success", true);
            return this;
        }

        /**
         * Overwrites success, so calling error after success leaves success false; the last call
         * wins.
         */
        public Record error(int code, String msg) {
            body.put("success", false);
            body.put("errorCode", code);
            body.put("errorMsg", msg);
            return this;
        }

        public void report() {
            SdkConfigManager manager = SdkConfigManager.getInstance();
            final String url = manager.getStatUrl();
            SdkContext sdk = NGAdSdk.sdkState;
            body.put("appId", manager.getAppId());
            // With no SDK state yet, sessionId is sent as null instead of failing.
            body.put("sessionId", sdk != null ? sdk.getSessionId() : null);
            body.put("sdkVersion", manager.getSdkVersion());
            body.put("bizVersion", manager.getBizVersion());
            if (url == null) {
                Logger.d(TAG, "no server url, stat kept local: ", body);
                return;
            }
            // Serialized on the calling thread, so later changes to body do not alter the queued
            // request.
            final String payload = body.toJSONString();
            TaskPool.execute(ExecutorType.NETWORK, new Runnable() {
                @Override
                public void run() {
                    // Network failures are caught and logged, never thrown back to the caller,
                    // which has already returned.
                    try {
                        JsonPoster.post(url, payload, null);
                    } catch (Exception e) {
                        Logger.w(TAG, "stat report fail: ", payload, e);
                    }
                }
            });
        }
    }
}
