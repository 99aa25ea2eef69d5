/*
 * Shows the reply options screen and passes each preference edit made while it is active on to the
 * preset storage. Three reply-target checkboxes are wired so that ticking one clears the other
 * two, and tapping a ticked one does not untick it, so they behave as a radio group. Custom
 * edit-text preferences open a nested dialog that caps input at 160 characters for premium users
 * and 127 for others. A shared-preference listener, registered in onCreate and onResume and
 * removed in onPause and onDestroy, sends each changed key to changePreset. changePreset either
 * loads a whole preset and recreates the activity or saves the current state.
 */
package com.cyvitra.textdrive.activities.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.Preference;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.LanguageManager;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.misc.CustomEditTextPreference;
import com.cyvitra.textdrive.misc.PreferenceState;
import com.cyvitra.textdrive.misc.PresetsHelper;
import com.cyvitra.textdrive.misc.ReadWrite;
import com.cyvitra.textdrive.misc.Utilities;

import java.util.List;

import me.philio.preferencecompatextended.PreferenceFragmentCompat;

public class Reply extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tag under which the edit dialog is shown; onDisplayPreferenceDialog looks for a fragment
     * with this tag so a second tap cannot stack another dialog.
     */
    private final static String DIALOG_FRAGMENT_TAG =
            "android.support.v7.preference.PreferenceFragment.DIALOG";


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on super.onCreate having already built the screen through onCreatePreferences;
        // registering here covers the time before the first onResume.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The change listener runs before the clicked box flips, so r3.isChecked() still holds the
        // old state. If the box was unticked, the change is accepted and it becomes the only
        // ticked box. If it was ticked, the change is refused and it stays on. The other two are
        // cleared in either case.
        getPreferenceManager().findPreference("reply_to_contacts").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference r1 = (CheckBoxPreference) findPreference("reply_to_not_contacts");
                CheckBoxPreference r2 = (CheckBoxPreference) findPreference("reply_to_all");
                CheckBoxPreference r3 = (CheckBoxPreference) findPreference("reply_to_contacts");
                r2.setChecked(false);
                r1.setChecked(false);

                return !r3.isChecked();
            }
        });
        // Same radio rule, with reply_to_not_contacts as the clicked box.
        getPreferenceManager().findPreference("reply_to_not_contacts").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference r1 = (CheckBoxPreference) findPreference("reply_to_contacts");
                CheckBoxPreference r2 = (CheckBoxPreference) findPreference("reply_to_all");
                CheckBoxPreference r3 = (CheckBoxPreference) findPreference("reply_to_not_contacts");
                r2.setChecked(false);
                r1.setChecked(false);
                return !r3.isChecked();
            }
        });

        // Same radio rule, with reply_to_all as the clicked box.
        getPreferenceManager().findPreference("reply_to_all").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference r1 = (CheckBoxPreference) findPreference("reply_to_not_contacts");
                CheckBoxPreference r2 = (CheckBoxPreference) findPreference("reply_to_contacts");
                CheckBoxPreference r3 = (CheckBoxPreference) findPreference("reply_to_all");
                r2.setChecked(false);
                r1.setChecked(false);
                return !r3.isChecked();
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The locale is applied before inflating so the titles loaded from the XML use the
        // language stored under app_lang_tag, or English when it is unset.
        LanguageManager.getInstance().updateLocaleResources(getContext(), TextDriveApplication.preferences.getString("app_lang_tag", "en") );

        addPreferencesFromResource(R.xml.reply_options);

    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        final FragmentManager fragmentManager = getFragmentManager();
        final DialogFragment fragment;

        // If a dialog is already on screen under the tag, this tap is ignored.
        if (fragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }


        // Only the custom edit-text type gets the length-limited dialog. Every other preference
        // goes to the base handling, which shows its own dialog, and fragment stays null so
        // nothing is shown twice.
        if (preference instanceof CustomEditTextPreference) {
             fragment = Reply.EditTextPreferenceDialog.newInstance(preference.getKey());
        } else {
            fragment = null;
            super.onDisplayPreferenceDialog(preference);
        }

        if (fragment != null) {
            // The target fragment lets the dialog find its preference on this screen by key when
            // it binds and saves.
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }

    }


    @Override
    public void onStart() {
        super.onStart();

        setCallsOptions();
    }

    @Override
    public void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        setCallsOptions();
        // Registered again here because onPause removes the listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    private void setCallsOptions() {
        TextDriveApplication.preferences.getBoolean("decline_phone_calls", false);
    }


    /**
     * Edit-text dialog whose only change from the base class is a length cap on its input field.
     */
    public static class EditTextPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {

        /** Maximum characters for a standard SMS */
        final int MAX_SMS_LENGTH = 160;

        /** Maximum characters for non-premium users */
        final int MAX_SMS_LENGTH_FREE = 127;

        /**
         * The base dialog uses the key stored under ARG_KEY to look up its preference through the
         * target fragment.
         */
        public static EditTextPreferenceDialog newInstance(String key) {
            final EditTextPreferenceDialog
                    fragment = new EditTextPreferenceDialog();
            fragment.setCancelable(true);
            final Bundle b = new Bundle(1);
            b.putString(ARG_KEY, key);
            fragment.setArguments(b);

            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);

            // Walks every descendant view instead of one known id, so any EditText in the dialog
            // layout gets the cap.
            List<View> allChildViews = Utilities.getAllChildren(view);


            for (int i = 0; i < allChildViews.size(); i++) {
                View v = allChildViews.get(i);
                if (v instanceof EditText) {

                    // setFilters replaces any filters already on the field. Premium users get 160
                    // characters and others 127, so pasting 150 characters as a free user keeps
                    // only the first 127.
                    if (PremiumManager.getInstance().getPremiumStatus()) {
                        ((EditText) v).setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_SMS_LENGTH)});

                    } else {

                        ((EditText) v).setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_SMS_LENGTH_FREE)});

                    }
                }
            }
        }

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every changed key reaches changePreset, including keys changed while a preset is being
        // applied.
        changePreset(key);
    }

    /**
     * A change of current_preset reads the preset stored under that value, defaulting to "0",
     * applies it through PresetsHelper and recreates the activity so this screen is rebuilt with
     * the loaded values; a null read changes nothing. Any other key makes a new PreferenceState
     * current and writes it out through ReadWrite.
     */
    private void changePreset(String key) {
        ReadWrite readWrite = new ReadWrite(getContext());

        if (key.equals("current_preset")) { //check if its a preset change
            PreferenceState state = new PreferenceState();

              state = readWrite.read(TextDriveApplication.preferences.getString("current_preset", "0"));

            if (state != null) {
                PresetsHelper.getInstance().commitChanges(state);
                getActivity().recreate();

            }
        } else { //just a normal modification

            PreferenceState state = new PreferenceState();

            PresetsHelper.getInstance().setCurrentState(state);
            readWrite.write(state);
        }
    }
}
