/*
 * Opens three timer popups on one activity, each with a 5000 ms countdown and a callback that
 * counts into its own slot of done. The test then advances the main looper's clock. After one
 * second the popup left open reads four seconds remaining. One popup is then closed by its button
 * and one is dismissed, and after six more seconds only the popup left open has run its callback,
 * and only once.
 */
package com.cyvitra.textdrive.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvitra.textdrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The timer popup counts down in words and finishes on its own, unless the user closed it first.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericPopupTest {

    /**
     * Holds one counter per popup, at indexes 0 to 2, so the runs of each callback can be told
     * apart.
     */
    private final int[] done = new int[3];

    private PopupWindow openTimerPopup(Activity activity, int index) {
        GenericPopup popup = GenericPopup.getOneButtonsWithTimerPopup(activity, "Pause", "Back soon", "Close", null, 5000,
                () -> { done[index]++; return null; });
        // The activity is set before open, and the window shown is then read back as the most
        // recent popup.
        popup.setActivity(activity);
        popup.open();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void timerPopupCountsDownAndStopsWhenTheUserClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PopupWindow byButton = openTimerPopup(activity, 0);
        PopupWindow byBack = openTimerPopup(activity, 1);
        PopupWindow leftOpen = openTimerPopup(activity, 2);

        // Advances the looper clock by one second: 5000 ms minus 1000 ms leaves 4 seconds, shown
        // as 00:00:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView timer = leftOpen.getContentView().findViewById(R.id.idTextView);
        assertEquals("Time left: 00:00:04", timer.getText().toString());

        byButton.getContentView().findViewById(R.id.first_button).performClick();
        byBack.dismiss(); // what the back key does
        // Six more seconds carries the clock to seven seconds in all, past the 5000 ms timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, done[0]);
        assertEquals(0, done[1]);
        assertEquals(1, done[2]);
    }
}
