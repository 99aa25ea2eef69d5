/*
 * Checks ReadWriteToTxt, which keeps a history of text entries in a file, and the screen
 * orientation that Utilities remembers. Each history check reads through a fresh ReadWriteToTxt,
 * so it sees what reached storage rather than state held by the writing instance. Entries read
 * back joined by "!~".
 */
package com.cyvitra.textdrive.misc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.cyvitra.textdrive.TextDriveApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The helpers in misc that no job reaches yet: the notification history file (ReadWriteToTxt)
 * and the remembered screen orientation (Utilities).
 */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void historyKeepsEveryEntryWritten() {
        ReadWriteToTxt history = new ReadWriteToTxt(app);
        history.writeToFile("Anna: on my way", true);
        history.writeToFile("Bob: call me", true);
        // Two appended entries read back as one string with "!~" between them.
        assertEquals("Anna: on my way!~Bob: call me", new ReadWriteToTxt(app).readFromFile());
    }

    @Test
    public void removingTheLastEntryEmptiesTheHistory() {
        new ReadWriteToTxt(app).writeToFile("Anna: on my way", true);
        ReadWriteToTxt history = new ReadWriteToTxt(app);
        history.removeFromFile("Anna: on my way");
        // Removing the only entry leaves an empty string.
        assertEquals("", new ReadWriteToTxt(app).readFromFile());
    }

    @Test
    public void clearedHistoryStaysCleared() throws Exception {
        new ReadWriteToTxt(app).writeToFile("Anna: on my way", true);
        ReadWriteToTxt history = new ReadWriteToTxt(app);
        history.clearFile();
        history.writeToFile("Bob: call me", true);
        // After clearFile the earlier entry is gone, and the single new entry reads back with no
        // separator.
        assertEquals("Bob: call me", new ReadWriteToTxt(app).readFromFile());

        for (int i = 0; i < 50; i++) history.writeToFile("message " + i, true);
        history.clearFile();
        history.writeToFile("Carl: parked", true);
        history.writeToFile("Dina: see you", true);
        history.removeFromFile("Carl: parked");
        // Trace: after 50 entries and a clear, two writes followed by removing the first leave the
        // second entry followed by "!~".
        assertEquals("Dina: see you!~", new ReadWriteToTxt(app).readFromFile());
    }

    @Test
    @Config(qualifiers = "land")
    public void lockedOrientationReadsAsLandscape() {
        // The land qualifier makes this activity start in landscape.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utilities.rememberScreenOrientation(activity);
        // commit writes synchronously, so the lock flag is stored before getScreenOrientation
        // reads it. With the lock on, the remembered landscape orientation is reported as 2.
        TextDriveApplication.preferences.edit().putBoolean("lock_screen", true).commit();
        assertEquals(2, Utilities.getScreenOrientation(activity));
    }
}
