package com.zeus.core.impl.phonechange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.activity.ZeusPhoneLoginActivity;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The phone dialogs as a user meets them: started activity, views by id name, typing and taps. */
final class PhoneTestSupport {

    private PhoneTestSupport() {
    }

    static String gameText(GameActivity game) {
        return ((TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString();
    }

    /** Logs in from the start by SMS, creating the phone's account; returns its user id. */
    static long loginBySms(StubServer server, GameActivity game, String phone) {
        Dialog dialog = openPhoneLogin();
        click(dialog, "zeus_dialog_phone_login_checkbox");
        type(dialog, "zeus_dialog_phone_login_number_et", phone);
        type(dialog, "zeus_dialog_phone_login_code_et",
                requestCode(server, dialog, "zeus_dialog_phone_login_code_get", phone));
        clickText("创建新账号");
        AppTestSupport.await(() -> gameText(game).startsWith("登录成功"));
        return AuthManager.getAccountId();
    }

    /** Builds the phone login activity the SDK started and returns the dialog it shows. */
    static Dialog openPhoneLogin() {
        Intent[] found = new Intent[1];
        AppTestSupport.await(() -> {
            Intent intent;
            while (found[0] == null
                    && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (ZeusPhoneLoginActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        Robolectric.buildActivity(ZeusPhoneLoginActivity.class, found[0]).setup();
        AppTestSupport.idle(600);
        return ShadowDialog.getLatestDialog();
    }

    static <T extends View> T view(Dialog dialog, String id) {
        return dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(id, "id", dialog.getContext().getPackageName()));
    }

    static void type(Dialog dialog, String id, String text) {
        ((TextView) view(dialog, id)).setText(text);
        AppTestSupport.idle(50);
    }

    static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        AppTestSupport.idle(50);
    }

    static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    /** Waits for a showing dialog with a button (or any text view) of the given text and taps it. */
    static void clickText(String text) {
        View[] found = new View[1];
        AppTestSupport.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && found[0] == null) {
                    found[0] = find(dialog.getWindow().getDecorView(), text);
                }
            }
            return found[0] != null;
        });
        found[0].performClick();
        AppTestSupport.idle(50);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps a get-code button and returns the code the stand-in sent to the phone. */
    static String requestCode(StubServer server, Dialog dialog, String button, String phone) {
        String before = server.state().lastSmsCode(phone);
        click(dialog, button);
        AppTestSupport.await(() -> server.state().lastSmsCode(phone) != null
                && !server.state().lastSmsCode(phone).equals(before));
        return server.state().lastSmsCode(phone);
    }

    /** Waits for the toast with the given text. */
    static void awaitToast(String text) {
        AppTestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
