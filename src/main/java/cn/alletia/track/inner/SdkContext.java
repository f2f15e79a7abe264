/*
 * State of one SDK initialization: the context and NGAdConfig it was created with, and a random
 * sdkId fixed per instance. It also holds a session id and an init response that are set later and
 * read across threads through volatile fields. getChannel reads the channel from the host app's
 * manifest meta-data on each call.
 */
package cn.alletia.track.inner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

import cn.alletia.nga.config.NGAdConfig;
import cn.alletia.nga.model.bean.response.InitResponseDTO;

/**
 * 一次初始化的状态：上下文、配置、会话 id、初始化应答。
 */
public class SdkContext {

    /** 宿主清单 meta-data 里的发行渠道键。 */
    public static final String CHANNEL_META_KEY = "channel";

    private final Context context;
    private final NGAdConfig config;
    /**
     * A new random UUID for each instance, so every SdkContext has its own id.
     */
    private final String sdkId = UUID.randomUUID().toString();
    private volatile String sessionId;
    private volatile InitResponseDTO initResponse;

    public SdkContext(Context context, NGAdConfig config) {
        this.context = context;
        this.config = config;
    }

    public String getSdkId() {
        return sdkId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public InitResponseDTO getInitResponse() {
        return initResponse;
    }

    public void setInitResponse(InitResponseDTO initResponse) {
        this.initResponse = initResponse;
    }

    /** 宿主清单 meta-data 中的渠道名，没有时为空串。 */
    public String getChannel() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object channel = meta == null ? null : meta.get(CHANNEL_META_KEY);
            // Non-string values, such as a numeric channel, are turned into text with
            // String.valueOf.
            return channel == null ? "" : String.valueOf(channel);
        } catch (Exception e) {
            return "";
        }
    }
}
