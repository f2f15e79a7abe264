/*
 * Helpers that work the phone dialogs as a user would. openPhoneLogin picks the phone login
 * activity out of the started intents and builds it, type sets text and idles so the dialog's text
 * handling runs, clickText taps a view found by its text in any showing dialog, and requestCode
 * taps a get-code button and reads the code the stub server issued. loginBySms chains them into a
 * full SMS login that creates the account. Every step idles or awaits through AppTestSupport, so
 * callers can assert right after each call.
 */
package com.zeus.core.impl.phonechange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.activity.ZeusPhoneLoginActivity;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The phone dialogs as a user meets them: started activity, views by id name, typing and taps. */
final class PhoneTestSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PhoneTestSupport() {
    }

    /** Logs in from the start by SMS, creating the phone's account; returns its user id. */
    static long loginBySms(StubServer server, GameActivity game, String phone) {
        Dialog dialog = openPhoneLogin();
        AppTestSupport.click(dialog, "zeus_dialog_phone_login_checkbox");
        type(dialog, "zeus_dialog_phone_login_number_et", phone);
        type(dialog, "zeus_dialog_phone_login_code_et",
                requestCode(server, dialog, "zeus_dialog_phone_login_code_get", phone));
        // A number with no account needs this confirmation; the login then finishes
        // asynchronously, so the status text is awaited.
        clickText("创建新账号");
        AppTestSupport.await(() -> AppTestSupport.status(game).startsWith("登录成功"));
        // Read only after the status shows success, so the id is the account the login just made.
        return AuthManager.getAccountId();
    }

    /** Builds the phone login activity the SDK started and returns the dialog it shows. */
    static Dialog openPhoneLogin() {
        Intent[] found = new Intent[1];
        AppTestSupport.await(() -> {
            Intent intent;
            // Reads started intents one at a time, skipping those for other activities until the
            // phone login one appears. The intents read here are used up, so later
            // getNextStartedActivity calls do not see them.
            while (found[0] == null
                    && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (ZeusPhoneLoginActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        // setup takes the activity through create, start and resume, and the idle lets its dialog
        // show before the latest dialog is returned.
        Robolectric.buildActivity(ZeusPhoneLoginActivity.class, found[0]).setup();
        AppTestSupport.idle(600);
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog dialog, String id, String text) {
        ((TextView) AppTestSupport.view(dialog, id)).setText(text);
        // Lets listeners on the field run, such as sending a code once it is whole.
        AppTestSupport.idle(50);
    }

    /** Waits for a showing dialog with a button (or any text view) of the given text and taps it. */
    static void clickText(String text) {
        View[] found = new View[1];
        AppTestSupport.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The first match wins; once a view is found, later dialogs are not searched.
                if (dialog.isShowing() && found[0] == null) {
                    found[0] = AppTestSupport.find(dialog.getWindow().getDecorView(), TextView.class, text);
                }
            }
            return found[0] != null;
        });
        found[0].performClick();
        AppTestSupport.idle(50);
    }

    /** Taps a get-code button and returns the code the stand-in sent to the phone. */
    static String requestCode(StubServer server, Dialog dialog, String button, String phone) {
        // May be null before the first send. The wait ends only when the code is non-null and
        // differs from this one, so the returned code is the new one.
        String before = server.state().lastSmsCode(phone);
        AppTestSupport.click(dialog, button);
        AppTestSupport.await(() -> server.state().lastSmsCode(phone) != null
                && !server.state().lastSmsCode(phone).equals(before));
        return server.state().lastSmsCode(phone);
    }
}
