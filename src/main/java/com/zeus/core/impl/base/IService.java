package com.zeus.core.impl.base;

import android.content.Context;

/**
 * A plug-in service that ServiceRegistry creates by class name from the service config.
 */
public interface IService {

    /**
     * Called once by ServiceRegistry right after the service is created.
     */
    default void init(Context context) {
    }
}
