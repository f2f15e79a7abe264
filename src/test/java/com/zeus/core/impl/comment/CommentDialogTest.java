/*
 * Checks CommentDialog's answers. Each of its three buttons closes the dialog and reports to the
 * listener: true for gift and action, false for close. The back key leaves the dialog open and
 * reports nothing. A stub backend and agreed privacy let the game start first.
 */
package com.zeus.core.impl.comment;

import static com.zeus.core.impl.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zeus.core.impl.AppTestSupport;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentDialogTest {

    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void giftAndActionReportTrueCloseReportsFalse() {
        server = AppTestSupport.startBackend();
        AppTestSupport.agreePrivacy();
        Activity game = AppTestSupport.startGame();
        List<Boolean> results = new ArrayList<>();
        for (String button : new String[]{"gift", "action", "close"}) {
            // A new dialog for each button, so every answer comes from a fresh instance; results
            // collects them in click order.
            CommentDialog dialog = new CommentDialog(game).setListener(results::add);
            dialog.show();
            idle(0);
            AppTestSupport.click(dialog, "zeus_dialog_comment_" + button);
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of(true, true, false), results);

        // Outside taps and the back key leave it open: only its buttons answer.
        CommentDialog dialog = new CommentDialog(game).setListener(results::add);
        dialog.show();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Still three answers, so the back key added none.
        assertEquals(3, results.size());
    }
}
