package com.zeus.abtesting.sync.request;

import com.zeus.core.impl.base.net.RequestCallback;

/**
 * Holds only static request entry points and is never instantiated for state.
 */
public final class AbTestApi {

    public static void requestGroup(String cGroup, RequestCallback callback) {

    }
}
