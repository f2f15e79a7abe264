package cn.alletia.track.inner;

import java.util.EnumSet;
import java.util.Set;

/**
 * 埋点通道。
 */
public enum ChannelType {
    UT;

    /** 按名字（不分大小写）取通道，未知名字跳过。 */
    public static Set<ChannelType> fromNames(String... names) {
        // Example: ("ut", "UT", "x") yields {UT}; duplicates collapse, unknown names and null
        // entries are skipped, and a null array gives an empty set.
        EnumSet<ChannelType> types = EnumSet.noneOf(ChannelType.class);
        if (names != null) {
            for (String name : names) {
                for (ChannelType type : values()) {
                    if (type.name().equalsIgnoreCase(name)) {
                        types.add(type);
                    }
                }
            }
        }
        return types;
    }
}
