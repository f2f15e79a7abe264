/*
 * Writes each failed-request message to the warning log and adds the bare text to LogBuffer, for
 * ReportManager to send after the next login.
 */
package com.zeus.core.impl.report;

import com.zeus.core.impl.logs.LogBuffer;
import com.zeus.log.api.LogUtils;

/**
 * Records failed requests: logged, and kept in the LogBuffer beside the login failures until
 * ReportManager sends them.
 */
public final class ErrorLogger {

    private static final String TAG = "ZeusErrorLogger";

    private ErrorLogger() {
    }

    public static void report(String message) {
        LogUtils.w(TAG, "[request failed] " + message);
        LogBuffer.append(message);
    }
}
