// Stand-in for the UT upload channel target.
package cn.alletia.track.inner;

public enum ChannelTarget {
    ADASHX_ONLY, BOTH, DIABLO_ONLY
}
