/*
 * Publishes SDK events as in-process local broadcasts. Each event carries its integer code and
 * message as extras under one fixed action, so listeners register for that action.
 */
package com.zeus.core.impl;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zeus.log.api.LogUtils;

/**
 * The SDK's event bus: each event (code 2 = auth success) goes out as a local broadcast with the
 * action zeus_core_event_action and the extras event_code and event_msg, for the SDK's other parts
 * and plug-ins to receive.
 */
public class ZeusEventManager {

    private static final String TAG = "ZeusEventManager";
    private static final String ACTION = "zeus_core_event_action";
    private static final ZeusEventManager INSTANCE = new ZeusEventManager();

    public static ZeusEventManager getInstance() {
        return INSTANCE;
    }

    public void onEvent(int code, String msg) {
        LogUtils.d(TAG, "[onEvent] code=" + code + ",msg=" + msg);
        Context context = ZeusSDK.getInstance().getContext();
        // An event raised before ZeusSDK.init has set the context is logged but not sent.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION);
        intent.putExtra("event_code", code);
        intent.putExtra("event_msg", msg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
