/*
 * Reads and flips the personalised-recommendation switch, stored inverted as a "closed" flag in
 * ZeusCache, and paints a settings ImageView to match. toggleSwitch only writes the flag, so
 * refreshSwitchView must be called after it for the view to change.
 */
package com.zeus.core.impl.settings;

import android.content.Context;
import android.widget.ImageView;

import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.log.api.LogUtils;

/**
 * The personalised-recommendation switch of the settings panel: on until the user turns it off,
 * kept in ZeusCache, shown with the zeus_ic_switch_on / zeus_ic_switch_off images.
 */
public final class PersonalizedSwitchHelper {

    private static final String TAG = "PersonalizedSwitchHelper";
    private static final String KEY_CLOSED = "core_personalized_recommend_closed";

    private PersonalizedSwitchHelper() {
    }

    private static boolean isSwitchOn() {
        // The switch counts as on whenever the stored closed flag is false.
        return !ZeusCache.getInstance().getBoolean(KEY_CLOSED);
    }

    public static void toggleSwitch() {
        // This is the new state: from on, on becomes false, and true is stored as closed.
        boolean on = !isSwitchOn();
        ZeusCache.getInstance().saveBoolean(KEY_CLOSED, !on);
        LogUtils.d(TAG, "[personalized recommend] " + (on ? "on" : "off"));
    }

    public static void refreshSwitchView(ImageView view) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        boolean on = isSwitchOn();
        view.setImageResource(context.getResources().getIdentifier(
                on ? "zeus_ic_switch_on" : "zeus_ic_switch_off", "drawable", context.getPackageName()));
        // The selected state mirrors the switch, for any selector or accessibility state tied to
        // it.
        view.setSelected(on);
    }
}
