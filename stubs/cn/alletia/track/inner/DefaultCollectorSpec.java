// Stand-in for the UT collector spec with an app key alone.
package cn.alletia.track.inner;

public class DefaultCollectorSpec implements CollectorSpec {

    private final String appKey;

    public DefaultCollectorSpec(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String toString() {
        return "DefaultCollectorSpec(" + appKey + ")";
    }
}
