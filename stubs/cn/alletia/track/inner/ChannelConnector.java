// Stand-in for the UT outer-leg connector: records the bound target, collector domain and collectors.
package cn.alletia.track.inner;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelConnector {

    private static final ChannelConnector INSTANCE = new ChannelConnector();

    public volatile ChannelTarget target;
    public volatile String collectorDomain;
    public final List<CollectorConfig> collectors = new CopyOnWriteArrayList<CollectorConfig>();

    public static ChannelConnector getInstance() {
        return INSTANCE;
    }

    public void bindChannel(Context context, ChannelTarget target) {
        this.target = target;
    }

    public void setCollectorDomain(Context context, String domain) {
        this.collectorDomain = domain;
    }

    public void attachCollector(CollectorConfig config) {
        collectors.add(config);
    }
}
