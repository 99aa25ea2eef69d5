/*
 * Moves settings between shared preferences and a PreferenceState snapshot, and restores default
 * values. commitChanges copies each scalar field of the snapshot into the preference of the same
 * name, and setCurrentState fills a snapshot from those preferences using built-in defaults.
 * resetSettings writes default values back and removes the saved preset files. Per-app switches
 * are stored under the app's id plus "_read" or "_reply" and are paired with the snapshot's arrays
 * by position in the supported-apps list, so that list must be in the same order when a snapshot
 * is taken and when it is committed. The class holds no state of its own.
 */
package com.cyvitra.textdrive.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvitra.textdrive.SupportedAppModel;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.SupportedAppsManager;

import java.util.ArrayList;
import java.util.HashSet;

public class PresetsHelper {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final PresetsHelper ourInstance = new PresetsHelper();

    public static PresetsHelper getInstance() {
        return ourInstance;
    }

    private PresetsHelper() {
    }

    /**
     * Each key is written through its own editor and apply(), which updates the in-memory
     * preferences at once and saves to disk in the background.
     */
    public void commitChanges(PreferenceState state) {
        TextDriveApplication.preferences.edit().putBoolean("start_on_startup", state.start_on_startup).apply();
        TextDriveApplication.preferences.edit().putBoolean("enable_say_again", state.enable_say_again).apply();
        TextDriveApplication.preferences.edit().putBoolean("lock_screen", state.lock_screen).apply();
        TextDriveApplication.preferences.edit().putBoolean("mute_app_sounds", state.mute_app_sounds).apply();
        TextDriveApplication.preferences.edit().putBoolean("bluetooth_sensor_mode", state.bluetooth_sensor_mode).apply();
        TextDriveApplication.preferences.edit().putBoolean("reply_to_all", state.reply_to_all).apply();
        TextDriveApplication.preferences.edit().putBoolean("send_reply_groups", state.send_reply_groups).apply();
        TextDriveApplication.preferences.edit().putBoolean("reply_to_contacts", state.reply_to_contacts).apply();
        TextDriveApplication.preferences.edit().putBoolean("reply_to_not_contacts", state.reply_to_not_contacts).apply();
        TextDriveApplication.preferences.edit().putBoolean("send_reply_once", state.send_reply_once).apply();
        TextDriveApplication.preferences.edit().putBoolean("reset_timer_on", state.reset_timer_on).apply();
        // The keys are stored with the same types that setCurrentState reads back; reset_time and
        // urgent_threshold are read with getInt, so they must stay ints.
        TextDriveApplication.preferences.edit().putInt("reset_time", state.reset_time).apply();
        TextDriveApplication.preferences.edit().putBoolean("one_message", state.one_message).apply();
        TextDriveApplication.preferences.edit().putString("message", state.message).apply();
        TextDriveApplication.preferences.edit().putString("message_sms", state.message_sms).apply();
        TextDriveApplication.preferences.edit().putString("message_call", state.message_call).apply();
        TextDriveApplication.preferences.edit().putBoolean("decline_phone_calls", state.decline_phone_calls).apply();
        TextDriveApplication.preferences.edit().putBoolean("urgent_calls", state.urgent_calls).apply();
        TextDriveApplication.preferences.edit().putInt("urgent_threshold", state.urgent_threshold).apply();
        // String.valueOf turns a null tts_speed or current_preset into the text "null" instead of
        // removing the key.
        TextDriveApplication.preferences.edit().putString("tts_speed", String.valueOf(state.tts_speed)).apply();
        TextDriveApplication.preferences.edit().putBoolean("enable_voice_for_groups", state.enable_voice_for_groups).apply();
        TextDriveApplication.preferences.edit().putBoolean("read_sender_name", state.read_sender_name).apply();
        TextDriveApplication.preferences.edit().putBoolean("announce_calls", state.announce_calls).apply();
        TextDriveApplication.preferences.edit().putBoolean("read_caller_name", state.read_caller_name).apply();
        TextDriveApplication.preferences.edit().putString("current_preset", String.valueOf(state.current_preset)).apply();
        TextDriveApplication.preferences.edit().putStringSet("bt_devices", state.bt_devices).apply();
        TextDriveApplication.preferences.edit().putBoolean("driving_sensor_mode", state.driving_sensor_mode).apply();
        TextDriveApplication.preferences.edit().putBoolean("decline_phone_calls_from_both", state.decline_phone_calls_from_both).apply();
        TextDriveApplication.preferences.edit().putBoolean("decline_phone_calls_from_known", state.decline_phone_calls_from_known).apply();
        TextDriveApplication.preferences.edit().putBoolean("decline_phone_calls_from_unknown", state.decline_phone_calls_from_unknown).apply();

        // The per-app switches are written last, under one try. If the arrays are shorter than the
        // list, or an entry is null and fails to unbox, the exception is swallowed: earlier apps
        // are already saved and later apps keep their stored values.
        try {
            java.util.List<SupportedAppModel> list = new ArrayList<>(SupportedAppsManager.getInstance().getSupportedList());
            // The array copy only gives indexed access to the same apps in list order. Index i
            // pairs appsArray[i] with selected_apps_read[i] and selected_apps_write[i]; for
            // example, the app at position 2 with id "x" gets "x_read" from selected_apps_read[2].
            SupportedAppModel[] appsArray = list.toArray(new SupportedAppModel[(list.size())]);
            for (int i = 0; i < list.size(); i++) {
                TextDriveApplication.preferences.edit().putBoolean(appsArray[i].id + "_read", state.selected_apps_read[i]).apply();
                TextDriveApplication.preferences.edit().putBoolean(appsArray[i].id + "_reply", state.selected_apps_write[i]).apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills the given snapshot in place instead of returning a new one. A key that was never
     * stored yields the default shown beside it, which is the same value resetSettings writes for
     * each key it resets.
     */
    public void setCurrentState(PreferenceState state) {
        state.start_on_startup = TextDriveApplication.preferences.getBoolean("start_on_startup", false);
        state.enable_say_again = TextDriveApplication.preferences.getBoolean("enable_say_again", true);
        state.lock_screen = TextDriveApplication.preferences.getBoolean("lock_screen", false);
        state.mute_app_sounds = TextDriveApplication.preferences.getBoolean("mute_app_sounds", false);
        state.bluetooth_sensor_mode = TextDriveApplication.preferences.getBoolean("bluetooth_sensor_mode", false);
        state.reply_to_all = TextDriveApplication.preferences.getBoolean("reply_to_all", false);
        state.send_reply_groups = TextDriveApplication.preferences.getBoolean("send_reply_groups", true);
        state.reply_to_contacts = TextDriveApplication.preferences.getBoolean("reply_to_contacts", true);
        state.reply_to_not_contacts = TextDriveApplication.preferences.getBoolean("reply_to_not_contacts", false);
        state.send_reply_once = TextDriveApplication.preferences.getBoolean("send_reply_once", true);
        state.reset_timer_on = TextDriveApplication.preferences.getBoolean("reset_timer_on", false);
        state.reset_time = TextDriveApplication.preferences.getInt("reset_time", 30);
        state.one_message = TextDriveApplication.preferences.getBoolean("one_message", true);
        state.message = TextDriveApplication.preferences.getString("message", "Hello, I'm driving, speak to you in a bit.");
        state.message_sms = TextDriveApplication.preferences.getString("message_sms", "Hello, I'm driving, speak to you in a bit.");
        state.message_call = TextDriveApplication.preferences.getString("message_call", "Hello, I'm driving, speak to you in a bit.");
        state.decline_phone_calls = TextDriveApplication.preferences.getBoolean("decline_phone_calls", false);
        state.urgent_calls = TextDriveApplication.preferences.getBoolean("urgent_calls", true);
        state.urgent_threshold = TextDriveApplication.preferences.getInt("urgent_threshold", 3);
        state.tts_speed = TextDriveApplication.preferences.getString("tts_speed", "1");
        state.enable_voice_for_groups = TextDriveApplication.preferences.getBoolean("enable_voice_for_groups", true);
        state.read_sender_name = TextDriveApplication.preferences.getBoolean("read_sender_name", true);
        state.announce_calls = TextDriveApplication.preferences.getBoolean("announce_calls", true);
        state.read_caller_name = TextDriveApplication.preferences.getBoolean("read_caller_name", true);
        state.current_preset = TextDriveApplication.preferences.getString("current_preset", "0");
        // A missing key gives a new empty set, so bt_devices is not null after this call.
        state.bt_devices = TextDriveApplication.preferences.getStringSet("bt_devices", new HashSet<String>());
        state.driving_sensor_mode = TextDriveApplication.preferences.getBoolean("driving_sensor_mode", false);
        state.decline_phone_calls_from_both = TextDriveApplication.preferences.getBoolean("decline_phone_calls_from_both", true);
        state.decline_phone_calls_from_known = TextDriveApplication.preferences.getBoolean("decline_phone_calls_from_known", false);
        state.decline_phone_calls_from_unknown = TextDriveApplication.preferences.getBoolean("decline_phone_calls_from_unknown", false);

        try {
            java.util.List<SupportedAppModel> list = new ArrayList<>(SupportedAppsManager.getInstance().getSupportedList());
            SupportedAppModel[] appsArray = list.toArray(new SupportedAppModel[(list.size())]);
            // Both arrays are replaced with fresh ones sized to the current list before the loop,
            // so if a lookup fails part-way the remaining entries stay null. If getting the list
            // itself fails, the arrays keep what they held before.
            state.selected_apps_read = new Boolean[list.size()];
            state.selected_apps_write = new Boolean[list.size()];
            for (int i = 0; i < list.size(); i++) {
                // A missing per-app key reads as true, so an app with no stored keys starts
                // enabled for both reading and replying.
                state.selected_apps_read[i] = TextDriveApplication.preferences.getBoolean(appsArray[i].id + "_read", true);
                state.selected_apps_write[i] = TextDriveApplication.preferences.getBoolean(appsArray[i].id + "_reply", true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes default values for the general settings, clears "lastMessage", turns every supported
     * app's read and reply switches back on and deletes the preset files. ctx is only used for the
     * file deletion, but it must not be null.
     */
    public void resetSettings(Context ctx) {
        SharedPreferences.Editor editor = TextDriveApplication.preferences.edit();
        editor.putBoolean("start_on_startup", false).apply();
        TextDriveApplication.preferences.edit().putBoolean("enable_say_again", true).apply();
        TextDriveApplication.preferences.edit().putBoolean("lock_screen", false).apply();
        TextDriveApplication.preferences.edit().putBoolean("mute_app_sounds", false).apply();
        TextDriveApplication.preferences.edit().putBoolean("bluetooth_sensor_mode", false).apply();
        TextDriveApplication.preferences.edit().putBoolean("send_reply_groups", true).apply();
        TextDriveApplication.preferences.edit().putBoolean("reply_to_contacts", true).apply();
        TextDriveApplication.preferences.edit().putBoolean("reply_to_not_contacts", false).apply();
        TextDriveApplication.preferences.edit().putBoolean("send_reply_once", true).apply();
        TextDriveApplication.preferences.edit().putBoolean("reset_timer_on", false).apply();
        TextDriveApplication.preferences.edit().putInt("reset_time", 30).apply();
        TextDriveApplication.preferences.edit().putBoolean("one_message", true).apply();
        TextDriveApplication.preferences.edit().putString("message", "Hello, I'm driving, speak to you in a bit.").apply();
        TextDriveApplication.preferences.edit().putString("message_sms", "Hello, I'm driving, speak to you in a bit.").apply();
        TextDriveApplication.preferences.edit().putString("message_call", "Hello, I'm driving, speak to you in a bit.").apply();
        TextDriveApplication.preferences.edit().putBoolean("decline_phone_calls", false).apply();
        TextDriveApplication.preferences.edit().putBoolean("urgent_calls", true).apply();
        TextDriveApplication.preferences.edit().putInt("urgent_threshold", 3).apply();
        TextDriveApplication.preferences.edit().putString("tts_speed", "1").apply();
        TextDriveApplication.preferences.edit().putBoolean("enable_voice_for_groups", true).apply();
        TextDriveApplication.preferences.edit().putBoolean("read_sender_name", true).apply();
        TextDriveApplication.preferences.edit().putBoolean("announce_calls", true).apply();
        TextDriveApplication.preferences.edit().putBoolean("read_caller_name", true).apply();
        TextDriveApplication.preferences.edit().putString("current_preset", "0").apply();
        // lastMessage is reset here but is not a PreferenceState field, so presets never save or
        // restore it.
        TextDriveApplication.preferences.edit().putString("lastMessage", "").apply();
        TextDriveApplication.preferences.edit().putStringSet("bt_devices", new HashSet<String>()).apply();
        TextDriveApplication.preferences.edit().putBoolean("driving_sensor_mode", false).apply();
        TextDriveApplication.preferences.edit().putBoolean("reply_to_all", false).apply();

        try {
            java.util.List<SupportedAppModel> list = new ArrayList<>(SupportedAppsManager.getInstance().getSupportedList());
            SupportedAppModel appsArray[] = list.toArray(new SupportedAppModel[(list.size())]);
            for (int i = 0; i < appsArray.length; i++) {
                TextDriveApplication.preferences.edit().putBoolean(appsArray[i].id + "_read", true).apply();
                TextDriveApplication.preferences.edit().putBoolean(appsArray[i].id + "_reply", true).apply();
            }
        } catch (Exception e){
        }

        // ReadWrite.write names preset files after current_preset plus ".srl", so these calls
        // remove the saved presets "0" to "3"; deleteFile skips a file that does not exist.
        ctx.getApplicationContext().deleteFile("0.srl");
        ctx.getApplicationContext().deleteFile("1.srl");
        ctx.getApplicationContext().deleteFile("2.srl");
        ctx.getApplicationContext().deleteFile("3.srl");
    }
}
