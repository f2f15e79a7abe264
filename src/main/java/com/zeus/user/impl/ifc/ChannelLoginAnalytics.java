/*
 * Stamps a login event with its category and hands it to the shared EventTracker.
 */
package com.zeus.user.impl.ifc;

import com.zeus.analytics.impl.ifc.entity.LoginEvent;
import com.zeus.core.impl.event.EventTracker;

/**
 * Channel login steps, recorded under the "channel_login" category.
 */
public final class ChannelLoginAnalytics {

    private ChannelLoginAnalytics() {
    }

    public static void loginAnalytics(LoginEvent event) {
        // Overwrites any category already on the event, which changes the caller's object; a null
        // event throws here.
        event.setCategory("channel_login");
        EventTracker.getInstance().trackLoginEvent(event);
    }
}
