/*
 * Drives real-name certification end to end under Robolectric against a stub server. A login, or a
 * direct RealNameManager call, starts ZeusDialogActivity with dialog type 104. The test fills the
 * form's fields, presses submit, and then checks RealNameManager state, toasts, listener callbacks
 * and what the stub server recorded. setUp swaps in a channel that lets the SDK show its own form
 * and clears static fields by reflection; tearDown restores the channel. The static form and game
 * fields hold the latest form dialog and game activity, so the helpers share them within a test.
 */
package com.zeus.core.impl.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.feamber.pool.GameActivity;
import com.zeus.core.impl.AppTestSupport;
import com.zeus.core.impl.base.activity.ZeusDialogActivity;
import com.zeus.core.impl.base.net.ReplyRecorder;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.login.LoginHelper;
import com.zeus.core.impl.login2.AuthManager;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.session.SessionTracker;
import com.zeus.core.impl.user.UserManager;
import com.zeus.core.impl.utils.ResourceStringUtils;
import com.zeus.realname.api.OnRealNameCertificationListener;
import com.zeus.stub.server.RealNameHandler;
import com.zeus.stub.server.StubServer;
import com.zeus.ucsingle.UCUserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RealNameFlowTest {
    /**
     * Digits 6–13 hold the birthday that ageOn reads: 1990-03-07 here, so this holder is an adult.
     */
    private static final String ADULT_ID = "110105199003071239";
    /**
     * Born 2013-08-15, so a minor; its 17th digit, 6, is even, which the test below expects to
     * give gender 2.
     */
    private static final String MINOR_ID = "330106201308152467";

    /** The form the last openForm showed. */
    private static Dialog form;
    private StubServer server;
    /**
     * The user service that was installed before setUp, kept so tearDown can put it back.
     */
    private Object channel;

    /** A channel whose user service leaves real-name certification to the SDK's own form. */
    private static final class SelfRealNameChannel extends UCUserService {
        @Override
        public boolean isSupportMethod(String methodName) {
            // Claims the two real-name methods and passes every other name to UCUserService.
            return "realNameCertification".equals(methodName)
                    || "selfRealNameCertification".equals(methodName) || super.isSupportMethod(methodName);
        }
    }

    /** A listener that keeps what it was told. */
    private static final class Result implements OnRealNameCertificationListener {
        /**
         * Both stay null until the matching callback fires, so tests poll them for non-null.
         */
        Integer age;
        Integer code;

        @Override
        public void onCertificationSuccess(int age) {
            this.age = age;
        }

        @Override
        public void onCertificationFailed(int code) {
            this.code = code;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.freshStart();
        // swap returns the replaced service, which is kept in channel.
        channel = swap(UserManager.getInstance(), UserManager.class, "userService", new SelfRealNameChannel());
        // Static state an earlier test in this JVM may have left besides the login: the profile cache
        // (user ids start again with each server), the reward listener, the session tracker's listener.
        swap(RealNameManager.legacyStore, RealNameStore.class, "cache", new HashMap<>());
        swap(null, RealNameManager.class, "rewardListener", null);
        swap(null, SessionTracker.class, "listening", false);
    }

    @After
    public void tearDown() throws Exception {
        swap(UserManager.getInstance(), UserManager.class, "userService", channel);
        server.stop();
    }

    /** Sets a field by reflection and returns its former value. */
    private static Object swap(Object target, Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on type itself, so type must be the
        // declaring class; target is null for static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(target);
        field.set(target, value);
        return old;
    }

    private static int ageOn(String id) {
        // Reads year, month and day from digits 6–9, 10–11 and 12–13; ADULT_ID gives 1990-03-07.
        LocalDate birthday = LocalDate.of(Integer.parseInt(id.substring(6, 10)),
                Integer.parseInt(id.substring(10, 12)), Integer.parseInt(id.substring(12, 14)));
        // Whole years up to today in the Asia/Shanghai zone, so a birthday that falls today
        // already counts as a full year.
        return Period.between(birthday, LocalDate.now(ZoneId.of("Asia/Shanghai"))).getYears();
    }

    /** Waits for the next DIALOG_TYPE 104 start and runs that activity; its form is the latest dialog. */
    private static ActivityController<ZeusDialogActivity> openForm() {
        // A one-element array lets the lambda keep the intent, and the condition stops further
        // polls from taking the next started activity once one is found.
        Intent[] next = new Intent[1];
        AppTestSupport.await(() -> next[0] != null
                || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // A missing extra reads as 0 and fails here, as does any other dialog type.
        assertEquals(104, next[0].getIntExtra(ZeusDialogActivity.DIALOG_TYPE, 0));
        ActivityController<ZeusDialogActivity> host = Robolectric.buildActivity(ZeusDialogActivity.class, next[0]).setup();
        // setup shows the form, so the latest dialog right after it is this activity's form.
        form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        return host;
    }

    private static View view(String id) {
        return AppTestSupport.view(form, id);
    }

    /** Fills the form and presses submit; returns the toast it gave at once, if any. */
    private static String submit(boolean agree, String name, String id) {
        // Cleared first so an older toast is not taken as this submit's answer; the method returns
        // null when submit gives no toast.
        ShadowToast.reset();
        ((CheckBox) view("zeus_dialog_privacy_policy_checkbox")).setChecked(agree);
        ((EditText) view("zeus_dialog_certification_name")).setText(name);
        ((EditText) view("zeus_dialog_certification_id")).setText(id);
        view("zeus_dialog_certification_enter").performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(String name) {
        return ResourceStringUtils.get(name);
    }

    /** Starts the game, whose login opens the form for an account the server knows uncertified. */
    /** The game of the last loginToForm: its pause and resume tell the SDK the game is in front. */
    private static ActivityController<GameActivity> game;

    private static ActivityController<ZeusDialogActivity> loginToForm() {
        // Kept in the static game field so later steps can pause and resume the game.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // The form is looked for only after login has authorized the account.
        AppTestSupport.await(AuthManager::isAuthorized);
        return openForm();
    }

    /** Logs in and certifies the account through the form it opens. */
    private static ActivityController<ZeusDialogActivity> certify(String name, String id) {
        ActivityController<ZeusDialogActivity> host = loginToForm();
        submit(true, name, id);
        // A finishing host activity is how the tests see that the form has closed after a
        // successful submit.
        AppTestSupport.await(() -> host.get().isFinishing());
        return host;
    }

    private int hits(String key) {
        return server.state().hits(key);
    }

    @Test
    @Config(qualifiers = "land")
    public void loginOpensFormAndSubmitStoresServerAge() {
        ActivityController<ZeusDialogActivity> host = loginToForm();

        // Each bad input gives its own toast at once and leaves the form open.
        assertEquals(text("zeus_realname_agreement_required"), submit(false, "张三", ADULT_ID));
        assertEquals(text("zeus_realname_name_required"), submit(true, "", ADULT_ID));
        // Only the last character differs from ADULT_ID, so the check character no longer matches.
        assertEquals(text("zeus_realname_identity_invalid"), submit(true, "张三", "110105199003071238"));
        assertTrue(form.isShowing());
        // No verify request reached the server, so these checks happen before any network call.
        assertEquals(0, hits("zeus_real_name_profile_verify"));

        submit(true, "张三", ADULT_ID);
        AppTestSupport.await(() -> host.get().isFinishing());

        assertEquals(text("zeus_realname_success"), ShadowToast.getTextOfLatestToast());
        assertTrue(RealNameManager.isRealNameCertified());
        assertEquals(ageOn(ADULT_ID), RealNameManager.getAge());
        assertTrue(RealNameManager.isAdult());
        // The name keeps its first character; the ID keeps its first 3 and last 4 characters with
        // 11 stars between, 18 characters in all.
        assertEquals("张*", RealNameManager.getMaskedName());
        assertEquals("110***********1239", RealNameManager.getMaskedIdCard());
        // The server's stored profile holds the same age as the local state.
        assertEquals(ageOn(ADULT_ID), server.handler(RealNameHandler.class)
                .profile("feamber_pool", AuthManager.getUserId()).getJSONObject("realName").getIntValue("age"));
    }

    @Test
    public void closeAfterFailedSubmitGivesMinus3AndReopensForAnotherInput() {
        // With this parameter set, closing the form after a failure is expected to give code -3
        // and the later toast.
        ServiceConfig.getParams().put("real_name_certification_skip", "true");
        ActivityController<ZeusDialogActivity> host = loginToForm();
        // Someone else already certified this ID under another name.
        ReplyRecorder other = new ReplyRecorder();
        ServerApi.verifyRealName("feamber_pool", "0123456789abcdef0123456789abcdef", "李四", MINOR_ID, other);
        // Waits for the reply so the conflicting record exists before the form is submitted.
        other.await();
        Result first = new Result();
        RealNameManager.requestCertification(first);

        submit(true, "王五", MINOR_ID);
        AppTestSupport.await(() -> view("zeus_dialog_certification_tips").getVisibility() == View.VISIBLE);
        // After the failed submit the enter button stays disabled, so closing is the only way out
        // of this form.
        assertFalse(view("zeus_dialog_certification_enter").isEnabled());
        view("zeus_dialog_certification_close").performClick();
        AppTestSupport.await(() -> first.code != null);

        assertEquals(-3, (int) first.code);
        assertTrue(host.get().isFinishing());
        assertEquals(text("zeus_realname_later"), ShadowToast.getTextOfLatestToast());

        Result second = new Result();
        // A new request opens a fresh form; the name that matches the server's record then
        // succeeds.
        RealNameManager.startVerification(second, true);
        openForm();
        submit(true, "李四", MINOR_ID);
        AppTestSupport.await(() -> second.age != null);

        assertEquals(ageOn(MINOR_ID), (int) second.age);
        assertFalse(RealNameManager.isAdult());
        // Gender 2 comes from the even 17th digit of MINOR_ID.
        assertEquals(2, RealNameManager.getGender());
    }

    @Test
    public void verificationBeforeLoginIsClaimedByTheNextLogin() {
        Result before = new Result();
        // Started before any login, with false as the second argument.
        RealNameManager.startVerification(before, false);
        openForm();
        submit(true, "张三", ADULT_ID);
        AppTestSupport.await(() -> before.age != null);

        assertEquals(ageOn(ADULT_ID), (int) before.age);
        assertTrue(RealNameManager.isRealNameCertified());
        // The result is kept in the encrypted preferences under the app's pending key and must not
        // hold the raw ID.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("zeus_cache_encryption", 0)
                .getString("real_name_pending:feamber_pool", "");
        assertTrue(stored.length() > 0 && !stored.contains(ADULT_ID));

        AppTestSupport.startGame();
        // Waits until the next login has pushed the profile for user 100001 to the server and the
        // local user record holds no value.
        AppTestSupport.await(() -> server.handler(RealNameHandler.class).profile("feamber_pool", 100001) != null
                && RealNameManager.encryptedStore.getUserRecord("feamber_pool", 100001).getValue() == null);
        AppTestSupport.idle(0);

        assertEquals(ageOn(ADULT_ID), RealNameManager.getAge());
        // No new form was started, since the login took over the earlier certification.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void queryMigratesLegacyDataOnceThenAnswersFromAccountCache() throws Exception {
        // Legacy keys written with commit so they are on disk before the game starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("zeus_cache", 0).edit()
                .putString("real_name_certification_name", "张三")
                .putString("real_name_certification_id_card", ADULT_ID)
                .putString("core_real_name_certification", "true").commit();
        AppTestSupport.startGame();
        // The legacy ID key disappearing marks that the migration has run.
        AppTestSupport.await(() -> ZeusCache.getInstance().getString("real_name_certification_id_card") == null);
        AppTestSupport.settle(server);

        assertEquals(1, hits("zeus_real_name_profile_migrate"));
        assertNotNull(server.handler(RealNameHandler.class).profile("feamber_pool", 100001));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Taken before the query so the assert below shows the query made no status request.
        int statusHits = hits("zeus_real_name_profile_status");
        Result cached = new Result();
        RealNameManager.queryCertification(cached);
        AppTestSupport.await(() -> cached.age != null);

        assertEquals(ageOn(ADULT_ID), (int) cached.age);
        assertEquals(statusHits, hits("zeus_real_name_profile_status"));
        // The migration ran once and the query did not repeat it.
        assertEquals(1, hits("zeus_real_name_profile_migrate"));
    }

    @Test
    public void queryFallsBackToLocalFlagsWhenServerIsUnreachable() {
        loginToForm();
        // Stopping the server makes the query fail, which is reported as code -1.
        server.stop();
        Result unknown = new Result();
        RealNameManager.queryCertification(unknown);
        AppTestSupport.await(() -> unknown.code != null);
        assertEquals(-1, (int) unknown.code);

        // With the local flag and age set, the same query answers 20 without the server.
        RealNameManager.saveCertifiedFlag(true);
        RealNameManager.setAge(20);
        Result local = new Result();
        RealNameManager.queryCertification(local);
        AppTestSupport.await(() -> local.age != null);
        assertEquals(20, (int) local.age);
    }

    @Test
    public void rewardFiresOnceWhileCertifiedUserIsInForeground() throws Exception {
        certify("张三", ADULT_ID);
        // The game goes to the background before the listener is registered.
        game.pause();
        AtomicInteger rewards = new AtomicInteger();
        RealNameManager.registerRewardListener(rewards::incrementAndGet);
        // The sleep and idle give a reward time to fire; none may while the game is paused.
        Thread.sleep(300);
        AppTestSupport.idle(0);
        assertEquals(0, rewards.get());

        game.resume();
        AppTestSupport.await(() -> rewards.get() > 0);
        // Registering again after the reward has fired must not give a second reward.
        RealNameManager.registerRewardListener(rewards::incrementAndGet);
        Thread.sleep(300);
        AppTestSupport.idle(0);
        assertEquals(1, rewards.get());
    }

    @Test
    public void onlineAndOfflineAreReportedForCertifiedUser() throws Exception {
        certify("张三", ADULT_ID);
        // A pause and resume with the game in front starts the online report.
        game.pause();
        game.resume();
        AppTestSupport.await(() -> server.state().received("zeus_real_name_certification_report").size() == 1);
        // The online answer is in before the pause, or the offline change is not sent.
        AppTestSupport.settle(server);
        game.pause();
        // Lets the pause be handled before waiting for the second report.
        AppTestSupport.idle(1000);
        AppTestSupport.await(() -> server.state().received("zeus_real_name_certification_report").size() == 2);

        List<String> reports = server.state().received("zeus_real_name_certification_report");
        JSONObject online = JSON.parseObject(reports.get(0));
        String pi = server.handler(RealNameHandler.class).profile("feamber_pool", AuthManager.getUserId()).getString("pi");
        // The online report carries bt 1, ct 0 and the pi the server stored; the offline report
        // carries bt 0.
        assertEquals(1, online.getIntValue("bt"));
        assertEquals(0, online.getIntValue("ct"));
        assertEquals(pi, online.getString("pi"));
        assertEquals(0, JSON.parseObject(reports.get(1)).getIntValue("bt"));
    }

    @Test
    public void logoutDuringVerificationEndsTheFormAndDropsItsResults() {
        ActivityController<ZeusDialogActivity> host = loginToForm();
        Result queued = new Result();
        // A request queued while the form is open must get no callback once the user logs out.
        RealNameManager.requestCertification(queued);
        submit(true, "张三", ADULT_ID);
        LoginHelper.logout(null);
        // The profile cache key appearing shows the verification reply came back even after the
        // logout.
        AppTestSupport.await(() -> ZeusCache.getInstance().getString("real_name_profile:feamber_pool:100001") != null);
        AppTestSupport.idle(100);

        assertTrue(host.get().isFinishing());
        assertFalse(form.isShowing());
        assertNull(queued.age);
        assertNull(queued.code);
        assertFalse(RealNameManager.isRealNameCertified());
        int shown = ShadowDialog.getShownDialogs().size();
        // Starting the stale intent again must finish at once and show no new dialog.
        ZeusDialogActivity stale = Robolectric.buildActivity(ZeusDialogActivity.class, host.getIntent()).setup().get();
        assertTrue(stale.isFinishing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void savingEmptyNameAndIdClearsThem() {
        RealNameManager.saveName("张三");
        RealNameManager.saveIdCard(ADULT_ID);
        assertEquals("张*", RealNameManager.getMaskedName());

        // Empty strings clear the stored values, so both masked getters return null.
        RealNameManager.saveName("");
        RealNameManager.saveIdCard("");
        assertNull(RealNameManager.getMaskedName());
        assertNull(RealNameManager.getMaskedIdCard());
    }
}
