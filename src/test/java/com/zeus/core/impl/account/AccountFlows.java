package com.zeus.core.impl.account;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.login2.LoginManager;
import com.zeus.core.impl.privacy.PrivacyPolicyManager;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * What the deletion, switch and settings tests share: fresh static login and deletion state, the
 * game started and logged in, and lookups in the newest dialog.
 */
public final class AccountFlows {

    private AccountFlows() {
    }

    /** Static state of the login and deletion flows back to a first launch. */
    public static void resetStatics() {
        for (Class<?> type : new Class<?>[]{AuthManager.class, LoginManager.class, AccountDestroyManager.class,
                AccountDestroyStatus.class, AccountSwitch.class, PrivacyPolicyManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    } else if (!Modifier.isFinal(field.getModifiers())) {
                        Class<?> t = field.getType();
                        field.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0)
                                : t == long.class ? Long.valueOf(0) : t == String.class && value != null ? "" : null);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Starts the game (its onCreate logs in) and waits for the login outcome on its screen; a
     * channel login is asked 2 s after the call.
     */
    public static GameActivity startLoggedIn() {
        GameActivity game = AppTestSupport.startGame();
        AppTestSupport.idle(2000);
        AppTestSupport.await(() -> status(game).startsWith("登录"));
        return game;
    }

    public static String status(GameActivity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        return String.valueOf(((TextView) content.getChildAt(0)).getText());
    }

    public static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    public static View view(Dialog dialog, String id) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id",
                dialog.getContext().getPackageName()));
    }

    public static String text(Dialog dialog, String id) {
        return String.valueOf(((TextView) view(dialog, id)).getText());
    }

    public static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        AppTestSupport.idle(0);
    }
}
