/*
 * One tracking channel's setup: its channel type, configure and UT-init steps taking the host
 * config, and state queries.
 */
package cn.alletia.track.inner;

import android.content.Context;

/** 埋点通道的初始化模块。 */
public interface TrackingModule {

    ChannelType getBusinessType();

    void onConfigure(Context context, TrackingConfig config);

    void initUt(Context context, TrackingConfig config);

    boolean isSupported();

    boolean isSilent();

    boolean isInitialized();
}
