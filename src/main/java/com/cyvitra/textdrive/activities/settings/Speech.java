/*
 * Shows the text-to-speech options screen, fills the language list from the TTS engine and applies
 * the chosen voice language. The list values are positions in tts_languages, so
 * onSharedPreferenceChanged maps a picked value back to a Locale, sets it on the engine and stores
 * its lower-cased name under tts_local_language. onStart selects the entry that matches the stored
 * language while autoIndex is raised, which keeps that change from showing the confirmation popup.
 * Each changed key also goes to changePreset, which loads a whole preset or saves the current
 * state. onResume, when its flag is set, and onActivityResult carry the voice permission requests
 * on after the overlay permission screen.
 */
package com.cyvitra.textdrive.activities.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.GenericPopup;
import com.cyvitra.textdrive.managers.LanguageManager;
import com.cyvitra.textdrive.managers.PermissionsManager;
import com.cyvitra.textdrive.misc.PreferenceState;
import com.cyvitra.textdrive.misc.PresetsHelper;
import com.cyvitra.textdrive.misc.ReadWrite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Speech extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * True only while getLocaleIndex selects the saved language itself, so the listener skips the
     * confirmation popup for that change.
     */
    private boolean autoIndex = false;
    /**
     * Both popups are built on first use and reused after that.
     */
    private GenericPopup ttsChangePopup;
    private GenericPopup languageErrorPopup;
    /**
     * Locales behind the list entries, set by setListPreferenceData; entry value "i" stands for
     * element i. Stays null until the list has been filled from the engine.
     */
    ArrayList<Locale> tts_languages;
    /**
     * Set when onResume has asked for the record permission after returning from the overlay step.
     */
    public static boolean cameFromVoiceReadoutRequest = false;
    private static boolean cameFromVoiceReadoutWithDrawOverlayRequest = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.getInstance().updateLocaleResources(getContext(), TextDriveApplication.preferences.getString("app_lang_tag", "en") );
        // The screen is inflated here rather than in the empty onCreatePreferences, after the
        // locale update, so findPreference works in the init calls below.
        addPreferencesFromResource(R.xml.tts_options);
        autoIndex = false;
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        initReadBtns();
        initLanguageBtn();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    private void initReadBtns() {
        // Together these conditions mean API 18 or higher; only older versions get the language
        // entry disabled.
        if (android.os.Build.VERSION.SDK_INT>=19 || android.os.Build.VERSION.SDK_INT>=18) {

        } else {
            findPreference("language").setEnabled(false);
        }
    }

    private void initLanguageBtn() {
        // From API 23 the entries are rebuilt on every tap, so the list reflects the engine's
        // current languages. Returning false lets the normal click handling still open the list.
        // Below 23 the entry is disabled.
        if (Build.VERSION.SDK_INT >= 23) {
            final ListPreference listPreference = (ListPreference) findPreference("language");
            setListPreferenceData(listPreference);
            try {
                listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        setListPreferenceData(listPreference);
                        return false;
                    }
                });
            }catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            ListPreference listPreference = (ListPreference)findPreference("language");
            listPreference.setEnabled(false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The stored value is an index string. For example, with tts_languages [en_US, de_DE] and
        // value "1", de_DE is set on the engine and "de_de" is saved. Indexes outside the list are
        // ignored.
        if (key.equals("language")) {

            ListPreference listPreference = (ListPreference) findPreference("language");
            if (tts_languages != null) {
                int index = Integer.parseInt(listPreference.getValue());
                List<Locale> availableLocales = new ArrayList<>(tts_languages);
                if ((availableLocales.size() - 1 >= index) && (index > -1)) {
                    Locale newLang = availableLocales.get(index);
                    if (newLang != null) {
                        TextDriveApplication.ttsManager.tts.setLanguage(newLang);
                        TextDriveApplication.preferences.edit().putString("tts_local_language",newLang.toString().toLowerCase()).apply();
                        if (autoIndex == false) {
                            if (ttsChangePopup == null) {
                                ttsChangePopup = GenericPopup.getSingleButtonPopup(getActivity(),"TextDrive", getString(R.string.tts_changed_popup), getString(R.string.ok_btn), null);
                                ttsChangePopup.setActivity(getActivity());
                            }
                            ttsChangePopup.open();
                        }
                    }
                }
            } else {
                // A null list means no engine list has been loaded, so the pick cannot be mapped
                // to a Locale and an error popup is shown.
                if (languageErrorPopup == null) {
                    languageErrorPopup = GenericPopup.getSingleButtonPopup(getActivity(),"TextDrive",getString(R.string.please_contact_support), getString(R.string.ok_btn), null);
                    languageErrorPopup.setActivity(getActivity());
                }
                languageErrorPopup.open();
            }
        }
        // Reset after every change so a raised flag cannot hide the popup for a later pick by the
        // user.
        autoIndex = false;

        changePreset(key);
    }


    /**
     * Same preset handling as in the reply screen: a current_preset change loads and commits that
     * preset and recreates the activity, and any other key saves a new PreferenceState as current.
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


    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The flag is cleared after one pass, so the record-permission request runs at most once
        // per return from the overlay step; cameFromVoiceReadoutRequest records that the request
        // came from here.
        if (cameFromVoiceReadoutWithDrawOverlayRequest) {
            if (PermissionsManager.getInstance().checkIfRecordingGranted(getActivity()) == false) { //Record permission wasn't granted
                PermissionsManager.getInstance().checkPermissionForVoiceRecord(getActivity());
                cameFromVoiceReadoutRequest = true;
            }
            cameFromVoiceReadoutWithDrawOverlayRequest = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        autoIndex = false;
        final ListPreference listPreference = (ListPreference) findPreference("language");

        // Any failure while finding the saved language, such as a null stored locale or engine
        // list, is only logged and leaves the selection unchanged.
        try {
            getLocaleIndex(listPreference);
        }catch (Exception e) {
            Log.e("DEBUG","LANG INDEX PROBLEM");
        }
    }

    private void getLocaleIndex(ListPreference listPreference) {
        // Matching uses lower-cased toString, so en_US and en_us count as equal. This local list
        // shadows the field, so the tts_languages used by the listener is not updated here.
        Locale selectedLocale = TextDriveApplication.ttsManager.getTTSLangFromPref();

        ArrayList<Locale> tts_languages = TextDriveApplication.ttsManager.getOrderedLocaleList();
        for (int i=0;i<tts_languages.size();i++) {
            if (tts_languages.get(i).toString().toLowerCase().equals(selectedLocale.toString().toLowerCase())) {
                // setValueIndex triggers the listener while the flag is raised, so the engine and
                // stored language are updated without a popup.
                autoIndex = true;
                listPreference.setValueIndex(i);
                // An unchanged value fires no callback to reset it.
                autoIndex = false;
                break;
            }
        }
    }



    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Entries are each locale's name in its own language, and values are their positions as
     * strings, so two locales give the values "0" and "1". With no engine list, a single problem
     * entry with value "1" is shown. Below API 21, a single not-supported entry is shown.
     */
    private void setListPreferenceData(ListPreference lp) {
        if (Build.VERSION.SDK_INT >= 21) {

            if ((tts_languages = TextDriveApplication.ttsManager.getOrderedLocaleList()) != null) {

                ArrayList<String> langs = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();

                for (Locale lang : tts_languages){
                    langs.add(lang.getDisplayName(lang));
                }
                for (int i = 0; i < tts_languages.size(); i++) {
                    values.add(String.valueOf(i));
                }

                CharSequence[] entries = langs.toArray(new CharSequence[langs.size()]);
                CharSequence[] entryValues = values.toArray(new CharSequence[values.size()]);

                lp.setEntries(entries);
                lp.setEntryValues(entryValues);
            } else {
                CharSequence[] entries = new CharSequence[]{getString(R.string.problem_with_tts)};
                CharSequence[] entryValues = new CharSequence[]{"1"};

                lp.setEntries(entries);
                lp.setEntryValues(entryValues);
            }

        } else {
            try {
                CharSequence[] entries = new CharSequence[]{getString(R.string.not_supported_in_your_android_version)};
                CharSequence[] entryValues = new CharSequence[]{"1"};

                lp.setEntries(entries);
                lp.setEntryValues(entryValues);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the overlay permission screen returns, PermissionsManager moves on to the next
        // voice permission request.
        if (requestCode == MainActivityFragment.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            PermissionsManager.getInstance().continueToNextVCPermission(getActivity());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Orders locales by their display name in their own language, ignoring case.
     */
    class LocaleComparator implements Comparator<Locale> {

        @Override
        public int compare(Locale l1, Locale l2) {
            return l1.getDisplayName(l1).compareToIgnoreCase(l2.getDisplayName(l2));
        }
    }

}
