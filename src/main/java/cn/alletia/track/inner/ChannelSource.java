/*
 * A single-method interface, so a lambda can serve as the source of the host's channel set.
 */
package cn.alletia.track.inner;

import java.util.Set;

/** 宿主给出的活动通道集。 */
public interface ChannelSource {
    Set<ChannelType> activeChannels();
}
