/*
 * Tests the privacy gate that ZeusPrivacyActivity opens when launched with an extra. After the
 * start delay it starts one dialog activity. Agreeing stores consent, puts back the Wi-Fi service
 * that was swapped while the dialog showed, and starts the game with the same extra; refusing
 * kills the process. AgreeRecorder, registered in ServiceRegistry, counts how often the
 * post-consent callback fans out, which shows it runs only once and only after consent. Further
 * tests cover the dialog switched off, a later launch in an offline game, a warning when there is
 * no network, and the policy pages opening their configured URLs.
 */
package com.zeus.core.impl.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.base.PrivatePolicyCallback;
import com.zeus.core.impl.base.activity.ZeusDialogActivity;
import com.zeus.core.impl.base.activity.ZeusPrivacyActivity;
import com.zeus.core.impl.component.ComponentManager;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.core.impl.web.AuthWebDialog;
import com.zeus.core.impl.wifihook.WifiHook;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** The privacy gate, the post-consent start and the policy pages, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {

    /** A service of the registry that counts the post-consent fan-out. */
    static class AgreeRecorder implements IService, PrivatePolicyCallback {
        /**
         * Increased once per onPrivacyPolicyAgree, so each test can check how many times the
         * fan-out reached the registry.
         */
        int calls;

        @Override
        public void onPrivacyPolicyAgree() {
            calls++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AgreeRecorder recorder = new AgreeRecorder();

    @Before
    public void freshProcess() {
        // Clears login state and ComponentManager's statics so the post-consent start can run
        // again in this test, then registers the recorder with the services that get the fan-out.
        AppTestSupport.freshLoginState();
        AppTestSupport.resetStatics(ComponentManager.class);
        ServiceRegistry.getInstance().getServiceMap().put("agree_recorder_service", recorder);
    }

    /** A refusal exits before unhooking; the Wi-Fi service outlives the test's application. */
    @After
    public void unhook() {
        WifiHook.unhookConnectionInfo(app);
    }

    private ZeusPrivacyActivity launch(String extra) {
        // The package's own launch intent, carrying the extra that must come through to the game.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("magic_extra_data", extra);
        return Robolectric.buildActivity(ZeusPrivacyActivity.class, intent).setup().get();
    }

    /** Waits out the 1 s start delay and creates the one dialog activity it started. */
    private Activity openDialog() {
        AppTestSupport.idle(1000);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ZeusDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(102, intent.getIntExtra("DIALOG_TYPE", 0));
        // Only one activity start is expected from the gate.
        assertNull(shadowOf(app).getNextStartedActivity());
        return Robolectric.buildActivity(ZeusDialogActivity.class, intent).setup().get();
    }

    private static <T extends View> T find(Dialog dialog, Class<T> type, String text) {
        T view = AppTestSupport.find(dialog.getWindow().getDecorView(), type, text);
        // Fails with the view type and text when nothing matches, instead of returning null.
        assertNotNull(type.getSimpleName() + " " + text, view);
        return view;
    }

    private Object wifiService() throws Exception {
        // WifiManager's inner service object, read by reflection; comparing its identity shows
        // whether the hook has replaced it.
        Field service = WifiManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        return service.get(app.getSystemService(Context.WIFI_SERVICE));
    }

    private Intent assertGameStarted(String extra) {
        // The next started activity must be the game, carrying the launcher's extra unchanged.
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals("com.feamber.pool.GameActivity", game.getComponent().getClassName());
        assertEquals(extra, game.getStringExtra("magic_extra_data"));
        return game;
    }

    @Test
    public void agreeStoresConsentAndOpensTheGameWithItsExtra() throws Exception {
        ServiceConfig.getParams().put("privacy_policy_publisher", "青木游戏");
        ServiceConfig.getParams().put("user_protocol_url", "https://docs.service.example/terms.html");
        // With no privacy policy URL configured, only the user protocol link in the text is
        // clickable.
        ServiceConfig.getParams().remove("privacy_policy_url");
        Object wifi = wifiService();
        ZeusPrivacyActivity launcher = launch("level=7");
        Activity host = openDialog();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog, TextView.class, "用户协议与隐私政策");
        TextView links = find(dialog, TextView.class, "请阅读并同意青木游戏《用户协议》《隐私政策》");
        // The Wi-Fi service is swapped while the gate shows.
        assertNotSame(wifi, wifiService());
        // A configured link opens its page; the privacy policy without a URL is plain text.
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        // Tapping the one link opens a web dialog on the configured page, which is closed again
        // before agreeing.
        spans[0].onClick(links);
        WebView page = find(ShadowDialog.getLatestDialog(), WebView.class, null);
        assertEquals("https://docs.service.example/terms.html", shadowOf(page).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();

        find(dialog, Button.class, "同意").performClick();
        assertTrue(ZeusSDK.getInstance().isAgreePrivacyPolicy());
        // After agreeing, the original Wi-Fi service is back.
        assertSame(wifi, wifiService());
        assertTrue(host.isFinishing());
        assertGameStarted("level=7");
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void refuseClosesTheApp() {
        ZeusPrivacyActivity launcher = launch("level=1");
        openDialog();
        find(ShadowDialog.getLatestDialog(), Button.class, "不同意").performClick();

        assertFalse(ZeusSDK.getInstance().isAgreePrivacyPolicy());
        assertTrue(launcher.isFinishing());
        // Refusing kills the process and starts nothing.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void requestsWithinTheStartDelayOpenOneDialogAndAllHearTheAnswer() {
        // Both launches come within the start delay, so openDialog finds only one dialog activity,
        // and agreeing starts the game once for each extra.
        launch("first");
        launch("second");
        openDialog();
        find(ShadowDialog.getLatestDialog(), Button.class, "同意").performClick();
        Set<String> extras = new HashSet<>();
        for (Intent game; (game = shadowOf(app).getNextStartedActivity()) != null; ) {
            extras.add(game.getStringExtra("magic_extra_data"));
        }
        assertEquals(Set.of("first", "second"), extras);
    }

    @Test
    public void switchedOffDialogCountsAsConsent() {
        // With the dialog switched off, the launch counts as consent and starts the game at once.
        ServiceConfig.getParams().put("privacy_policy_show", "false");
        launch("level=2");
        assertGameStarted("level=2");
        assertTrue(ZeusSDK.getInstance().isAgreePrivacyPolicy());
    }

    @Test
    public void postConsentStartWaitsForTheAgreementAndRunsOnce() {
        launch("level=3");
        Activity host = openDialog();
        // Nothing is fanned out while the dialog is only showing.
        assertEquals(0, recorder.calls);

        find(ShadowDialog.getLatestDialog(), Button.class, "同意").performClick();
        Intent game = shadowOf(app).getNextStartedActivity();
        // Creating the game after agreeing runs the fan-out once and logs the component init.
        Robolectric.buildActivity(GameActivity.class, game).setup();
        assertEquals(1, recorder.calls);
        assertTrue(ShadowLog.getLogsForTag("ZeusComponentManager").stream()
                .anyMatch(item -> item.msg.startsWith("[init]")));

        // Neither a second game activity nor a direct call runs the fan-out again.
        Robolectric.buildActivity(GameActivity.class).setup();
        PrivacyPolicyManager.initSdkAfterAgree();
        assertEquals(1, recorder.calls);
    }

    @Test
    public void postConsentStartRunsAtALaterLaunchAndLogsInAnOfflineGame() {
        StubServer server = AppTestSupport.startBackend();
        try {
            // Consent given beforehand, so the launch skips the dialog and starts the game
            // straight away.
            AppTestSupport.agreePrivacy();
            ServiceConfig.getParams().put("offline_game", "true");
            ZeusPrivacyActivity launcher = launch("level=4");
            Robolectric.buildActivity(GameActivity.class, assertGameStarted("level=4")).setup();
            assertTrue(launcher.isFinishing());
            assertEquals(1, recorder.calls);
            // In an offline game the post-consent start logs the user in by itself, with a single
            // user_login request.
            AppTestSupport.await(AuthManager::isAuthorized);
            assertEquals(1, server.state().hits("user_login"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void postConsentStartWarnsWithoutNetwork() {
        AppTestSupport.agreePrivacy();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: after the post-consent start, a warning dialog appears within three
        // seconds.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch("level=5");
        Robolectric.buildActivity(GameActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(1, recorder.calls);
        AppTestSupport.idle(3000);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        find(warning, TextView.class, "网络异常");
    }

    @Test
    public void policyPagesOpenTheConfiguredUrls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] keys = {"user_protocol_url", "privacy_policy_url", "third_sdk_detail_url",
                "user_info_list_detail_url", "child_user_protocol_url", "child_privacy_policy_url"};
        Runnable[] pages = {
                () -> PrivacyPolicyManager.showUserProtocol(activity),
                () -> PrivacyPolicyManager.showPrivacyPolicy(activity),
                () -> PrivacyPolicyManager.showThirdSdkDetail(activity),
                () -> PrivacyPolicyManager.showUserInfoList(activity),
                () -> PrivacyPolicyManager.showChildUserProtocol(activity),
                () -> PrivacyPolicyManager.showChildPrivacyPolicy(activity)};
        // Each key is set to its own URL just before its page opens, so the web dialog shown has
        // to load that exact URL.
        for (int i = 0; i < keys.length; i++) {
            String url = "https://docs.service.example/" + keys[i] + ".html";
            ServiceConfig.getParams().put(keys[i], url);
            pages[i].run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof AuthWebDialog && dialog.isShowing());
            assertEquals(url, shadowOf(find(dialog, WebView.class, null)).getLastLoadedUrl());
            // Dismissed so that the next page's dialog is the latest one.
            dialog.dismiss();
        }
    }
}
