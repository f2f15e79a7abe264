/*
 * Drives SettingsDialog on a logged-in GameActivity against a StubServer. Which rows show depends
 * on ServiceConfig params and on data the server publishes, and clicking a row opens its flow:
 * real-name dialog, personalised switch, FAQ panel, question form and ContactsDialog. The second
 * test checks that ContactsDialog shows the configured contact rows and that its links start dial
 * and view intents. start gives each test a fresh server and a logged-in game, and stop shuts that
 * server down.
 */
package com.zeus.core.impl.settings;

import static com.zeus.core.impl.AppTestSupport.click;
import static com.zeus.core.impl.AppTestSupport.text;
import static com.zeus.core.impl.AppTestSupport.view;
import static com.zeus.core.impl.account.AccountFlows.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.account.AccountFlows;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    /**
     * Row id suffixes in layout order; shown walks this array, so its result lists visible rows in
     * the same order, e.g. "real_name,personalized".
     */
    private static final String[] ROWS = {"real_name", "policy_user", "policy", "third_sdk", "personalized",
            "account_item", "bind_account", "update_pwd", "account_switch", "account_destroy", "kefu_item",
            "common_question", "submit_question", "qq_channel"};

    private StubServer server;
    private GameActivity game;

    @Before
    public void start() {
        // The server returned here is the one stop shuts down after each test; the game then logs
        // in against it.
        server = AccountFlows.freshStart();
        game = AccountFlows.startLoggedIn();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Shows a new SettingsDialog, runs the main looper so it is displayed, and returns the newest
     * dialog, taken to be the one just shown.
     */
    private Dialog open() {
        new SettingsDialog(game).show();
        AppTestSupport.idle(0);
        return latest();
    }

    /** The rows shown, in layout order. */
    private static String shown(Dialog settings) {
        StringBuilder rows = new StringBuilder();
        for (String row : ROWS) {
            if (view(settings, "zeus_dialog_settings_" + row).getVisibility() == View.VISIBLE) {
                // A comma goes only before rows after the first, so a single visible row gives
                // "real_name" with no separator.
                rows.append(rows.length() == 0 ? "" : ",").append(row);
            }
        }
        return rows.toString();
    }

    /**
     * Fires the first ClickableSpan in the link's text directly, as a tap on the link would; the
     * text must be Spanned and hold at least one span, or this throws.
     */
    private static void clickSpan(TextView link) {
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
    }

    @Test
    public void rowsFollowTheStateAndEachRowOpensItsFlow() throws Exception {
        // With the default config only the real-name and personalised rows are visible.
        assertEquals("real_name,personalized", shown(open()));

        // These params and the published FAQ add the account, account-destroy, kefu,
        // common-question and submit-question rows; bind, password, switch, policy and qq rows
        // stay hidden.
        Map<String, String> params = ServiceConfig.getParams();
        params.put("yunbu", "true");
        params.put("account_destroy_enabled", "true");
        params.put("kefu_submit_question", "true");
        params.put("personalized_text", "个性化推荐");
        server.state().publish("zeus_load_common_question", "[{\"categoryId\":\"1\",\"categoryName\":\"充值\","
                + "\"questions\":[{\"question\":\"充值未到账？\",\"answer\":\"请稍候再查看\"}]}]");
        Dialog settings = open();
        assertEquals("real_name,personalized,account_item,account_destroy,kefu_item,common_question,submit_question",
                shown(settings));
        // The personalized_text param replaces the row's label.
        assertEquals("个性化推荐", text(settings, "zeus_dialog_settings_personalized_text"));

        click(settings, "zeus_dialog_settings_real_name");
        assertTrue(latest().isShowing());
        latest().dismiss();

        // The switch starts selected, and one click turns it off.
        View personalized = view(settings, "zeus_dialog_settings_personalized_switch");
        assertTrue(personalized.isSelected());
        personalized.performClick();
        assertFalse(personalized.isSelected());

        // The panel lists the questions it has once their answer is in.
        AppTestSupport.await(() -> server.state().hits("zeus_load_common_question") == 1);
        // Settle lets the FAQ reply reach the dialog before the row is clicked, so the panel has
        // something to list.
        AppTestSupport.settle(server);
        click(settings, "zeus_dialog_settings_common_question");
        Dialog faq = latest();
        ViewGroup tabs = (ViewGroup) view(faq, "zeus_dialog_common_question_categories");
        assertEquals("充值", ((TextView) tabs.getChildAt(0)).getText().toString());
        // One published question gives two child views in the list.
        assertEquals(2, ((ViewGroup) view(faq, "zeus_dialog_common_question_list")).getChildCount());
        faq.dismiss();

        click(settings, "zeus_dialog_settings_submit_question");
        Dialog form = latest();
        // Submitting with empty content only shows a toast and leaves the form open.
        click(form, "zeus_dialog_submit_question_submit");
        assertEquals("请填写问题描述", ShadowToast.getTextOfLatestToast());
        ((EditText) view(form, "zeus_dialog_submit_question_content")).setText("充值后金币没有到账");
        click(form, "zeus_dialog_submit_question_submit");
        // The submit goes to the server asynchronously, so wait for the form to close before
        // reading the toast and the body the server received.
        AppTestSupport.await(() -> !form.isShowing());
        assertEquals("提交成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().received("zeus_submit_question").get(0).contains("充值后金币没有到账"));

        click(settings, "zeus_dialog_settings_kefu_item");
        // The kefu row opens a new ContactsDialog on top of the settings dialog rather than
        // reusing it.
        assertNotSame(settings, latest());
        assertTrue(latest() instanceof ContactsDialog);
    }

    @Test
    public void contactsShowTheStoredRowsAndDialThePhone() {
        Map<String, String> params = ServiceConfig.getParams();
        params.put("yunbu", "true");
        params.put("kefuwx", "https://work.weixin.example/kf/pool");
        params.put("kefutel", "4001234567");
        // Without the kefu param the phone row stays GONE even though kefutel is set.
        new ContactsDialog(game).show();
        Dialog hidden = latest();
        assertEquals(View.GONE, view(hidden, "zeus_dialog_contacts_phone_kefu_item").getVisibility());
        hidden.dismiss();

        // With kefu on, contacts opened from the settings row show the phone and an email that
        // this test never sets, so the email comes from config already present.
        params.put("kefu", "true");
        click(open(), "zeus_dialog_settings_kefu_item");
        Dialog contacts = latest();
        assertEquals("4001234567", text(contacts, "zeus_dialog_contacts_phone_kefu"));
        assertEquals("service@contact.example", text(contacts, "zeus_dialog_contacts_email_kefu"));
        assertEquals(View.VISIBLE, view(contacts, "zeus_dialog_contacts_email_kefu_item").getVisibility());

        // The phone link starts ACTION_DIAL with a tel: URI built from kefutel; the WeChat link
        // starts ACTION_VIEW on the kefuwx URL.
        clickSpan((TextView) view(contacts, "zeus_dialog_contacts_phone_kefu"));
        Intent dial = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());
        clickSpan((TextView) view(contacts, "zeus_dialog_contacts_wx_kefu"));
        Intent wx = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wx.getAction());
        assertEquals("https://work.weixin.example/kf/pool", wx.getDataString());
    }
}
