/*
 * Treats a null map the same as an empty one, so callers need no separate null check.
 */
package cn.alletia.track.inner;

import java.util.Map;

public class CollectionUtil {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
