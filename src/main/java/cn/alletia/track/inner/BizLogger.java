package cn.alletia.track.inner;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 业务日志上传：init 之后，{@link Logger} 的每条输出在 logType 非 0 时 POST 到 UrlSource 给出的地址
 * （uploadMode 2：逐条即时上传）。请求头 X-Ak 为 ak，X-Sign 为以 sk 作密钥的正文 HMAC-SHA256（十六进制）。
 */
public class BizLogger {

    public static final String TAG = "BizLogger";

    public interface UrlSource {
        String url();
    }

    private static final BizLogger INSTANCE = new BizLogger();

    /**
     * Volatile so a Builder set by init on one thread is seen by append on others; calling init
     * again replaces it for later entries.
     */
    private volatile Builder config;

    public static BizLogger getInstance() {
        return INSTANCE;
    }

    public void init(Builder builder) {
        this.config = builder;
    }

    /** 由 Logger 调用；未初始化、logType 为 0 或没有上传地址时不上传。 */
    void append(int level, String tag, String message) {
        // Read once into a local so the background task signs and posts with the same config even
        // if init runs again meanwhile.
        final Builder cfg = config;
        if (cfg == null || cfg.logType == 0) {
            return;
        }
        // The URL is asked for per entry, so while the source has no URL those entries are dropped
        // rather than queued.
        final String url = cfg.urlSource == null ? null : cfg.urlSource.url();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("version", cfg.version);
        body.put("uploadMode", cfg.uploadMode);
        body.put("logType", cfg.logType);
        body.put("level", level);
        body.put("tag", tag);
        body.put("message", message);
        body.put("time", System.currentTimeMillis());
        final String payload = body.toJSONString();
        TaskPool.execute(ExecutorType.NETWORK, new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Ak", cfg.ak);
                    headers.put("X-Sign", sign(cfg.sk, payload));
                    JsonPoster.post(url, payload, headers);
                } catch (Exception e) {
                    // Logged directly: going through Logger would upload this failure again.
                    Log.w(TAG, "biz log upload fail: " + e);
                }
            }
        });
    }

    private static String sign(String key, String payload) throws Exception {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        // Each byte becomes two lowercase hex digits, e.g. 0x0A gives 0a, so the 32-byte digest
        // yields a 64-character signature.
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public static class Builder {
        private final String ak;
        private final String sk;
        private final String version;
        private final UrlSource urlSource;
        private int uploadMode;
        /**
         * logType starts at 0, so append drops everything until setLogType is given a non-zero
         * value.
         */
        private int logType;

        public Builder(Application application, String ak, String sk, String version, UrlSource urlSource) {
            this.ak = ak;
            this.sk = sk;
            this.version = version;
            this.urlSource = urlSource;
        }

        public Builder setUploadMode(int uploadMode) {
            this.uploadMode = uploadMode;
            return this;
        }

        public int getUploadMode() {
            return uploadMode;
        }

        public Builder setLogType(int logType) {
            this.logType = logType;
            return this;
        }
    }
}
