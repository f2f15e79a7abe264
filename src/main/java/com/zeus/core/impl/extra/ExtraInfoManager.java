/*
 * On a successful login, asks PublisherInfo to fetch the publisher's extra params using the SDK's
 * context; PublisherInfo decides whether a request actually goes out.
 */
package com.zeus.core.impl.extra;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.publisher.PublisherInfo;

/**
 * Fetches the publisher's extra params (name, terms of service, privacy policy) from the server
 * once a user is logged in; PublisherInfo skips the request once it has them.
 */
public final class ExtraInfoManager {

    private ExtraInfoManager() {
    }

    public static void onAuthSuccess() {
        PublisherInfo.fetchExtraParams(ZeusSDK.getInstance().getContext());
    }
}
