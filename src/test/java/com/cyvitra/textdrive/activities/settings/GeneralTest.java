/*
 * Exercises the General settings screen by clicking its preferences and checking the effects. The
 * per-app switches are stored in SupportedAppsManager, and each button starts a system or app
 * intent. The language choice is confirmed through a popup. Presets are saved to numbered .srl
 * files and deleted on reset. The blacklist first needs contacts permission and then takes the
 * names returned by the contact picker. Most steps click, run the main looper, and then read
 * shared preferences, the latest popup, or the activity TextDriveMain last started.
 */
package com.cyvitra.textdrive.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import com.cyvitra.textdrive.HostApplication;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.Support;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.BlackListManager;
import com.cyvitra.textdrive.managers.SupportedAppsManager;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

public class GeneralTest extends SettingsScreenTest {

    /**
     * Runs the looper so posted work has happened. It then returns the next activity TextDriveMain
     * started and removes it from Robolectric's queue, or returns null when the click started
     * none.
     */
    private static Intent click(General general, String key) {
        general.findPreference(key).performClick();
        idle();
        return shadowOf(TextDriveMain.Instance).getNextStartedActivity();
    }

    @Test
    public void generalScreenSetsAppSwitchesAndStartsItsIntents() {
        General general = open(0);
        String sms = HostApplication.DEFAULT_SMS_PACKAGE;
        // These are the defaults before any click: the SMS app's read switch starts checked and
        // the other app's voice-control switch starts unchecked. Each performClick below toggles
        // one box, and SupportedAppsManager reflects the new value.
        assertTrue(((CheckBoxPreference) general.findPreference(sms + "_read")).isChecked());
        assertFalse(((CheckBoxPreference) general.findPreference("com.whatsapp_vc")).isChecked());
        general.findPreference("com.whatsapp_enabled").performClick();
        general.findPreference("com.whatsapp_vc").performClick();
        general.findPreference(sms + "_reply").performClick();
        assertTrue(SupportedAppsManager.getInstance().getActiveIsEnabled("com.whatsapp"));
        assertTrue(SupportedAppsManager.getInstance().getVcIsEnabled("com.whatsapp"));
        assertFalse(SupportedAppsManager.getInstance().getReplyIsEnabled(sms));

        // Each click pops one started activity from the queue. A click that started none would
        // return null and fail at getAction.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, click(general, "notification_access").getAction());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, click(general, "overlay_permission").getAction());
        assertEquals(Intent.ACTION_CHOOSER, click(general, "share").getAction());
        Intent details = click(general, "general_permissions");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for this app, named by a package: URI.
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), details.getDataString());
        assertEquals(Intent.ACTION_VIEW, click(general, "privacy_btn").getAction());
        assertEquals(Support.class.getName(), click(general, "contact_us").getComponent().getClassName());
    }

    @Test
    public void dutchIsAskedForAndThenShown() {
        General general = open(0);
        ListPreference languages = general.findPreference("app_languages");
        // Entry index 1 is Dutch. Setting the value to "1" does not switch the language at once;
        // it shows a confirmation popup.
        assertEquals("Nederlands", languages.getEntries()[1].toString());
        languages.setValue("1");
        idle();
        // Declining with the second button moves the list back to value "0". Because getString
        // defaults to "en", the tag check also passes if the tag was never written.
        clickPopup(R.id.second_button);
        assertEquals("en", TextDriveApplication.preferences.getString("app_lang_tag", "en"));
        assertEquals("0", languages.getValue());

        languages.setValue("1");
        idle();
        // Confirming with the first button stores "nl" and puts a General fragment in the
        // container whose titles are now the Dutch strings.
        clickPopup(R.id.first_button);
        assertEquals("nl", TextDriveApplication.preferences.getString("app_lang_tag", "en"));
        General dutch = shown();
        assertEquals("Taal van de app", dutch.findPreference("app_languages").getTitle().toString());
        assertEquals("Blokkeerlijst", dutch.findPreference("blacklist").getTitle().toString());
    }

    @Test
    public void presetsSaveAndLoadAndResetDeletesThem() {
        General general = open(0);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The first toggle belongs to the preset in use before the switch. After switching to
        // preset "2", the second toggle is written to 2.srl in the app's files directory.
        general.findPreference("mute_app_sounds").performClick();
        ListPreference preset = general.findPreference("current_preset");
        preset.setValue("2");
        idle();
        general.findPreference("mute_app_sounds").performClick();
        // Trace: in preset "2" the second toggle stores false for mute_app_sounds, while switching
        // back to "0" shows the checked state left by the first toggle.
        assertTrue(new File(files, "2.srl").exists());
        assertFalse(TextDriveApplication.preferences.getBoolean("mute_app_sounds", true));

        preset.setValue("0");
        idle();
        // The fragment is read again from the container, so the checkbox state comes from
        // whichever fragment is shown after the preset load.
        general = shown();
        assertTrue(((CheckBoxPreference) general.findPreference("mute_app_sounds")).isChecked());

        ((ListPreference) general.findPreference("current_preset")).setValue("2");
        idle();
        general = shown();
        // Reset asks for confirmation. With the first button, preset "2" is reset: mute_app_sounds
        // reads false again and 2.srl is deleted.
        general.findPreference("reset_settings_btn").performClick();
        idle();
        clickPopup(R.id.first_button);
        assertFalse(TextDriveApplication.preferences.getBoolean("mute_app_sounds", true));
        assertFalse(((CheckBoxPreference) ((General) shown()).findPreference("mute_app_sounds")).isChecked());
        assertFalse(new File(files, "2.srl").exists());
    }

    @Test
    public void blacklistNeedsContactsThenTakesPickedNames() {
        General general = open(0);
        // Without READ_CONTACTS the click starts no picker and instead shows a popup explaining
        // why contacts are needed.
        assertNull(click(general, "blacklist"));
        assertEquals(general.getString(R.string.blacklist_contacts_message), popupText());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent picker = click(general, "blacklist");
        assertEquals(ContactPickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<Contact> picked = new ArrayList<>();
        picked.add(new Contact("Alice"));
        // The picker's result carries the chosen contacts as a list under the RESULT_CONTACT_DATA
        // extra. The handler stores them in BlackListManager and shows a toast.
        shadowOf(TextDriveMain.Instance).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_CONTACT_DATA", picked));
        idle();
        assertTrue(BlackListManager.getInstance().isContactBlackListed("Alice"));
        assertEquals("Blacklist was set!", ShadowToast.getTextOfLatestToast());

        // choosing again but backing out of the picker keeps the saved blacklist
        click(general, "blacklist");
        // With a blacklist already saved, the click opens a popup first, and only its first button
        // starts the picker. That is why the picker intent is read after this step.
        clickPopup(R.id.first_button);
        picker = shadowOf(TextDriveMain.Instance).getNextStartedActivity();
        shadowOf(TextDriveMain.Instance).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(BlackListManager.getInstance().isContactBlackListed("Alice"));
    }
}
