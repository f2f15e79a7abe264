/*
 * Null-safe emptiness check: a null list counts as empty.
 */
package com.zeus.remoteconfig.util;

import java.util.List;

public abstract class ListUtils {

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }
}
