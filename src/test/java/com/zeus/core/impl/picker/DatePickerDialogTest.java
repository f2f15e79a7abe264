/*
 * Checks that DatePickerDialog writes the date and time it shows back into the TextView it was
 * opened on. Setup starts the backend and agrees to privacy so the game starts and can host the
 * dialog. pick opens the dialog on a given text, presses select or close, and returns the text
 * afterwards; one test runs it through a blank, a past, a future and an unparseable value.
 */
package com.zeus.core.impl.picker;

import static com.zeus.core.impl.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zeus.core.impl.AppTestSupport;
import com.zeus.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogTest {

    private StubServer server;
    private Activity game;

    @Before
    public void start() {
        // The backend starts and privacy is agreed before the game starts, so no consent dialog
        // stands in front of the picker.
        server = AppTestSupport.startBackend();
        AppTestSupport.agreePrivacy();
        game = AppTestSupport.startGame();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Opens the picker on the text and presses the given button. */
    private String pick(String text, String button) {
        // A plain TextView carries the starting text, and the dialog writes its result back into
        // it.
        TextView dateText = new TextView(game);
        dateText.setText(text);
        DatePickerDialog dialog = new DatePickerDialog(game, dateText);
        dialog.show();
        // Runs the tasks posted by show without moving the clock forward.
        idle(0);
        AppTestSupport.click(dialog, "zeus_dialog_kefu_date_pick_" + button);
        // Both buttons close the dialog; only select changes the text.
        assertFalse(dialog.isShowing());
        return dateText.getText().toString();
    }

    @Test
    public void writesChosenDateTimeNoLaterThanToday() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // Taken before and after the pick, so a minute that ticks over in between still passes:
        // either formatted time is accepted.
        String before = format.format(new Date());
        String now = pick("", "select");
        assertTrue(now + " from " + before,
                now.equals(before) || now.equals(format.format(new Date())));

        // A past date and time is written back unchanged.
        assertEquals("2023-03-05 07:09", pick("2023-03-05 07:09", "select"));
        // A future day is held at today; the time of day stays as typed.
        assertEquals(now.substring(0, 10) + " 10:30", pick("2999-01-01 10:30", "select"));
        // Text that is no date starts the picker at the current time.
        assertEquals(now.substring(0, 10), pick("明天下午", "select").substring(0, 10));
        // Close leaves the text as it was, even though the picker had parsed it.
        assertEquals("2023-03-05 07:09", pick("2023-03-05 07:09", "close"));
    }
}
