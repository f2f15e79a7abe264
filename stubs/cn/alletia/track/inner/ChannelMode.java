// Stand-in for the UT upload channel mode the host declares.
package cn.alletia.track.inner;

public enum ChannelMode {
    INNER_ONLY, INNER_AND_OUTER, OUTER_ONLY
}
