/*
 * Hosts the general settings screen. onCreate applies the saved app language, inflates the options
 * XML, adds per-app checkbox switches, fills the language list and wires click handlers for system
 * settings screens, a contact picker, sharing, support and a reset popup. It registers as a
 * shared-preference listener in onCreate and onResume, and unregisters in onPause and onDestroy. A
 * language change asks for confirmation before saving the tag and recreating the activity;
 * choosing a preset loads and commits it; any other change writes a new current state.
 * onActivityResult handles purchase, contact-picker and notification-access results, while
 * onResume finishes a location permission flow tracked by two static flags.
 */
package com.cyvitra.textdrive.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.picture.ContactPictureType;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.SupportedAppModel;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.Support;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.BlackListManager;
import com.cyvitra.textdrive.managers.GenericPopup;
import com.cyvitra.textdrive.managers.LanguageManager;
import com.cyvitra.textdrive.managers.PermissionsManager;
import com.cyvitra.textdrive.managers.SupportedAppsManager;
import com.cyvitra.textdrive.misc.PreferenceState;
import com.cyvitra.textdrive.misc.PresetsHelper;
import com.cyvitra.textdrive.misc.ReadWrite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class General extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Request code for the contact picker opened from the blacklist button; onActivityResult
     * matches it to rebuild the blacklist.
     */
    private static final int GET_CONTACTS_NUMBERS_FOR_BLACKLIST = 3007;
    /**
     * Static, so it survives the activity recreations this screen triggers. onResume reads it once
     * to set the driving sensor switch from the location grant, then clears it.
     */
    private static boolean cameFromSensorRequest = false;
    /**
     * Also read and cleared in onResume. If location is still missing, it starts the location
     * request and raises cameFromSensorRequest, so the following onResume settles the switch.
     */
    private static boolean cameFromSensorWithDrawOverlayRequest = false;
    /**
     * Request code for the system notification listener screen; coming back with it rechecks
     * access.
     */
    private static final int OPEN_NOTIFICATION_ACCESS_RESULT = 504;

    ListPreference appLanglistPreference = null;
    GenericPopup languageWillChange = null;
    /**
     * Index in app_languages of the language saved under "app_lang_tag"; the language popup's No
     * action puts the list back on it.
     */
    int langDefualtIndex = 0;
    Set<String> pairedDevicesNamesHashSet;

    /**
     * contactsErrorPopup, thankYouBTPopup, thankYouTipPopup and resetSettingsPopup are built on
     * first use and then reopened; blackListPopup is rebuilt on each blacklist click.
     */
    private GenericPopup blackListPopup;
    private GenericPopup contactsErrorPopup;
    private GenericPopup errorPurchasePopup;
    private GenericPopup thankYouBTPopup;
    private GenericPopup thankYouTipPopup;
    private GenericPopup resetSettingsPopup;
    private GenericPopup btSensorPopup;

    private void initOpenAppPermissions() {
        Preference preference = getPreferenceManager().findPreference("general_permissions");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system app-details screen for the app's package, where the user
                    // can change its permissions; NEW_TASK starts that screen in its own task.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + "com.cyvitra.textdrive"));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before the XML is inflated, so titles and summaries resolve in the
        // chosen language; "en" is used when no tag is saved.
        LanguageManager.getInstance().updateLocaleResources(getContext(), TextDriveApplication.preferences.getString("app_lang_tag", "en"));
        this.addPreferencesFromResource(R.xml.general_options);
        // The switches and the language list both need the inflated screen, so they come after it.
        initAppSwitches();

        initAppLanguages();

        // Registered after initAppLanguages, so the list's initial setValueIndex happens before
        // this fragment listens.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        initNotificationAcessBtn();
        initOverlayPeremissionsBtn();
        initShareBtn();
        initBlockList(getActivity());
        initContactUsBtn();
        initRestoreSettingBtn();
        initOpenAppPermissions();
        // With false, missing notification access only resets the stored state, without recreating
        // the activity during its own creation.
        checkNotifAccess(false);
        initPrivacyPolicyBtn();
    }


    /**
     * The per-app switches the services read (SupportedAppsManager's getters), with the same
     * defaults: "_read" and "_reply" on, "_enabled" and "_vc" off.
     */
    private void initAppSwitches() {
        // Each app gets four switches, with summaries[i] belonging to suffixes[i]. An app with
        // package p yields the keys p_enabled, p_read, p_reply and p_vc.
        String[] suffixes = {"_enabled", "_read", "_reply", "_vc"};
        int[] summaries = {R.string.pref_app_enabled, R.string.pref_app_read, R.string.pref_app_reply, R.string.pref_app_vc};
        for (SupportedAppModel app : SupportedAppsManager.getInstance().getSupportedList()) {
            for (int i = 0; i < suffixes.length; i++) {
                CheckBoxPreference appSwitch = new CheckBoxPreference(getPreferenceManager().getContext());
                appSwitch.setKey(app.appPackage + suffixes[i]);
                // All four switches share the app's name as their title; only the summary tells
                // them apart.
                appSwitch.setTitle(app.appName);
                appSwitch.setSummary(summaries[i]);
                appSwitch.setDefaultValue(i == 1 || i == 2);
                getPreferenceScreen().addPreference(appSwitch);
            }
        }
    }

    /**
     * Notification access setup button configuration
     */
    private void initNotificationAcessBtn() {
        Preference preference = getPreferenceManager().findPreference("notification_access");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // The request code brings control back to onActivityResult, which rechecks
                        // access. If starting the screen throws, the exception is dropped and the
                        // click still counts as handled.
                        startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), OPEN_NOTIFICATION_ACCESS_RESULT);
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Init the app language list
     */
    private void initAppLanguages() {
        // The list preference from the XML is enabled here, then filled with entries and values.
        findPreference("app_languages").setEnabled(true);
        addAppLangListValues();
    }

    /**
     * Listener for settings changing - onSharedPreferenceChange
     *
     * @param sharedPreferences
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The language list stores the index of the chosen language as a string, not its tag.
        if (key.equals("app_languages") && app_languages != null) {
            // A missing value reads as "-1" and fails the range check below; a non-numeric value
            // would throw NumberFormatException.
            int i = Integer.parseInt(TextDriveApplication.preferences.getString("app_languages", "-1"));
            List<Locale> langs = new ArrayList<Locale>(app_languages);
            // With two languages, only 0 and 1 pass; for example, "1" selects Locale nl.
            if (langs.size() - 1 >= i && i > -1) {
                Locale l = langs.get(i);
                if (l != null) {
                    // The popup is built anew for each change unless one is open, so it saves
                    // this change's language.
                    if (languageWillChange == null || !languageWillChange.isOpen) {

                        languageWillChange = GenericPopup.getTwoButtonsPopup(getContext(),
                                "TextDrive",
                                "This action will change application language,\nare you sure?",
                                getString(R.string.yes_btn), new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // Yes stores the locale's tag, for example "nl", under
                                        // app_lang_tag, and onCreate applies it after the
                                        // recreate.
                                        TextDriveApplication.preferences.edit().putString("app_lang_tag", l.toLanguageTag()).apply();
                                        getActivity().recreate();
                                        return null;
                                    }
                                },
                                getString(R.string.no_btn), new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // No returns the list to the language in use, so the
                                        // declined choice is not left selected.
                                        appLanglistPreference.setValueIndex(langDefualtIndex);
                                        return null;
                                    }
                                });
                    }
                    // Opens only when the popup is not already showing, so a change made while it
                    // is up opens no second copy.
                    if (languageWillChange != null && !languageWillChange.isOpen) {
                        {
                            languageWillChange.setActivity(getActivity());
                            languageWillChange.open();

                        }

                    }
                }
            }
        }
        // Every key, the language list included, also passes through changePreset.
        changePreset(key);
    }


    private void changePreset(String key) {
        try {
            ReadWrite rw = new ReadWrite(getContext());
            if (key.equals("current_preset")) {
                PreferenceState preset = new PreferenceState();
                // Choosing a preset reads it by the stored "current_preset" value (default "0"),
                // commits it and recreates the activity so the screen shows it. A null read
                // changes nothing.
                preset = rw.read(TextDriveApplication.preferences.getString("current_preset", "0"));
                if (preset != null) {
                    PresetsHelper.getInstance().commitChanges(preset);
                    getActivity().recreate();
                }
            } else {
                PreferenceState state = new PreferenceState();
                // Any other key builds a new PreferenceState, makes it the current state and
                // writes it through ReadWrite.
                PresetsHelper.getInstance().setCurrentState(state);
                rw.write(state);
            }
        } catch (Exception e) {
            // Read or write failures are printed and swallowed, and the preferences stay as they
            // are.
            e.printStackTrace();
        }
    }

    /**
     * Resets all app settings to default settings
     */
    public void resetAllSettings() {
        // Stop listening first, as onPause does, so the reset's writes don't load or rewrite a
        // preset. Recreate so every preference reloads its reset value and registers again.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        PresetsHelper.getInstance().resetSettings(TextDriveMain.Instance);
        getActivity().recreate();
    }

    /**
     * Sets restore settings button on General/user panel
     */
    public void initRestoreSettingBtn() {
        Preference preference = getPreferenceManager().findPreference("reset_settings_btn");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Built on the first click and reopened afterwards; Cancel passes no callback,
                    // so it only closes the popup.
                    if (resetSettingsPopup == null) {
                        resetSettingsPopup = GenericPopup.getTwoButtonsPopup(getActivity(), "Reset Settings", getString(R.string.reset_settings_message), getString(R.string.ok_btn), new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                resetAllSettings();
                                return null;
                            }
                        }, getString(R.string.cancel_btn), null);
                        resetSettingsPopup.setActivity(getActivity());
                    }
                    resetSettingsPopup.open();
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registrations in onCreate and onResume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // For codes 1001 and 1003, the purchase data comes under INAPP_PURCHASE_DATA. The
            // thank-you popup opens only on RESULT_OK and only if that data parses as a JSON
            // object, since a JSONException skips past it.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(purchaseData);
                    if (thankYouBTPopup == null) {
                        thankYouBTPopup = GenericPopup.getSingleButtonPopup(getActivity(), "TextDrive",
                                getString(R.string.thank_you_bt_popup_message),
                                getString(R.string.ok_btn),
                                null);
                        thankYouBTPopup.setActivity(getActivity());
                    }
                    thankYouBTPopup.open();
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 1003) {
            // Same flow as 1001, but with the tip message and its own popup.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jsonObject = new JSONObject(purchaseData);
                    if (thankYouTipPopup == null) {
                        thankYouTipPopup = GenericPopup.getSingleButtonPopup(getActivity(), "TextDrive",
                                getString(R.string.tip_popup_message),
                                getString(R.string.ok_btn),
                                null);
                        thankYouTipPopup.setActivity(getActivity());
                    }
                    thankYouTipPopup.open();
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == GET_CONTACTS_NUMBERS_FOR_BLACKLIST) {
            // The picked contacts' display names replace the blacklist. Backing out of the picker
            // keeps the saved one.
            if ((resultCode == Activity.RESULT_OK) && (data != null) && data.hasExtra("RESULT_CONTACT_DATA")) {

                List<Contact> selectedContacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");
                // Cleared first so the blacklist holds only this pick; an empty selection leaves
                // it empty.
                BlackListManager.getInstance().clearBlackList();
                for (Contact selected : selectedContacts) {
                    BlackListManager.getInstance().setBlackListContact(selected.getDisplayName());
                }
                Toast.makeText(TextDriveMain.Instance, "Blacklist was set!", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == OPEN_NOTIFICATION_ACCESS_RESULT) {
            // Back from the notification listener screen: if access is still missing, the saved
            // state is reset and the activity recreated.
            checkNotifAccess(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkNotifAccess(boolean shouldRecreate) {
        // With notification access granted, nothing changes. Without it, a new PreferenceState
        // becomes current and is written, and shouldRecreate decides whether the activity reloads.
        if (!PermissionsManager.getInstance().isNotificationAccessGiven(getActivity())) {
            PreferenceState preset = new PreferenceState();
            ReadWrite rw = new ReadWrite(getContext());
            PresetsHelper.getInstance().setCurrentState(preset);
            rw.write(preset);
            if (shouldRecreate)
                getActivity().recreate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again because onPause unregisters.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (cameFromSensorRequest) {
            // After a location request, the stored "driving_sensor_mode" value and its checkbox
            // follow the grant, and the location service is started or stopped to match.
            if (PermissionsManager.getInstance().checkIfLocationGranted(getContext())) {
                TextDriveApplication.preferences.edit().putBoolean("driving_sensor_mode", true).apply();
                ((CheckBoxPreference) findPreference("driving_sensor_mode")).setChecked(true);
                TextDriveApplication.serviceManager.startLocationService();
            } else {
                TextDriveApplication.preferences.edit().putBoolean("driving_sensor_mode", false).apply();
                ((CheckBoxPreference) findPreference("driving_sensor_mode")).setChecked(false);
                TextDriveApplication.serviceManager.stopLocationService();
            }
            cameFromSensorRequest = false;
        } else if (cameFromSensorWithDrawOverlayRequest) {
            // After the overlay step, if location is still missing, the location request starts
            // and cameFromSensorRequest is raised so the next onResume applies the result. The
            // overlay flag is cleared either way.
            if (!PermissionsManager.getInstance().checkIfLocationGranted(getContext())) {
                PermissionsManager.getInstance().checkPermissionForLocation(getActivity());
                cameFromSensorRequest = true;
            }
            cameFromSensorWithDrawOverlayRequest = false;
        }
    }

    private void addAppLangListValues() {
        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Kept in a field so the language popup's No action can reset it.
        appLanglistPreference = (ListPreference) findPreference("app_languages");
        setAppLangPreferenceData(appLanglistPreference);
    }

    /**
     * Supported locales in list order; the list's entry values are indexes into this list.
     */
    ArrayList<Locale> app_languages;

    private void setAppLangPreferenceData(ListPreference lp) {
        // Languages offered in the app
        app_languages = new ArrayList<>(2);
        Locale lang = new Locale("en");
        app_languages.add(lang);
        lang = new Locale("nl");
        app_languages.add(lang);

        ArrayList<CharSequence> prefEntries = new ArrayList<>();
        ArrayList<CharSequence> prefEntryValues = new ArrayList<>();
        int i = 0;
        for (Locale l : app_languages) {
            // Compares the saved tag with each locale's tag; with "nl" saved, langDefualtIndex
            // becomes 1. With no match it keeps its earlier value, which is 0 on a new fragment.
            if (TextDriveApplication.preferences.getString("app_lang_tag", "en").equals(l.toLanguageTag())) {
                langDefualtIndex = i;
            }
            i++;
            // Each language is named in its own language, for example "Nederlands" for nl.
            prefEntries.add(l.getDisplayName(l));
        }
        for (int z = 0; z < app_languages.size(); z++) {
            // Entry values are the indexes "0", "1" and so on, which onSharedPreferenceChanged
            // parses back.
            prefEntryValues.add(String.valueOf(z));
        }
        int size = prefEntries.size();
        int size1 = prefEntryValues.size();
        CharSequence[] prefEntriesCharSequence = new CharSequence[size];
        prefEntriesCharSequence = prefEntries.toArray(prefEntriesCharSequence);
        CharSequence[] prefEntryValuesCharSequence = new CharSequence[size1];
        prefEntryValuesCharSequence = prefEntryValues.toArray(prefEntryValuesCharSequence);

        lp.setEntries(prefEntriesCharSequence);
        lp.setEntryValues(prefEntryValuesCharSequence);
        // Selects the language in use, which also stores its index under "app_languages".
        lp.setValueIndex(langDefualtIndex);
    }

    private void initPrivacyPolicyBtn() {
        Preference pp = getPreferenceManager().findPreference("privacy_btn");
        if (pp != null) {
            pp.setOnPreferenceClickListener(new  Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the privacy policy page in the app that handles web links.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/privacy/textdrive/"));
                        startActivity(intent);
                    return true;
                }
            });
        }
    }

    private void initContactUsBtn() {
        Preference contactUs = getPreferenceManager().findPreference("contact_us");
        if (contactUs != null) {
            contactUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the app's Support screen.
                    Intent intentHelp = new Intent(getContext(), Support.class);
                    startActivity(intentHelp);
                    return true;
                }
            });
        }
    }

    private void launchMultiplePhonePicker(final Activity activity) {
        // The permission check and the picker intent use the main activity's static instance as
        // their context, not the activity passed in.
        final Context context = TextDriveMain.Instance;
        // Without READ_CONTACTS, only an explanation popup opens and no picker starts.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (contactsErrorPopup == null) {
                contactsErrorPopup = GenericPopup.getSingleButtonPopup(activity, "TextDrive",
                        getString(R.string.blacklist_contacts_message),
                        getString(R.string.ok_btn), null);
            }
            if (contactsErrorPopup != null) {
                contactsErrorPopup.setActivity(activity);
                contactsErrorPopup.open();
            }
            return;
        } else if (BlackListManager.getInstance().isBlackListSet()) {
            // The pick replaces an existing blacklist, so the user confirms first; Cancel does
            // nothing.
            blackListPopup = GenericPopup.getTwoButtonsPopup(activity,
                    "TextDrive",
                    getString(R.string.blacklist_popup_message),
                    getString(R.string.ok_btn), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try {
                                // Picker settings: round badges, no select-all, dark theme, only
                                // contacts with a phone number, address as the description and
                                // automatic sort. The result comes back under
                                // GET_CONTACTS_NUMBERS_FOR_BLACKLIST, and a failure to start the
                                // picker is ignored.
                                startActivityForResult(new Intent(context, ContactPickerActivity.class)
                                        .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                                        .putExtra("EXTRA_SHOW_CHECK_ALL", false)
                                        .putExtra("EXTRA_THEME", R.style.ContactPicker_Theme_Dark)
                                        .putExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", true)
                                        .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.ADDRESS.name())
                                        .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name()), GET_CONTACTS_NUMBERS_FOR_BLACKLIST);
                            } catch (Exception ex) {

                            }
                            return null;
                        }
                    }, getString(R.string.cancel_btn), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            return null;
                        }
                    });
            if (blackListPopup != null) {
                blackListPopup.setActivity(activity);
                blackListPopup.open();
            }

        } else {
            {
                try {
                    // With no blacklist yet, the same picker opens directly, and a failure to
                    // start it is ignored.
                    startActivityForResult(new Intent(context, ContactPickerActivity.class)
                            .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                            .putExtra("EXTRA_SHOW_CHECK_ALL", false)
                            .putExtra("EXTRA_THEME", R.style.ContactPicker_Theme_Dark)
                            .putExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", true)
                            .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.ADDRESS.name())
                            .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name()), GET_CONTACTS_NUMBERS_FOR_BLACKLIST);
                } catch (Exception e) {

                }

            }
        }
    }


    private void initBlockList(final Activity activity) {
        Preference blacklist = getPreferenceManager().findPreference("blacklist");
        if (blacklist != null) {
            blacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Uses the activity that was current when onCreate wired this listener.
                    launchMultiplePhonePicker(activity);
                    return true;
                }
            });
        }
    }

    private void initShareBtn() {
        Preference share = getPreferenceManager().findPreference("share");
        if (share != null) {
            share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "TextDrive");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm using TextDrive as an auto responder and phone manager.\nDownload for free: https://app.example/download");
                    // Wrapped in a chooser so the user picks the target app each time.
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                    return true;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Stops listening while paused; onResume registers again.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    private void initOverlayPeremissionsBtn() {
        final Preference overlayPermission = getPreferenceManager().findPreference("overlay_permission");
        if (overlayPermission != null) {
            overlayPermission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // PermissionsManager handles the overlay permission request, and any
                        // exception it throws is discarded.
                        PermissionsManager.getInstance().checkPermissionForOverlayNoMic(getActivity());
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Left empty because onCreate builds the screen with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
