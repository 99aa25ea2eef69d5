/*
 * Tests the Reply settings screen. Its three reply-to checkboxes act as a single choice, and each
 * click writes all three flags. The message editor dialog cuts the saved text to a length that
 * differs between the "message" key on the free tier and the "message_sms" key with premium on.
 * The helper types 200 characters into the preference dialog, confirms it, and returns the stored
 * length.
 */
package com.cyvitra.textdrive.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;

import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.PremiumManager;

import org.junit.Test;

public class ReplyTest extends SettingsScreenTest {

    @Test
    public void replyToBoxesActAsOneChoice() {
        Reply reply = open(1);
        CheckBoxPreference contacts = reply.findPreference("reply_to_contacts");
        CheckBoxPreference notContacts = reply.findPreference("reply_to_not_contacts");
        CheckBoxPreference all = reply.findPreference("reply_to_all");
        assertTrue(contacts.isChecked());
        // Checking reply_to_all unchecks the other two boxes and writes all three preferences.
        all.performClick();
        assertTrue(all.isChecked());
        assertFalse(contacts.isChecked() || notContacts.isChecked());
        assertTrue(TextDriveApplication.preferences.getBoolean("reply_to_all", false));
        assertFalse(TextDriveApplication.preferences.getBoolean("reply_to_contacts", true));
        // Clicking the already checked box keeps it checked, so the choice cannot be cleared by
        // clicking it again.
        all.performClick();
        assertTrue(all.isChecked());
        notContacts.performClick();
        assertTrue(notContacts.isChecked());
        assertFalse(TextDriveApplication.preferences.getBoolean("reply_to_all", true));
    }

    private static int saveFromMessageEditor(Reply reply, String key) {
        reply.findPreference(key).performClick();
        idle();
        // The dialog fragment is looked up by this tag in the parent fragment manager, after the
        // looper run above let it attach.
        DialogFragment dialog = (DialogFragment) reply.getParentFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        EditText editor = dialog.getDialog().findViewById(android.R.id.edit);
        // A new char array is all '\0', so the replace yields a string of 200 'x' characters,
        // which is longer than either cap.
        editor.setText(new String(new char[200]).replace('\0', 'x'));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With "" as the default, an unsaved key reads as length 0.
        return TextDriveApplication.preferences.getString(key, "").length();
    }

    @Test
    public void messageEditorCapsTextForFreeAndPremium() {
        Reply reply = open(1);
        // Trace: 200 characters typed into "message" are saved as 127 on the free tier. After
        // setPremiumOn, 200 typed into "message_sms" are saved as 160.
        assertEquals(127, saveFromMessageEditor(reply, "message"));
        PremiumManager.getInstance().setPremiumOn();
        assertEquals(160, saveFromMessageEditor(reply, "message_sms"));
    }
}
