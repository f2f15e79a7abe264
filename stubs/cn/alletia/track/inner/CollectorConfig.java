// Stand-in for the UT signed collector spec (app key, secret, standalone signing).
package cn.alletia.track.inner;

public class CollectorConfig implements CollectorSpec {

    public final String appKey;
    public final String secret;
    public final boolean standalone;

    public CollectorConfig(String appKey, String secret) {
        this(appKey, secret, false);
    }

    public CollectorConfig(String appKey, String secret, boolean standalone) {
        this.appKey = appKey;
        this.secret = secret;
        this.standalone = standalone;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String toString() {
        return "CollectorConfig(" + appKey + ", standalone=" + standalone + ")";
    }
}
