/*
 * Tests WaitActivity under Robolectric: its centred large spinner, cancelling with the back key,
 * and the static close() that finishes only the latest instance, once.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaitActivityTest {

    /**
     * Builds the wait screen from the intent a host activity actually started, then runs it to the
     * resumed state.
     */
    private static WaitActivity startFromGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        game.startActivity(new Intent(game, WaitActivity.class));
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(WaitActivity.class, started).setup().get();
    }

    @Test
    public void showsALargeSpinnerCentred() {
        WaitActivity wait = startFromGame();
        ViewGroup content = wait.findViewById(android.R.id.content);
        LinearLayout layout = (LinearLayout) content.getChildAt(0);
        assertEquals(Gravity.CENTER, layout.getGravity());
        ProgressBar spinner = (ProgressBar) layout.getChildAt(0);
        assertTrue(spinner.isIndeterminate());
        // A larger minimum width than a default ProgressBar shows that a large spinner style is
        // used.
        assertTrue(spinner.getMinWidth() > new ProgressBar(wait).getMinWidth());
    }

    @Test
    public void backCancels() {
        WaitActivity wait = startFromGame();
        // A single key-down event is enough to finish the screen with RESULT_CANCELED.
        wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(wait.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wait).getResultCode());
    }

    @Test
    public void closeFinishesTheLatestOnceOnly() {
        WaitActivity first = startFromGame();
        WaitActivity latest = startFromGame();
        WaitActivity.close();
        assertTrue(latest.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(latest).getResultCode());
        assertFalse(first.isFinishing());
        // The latest instance is already finishing, so a second close must not reach back to the
        // first one.
        WaitActivity.close();
        assertFalse(first.isFinishing());
    }
}
