/*
 * A serializable snapshot of one preset's worth of user settings. PresetsHelper fills it from
 * shared preferences and writes it back, and ReadWrite stores it in a file.
 */
package com.cyvitra.textdrive.misc;

import java.io.Serializable;
import java.util.Set;

public class PreferenceState implements Serializable {

    boolean reset_timer_on;
    boolean bluetooth_sensor_mode;
    boolean driving_sensor_mode;
    boolean start_on_startup;
    boolean enable_say_again;
    int reset_time;
    boolean announce_calls;
    boolean read_caller_name;
    boolean urgent_calls;
    boolean decline_phone_calls;
    boolean decline_phone_calls_from_both;
    boolean decline_phone_calls_from_known;
    boolean decline_phone_calls_from_unknown;
    boolean send_reply_once;
    boolean one_message;
    boolean read_sender_name;
    boolean enable_voice_for_groups;
    boolean send_reply_groups;
    boolean reply_to_contacts;
    boolean reply_to_not_contacts;
    boolean lock_screen;
    boolean mute_app_sounds;
    int urgent_threshold;
    String tts_speed;
    String current_preset;
    String message;
    String message_call;
    String message_sms;
    /**
     * Per-app read and reply switches; index i belongs to the app at position i of the
     * supported-apps list when the snapshot was taken.
     */
    Boolean[] selected_apps_read;
    Boolean[] selected_apps_write;
    Set<String> bt_devices;
    public boolean reply_to_all;

    public PreferenceState(){}
}
