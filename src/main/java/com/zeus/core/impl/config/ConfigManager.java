/*
 * Auth-success hook that loads the game's bundled publisher config through PublisherInfo, using
 * the application context.
 */
package com.zeus.core.impl.config;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.publisher.PublisherInfo;

/**
 * Loads the publisher config bundled with the game (asset zeus_publisher_extra_config) once a
 * user is logged in; the server's extra params, loaded next by ExtraInfoManager, replace it.
 */
public final class ConfigManager {

    private ConfigManager() {
    }

    public static void onAuthSuccess() {
        // Needs ZeusSDK.init to have set the context beforehand.
        PublisherInfo.loadLocalConfig(ZeusSDK.getInstance().getContext());
    }
}
