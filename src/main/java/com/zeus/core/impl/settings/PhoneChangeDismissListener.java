/*
 * Re-renders the masked bound phone on the settings dialog's label whenever the phone-change
 * dialog closes, whatever the outcome.
 */
package com.zeus.core.impl.settings;

import android.content.DialogInterface;

class PhoneChangeDismissListener implements DialogInterface.OnDismissListener {
    final PhoneChangeClickListener clickListener;

    PhoneChangeDismissListener(PhoneChangeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        clickListener.settingsDialog.showBoundPhone(clickListener.boundPhoneView);
    }
}
