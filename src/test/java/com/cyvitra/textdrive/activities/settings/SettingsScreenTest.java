/*
 * Shared base for the settings screen tests. Before each test it builds and resumes TextDriveMain
 * and drains the activities it started. Its static helpers open a screen from the menu, return the
 * fragment in the container, run the main looper, and read or click the latest popup window. The
 * helpers reach the activity through the static TextDriveMain.Instance rather than through the
 * controller.
 */
package com.cyvitra.textdrive.activities.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.activities.TextDriveMain;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings screens as a user reaches them: the app started, then a menu item of TextDriveMain
 * (0 General, 1 Reply, 2 Speech, 3 Premium).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsScreenTest {

    /**
     * Kept so that a subclass can drive the activity's lifecycle, for example pausing and resuming
     * it.
     */
    ActivityController<TextDriveMain> app;

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(TextDriveMain.class).setup();
        TextDriveMain main = app.get();
        // Each call removes one queued started activity. The empty loop ends once the queue is
        // empty, so later getNextStartedActivity calls see only what the test caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first run's walkthrough, not asked for by the screens under test
        }
    }

    static <T extends PreferenceFragmentCompat> T open(int menuItem) {
        shadowOf(TextDriveMain.Instance).clickMenuItem(menuItem);
        idle();
        return shown();
    }

    @SuppressWarnings("unchecked")
    static <T extends PreferenceFragmentCompat> T shown() {
        // This is an unchecked cast whose type is fixed by the caller's assignment, so a screen of
        // another type fails with ClassCastException at the caller.
        return (T) TextDriveMain.Instance.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PopupWindow popup() {
        // This is the popup most recently shown anywhere in the app. popupText and clickPopup
        // expect it to contain textTextView and the requested button id.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String popupText() {
        return ((TextView) popup().getContentView().findViewById(R.id.textTextView)).getText().toString();
    }

    static void clickPopup(int button) {
        popup().getContentView().findViewById(button).performClick();
        idle();
    }
}
