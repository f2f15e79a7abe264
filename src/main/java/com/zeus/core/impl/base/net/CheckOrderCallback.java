/*
 * Order-check result: a parsed CheckOrderResult on success, or a code and message on failure.
 */
package com.zeus.core.impl.base.net;

import com.zeus.pay.impl.ifc.entity.CheckOrderResult;

public interface CheckOrderCallback {

    void onSuccess(CheckOrderResult result);

    void onFailed(int code, String msg);
}
