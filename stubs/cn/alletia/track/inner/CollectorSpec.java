// Stand-in for the UT collector authentication spec.
package cn.alletia.track.inner;

public interface CollectorSpec {
    String getAppKey();
}
