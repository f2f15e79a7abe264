/*
 * Delivers a decoded Bitmap on success, or a code and message on failure.
 */
package com.zeus.core.impl.base.net;

import android.graphics.Bitmap;

public interface LoadImageListener {

    void onSuccess(Bitmap bitmap);

    void onFailed(int code, String msg);
}
