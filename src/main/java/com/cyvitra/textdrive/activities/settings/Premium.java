/*
 * Drives a premium settings screen built from the premium_options XML, where most premium-only
 * items depend on the premium status reported by PremiumManager. onCreate applies the stored
 * language, inflates the preferences and registers the fragment as a shared-preference listener.
 * It then removes purchase buttons and enables or disables the Bluetooth category and the
 * driving-sensor checkbox. For non-premium users it stops the Bluetooth and location services.
 * Every preference change passes through onSharedPreferenceChanged, which may ask to switch the
 * app language and then saves or loads preset state. Permission requests started from popups set
 * two static flags that onResume reads and clears, while purchase, contact-picker and
 * notification-settings results return through onActivityResult by request code.
 */
package com.cyvitra.textdrive.activities.settings;

import static com.cyvitra.textdrive.TextDriveApplication.preferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.picture.ContactPictureType;
import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.Support;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.BlackListManager;
import com.cyvitra.textdrive.managers.BluetoothManager;
import com.cyvitra.textdrive.managers.GenericPopup;
import com.cyvitra.textdrive.managers.LanguageManager;
import com.cyvitra.textdrive.managers.PermissionsManager;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.misc.PreferenceState;
import com.cyvitra.textdrive.misc.PresetsHelper;
import com.cyvitra.textdrive.misc.ReadWrite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment show Settings activity components in order to change settings.
 */
public class Premium extends PreferenceFragmentCompat implements
        OnSharedPreferenceChangeListener {

    /**
     * Popups are built lazily the first time their flow runs and reused afterwards, so each field
     * stays null until then.
     */
    private GenericPopup
            thankYouTipPopup,
            errorPurchasePopup,
            contactsErrorPopup,
            blackListPopup,
            btSensorPopup,
            resetSettingsPopup,
            thankYouBTPopup;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, which also
     * handles the literal purchase codes 1001 and 1003.
     */
    private static final int OPEN_NOTIFICATION_ACCESS_RESULT = 504,
            GET_CONTACTS_NUMBERS_FOR_BLACKLIST = 3007;

    /**
     * Set by addAppLangListValues; the language popup's "no" callback uses it to move the list
     * back to langDefualtIndex.
     */
    ListPreference appLanglistPreference = null;
    /**
     * Paired Bluetooth device names from the last successful read in
     * setListPairedBTDevicesPreferenceData; null until a read succeeds, and a later read that
     * throws leaves the previous set in place.
     */
    Set<String> pairedDevicesNamesHashSet;
    /**
     * Built once in onSharedPreferenceChanged and then reopened, never rebuilt, for later language
     * changes.
     */
    GenericPopup languageWillChange = null;
    /**
     * Supported locales in list order; the stored "app_languages" value is an index into this
     * list, and language changes are ignored while it is still null.
     */
    ArrayList<Locale> app_languages;
    /**
     * Position in app_languages of the locale whose tag equals the stored "app_lang_tag"; stays 0,
     * the first entry, when no tag matches.
     */
    int langDefualtIndex = 0;

    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static Premium premiumTab;
    /**
     * Set when the permission popup asks for location; the next onResume turns the driving sensor
     * on or off from the grant result and clears it.
     */
    private static boolean cameFromSensorRequest = false;
    /**
     * Set when the permission popup asks for overlay drawing; the next onResume either requests
     * location as the second step or switches the sensor on, and clears it.
     */
    private static boolean cameFromSensorWithDrawOverlayRequest = false;


    /**
     * Loads the preferences from XML and sets up their listeners.
     *
     * @param savedInstanceState saved data,null when first called when activity open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale resources are updated before the XML is inflated so titles and summaries load in
        // the stored language, falling back to "en" when no tag has been saved.
        LanguageManager.getInstance().updateLocaleResources(
                this.getContext(),
                preferences.getString("app_lang_tag", "en"));
        addPreferencesFromResource(R.xml.premium_options); // Load the settings preferences from an XML resource
        // The listener is registered again in onResume and removed in onPause and onDestroy, so it
        // only fires while the screen is in front.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        Premium.premiumTab = this;
        // Purchase buttons are removed first, then premium-only items are gated;
        // checkNotifAccess(false) only saves state here, because recreating the activity while it
        // is still being created is not wanted.
        clearInappPreferences();
        initPurchases();
        initRestorePurchasesBtn();
        setBtCategory();
        btDeviceListener();
        consumeTip();
        checkNotifAccess(false);
        drivingSensorActivator(this.getActivity());
        initBillingManager();
        initProPurchase();
    }

    /**
     * Shows the "subscribe_pro" item as a disabled "Thank you!" entry for premium users; otherwise
     * enables it with the purchase title and summary, and a tap hands the purchase flow to
     * TextDriveMain.Instance with this fragment. Nothing happens if the key is not in the XML.
     */
    private void initProPurchase() {
        Preference preferenceItem = (Preference) getPreferenceManager().findPreference("subscribe_pro");
        if (preferenceItem != null) {

            if ( PremiumManager.getInstance().getPremiumStatus() ) {
                preferenceItem.setEnabled(false);
                preferenceItem.setTitle("Thank you!");
                preferenceItem.setSummary("");
            } else {
                preferenceItem.setEnabled(true);
                preferenceItem.setTitle(R.string.inapp_category_title);
                preferenceItem.setSummary(R.string.inapp_category_summery);

                // Returning true marks the click as handled so no default preference action
                // follows.
                final Preference.OnPreferenceClickListener mOnTreeItemClickedListener = preference -> {
                    TextDriveMain.Instance.startSubscriptionPurchase(this, Premium.this);
                    return true;
                };

                preferenceItem.setOnPreferenceClickListener(mOnTreeItemClickedListener);
            }
        }
    }

    /**
     * On API 19 and above a tap opens the system notification-listener settings with
     * OPEN_NOTIFICATION_ACCESS_RESULT, so onActivityResult can recheck access on return; any
     * exception from launching, such as no activity handling the action, is swallowed.
     */
    private void initNotificationAcessBtn() {
        Preference notifyAccessBtnPreference = (Preference) getPreferenceManager().findPreference("notification_access");
        if (Build.VERSION.SDK_INT >= 19) {
            if (notifyAccessBtnPreference != null) {
                notifyAccessBtnPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), OPEN_NOTIFICATION_ACCESS_RESULT);
                        } catch (Exception error) {
                            error.getMessage();
                        }
                        return true;
                    }
                });
            }
        } else {
            // Below API 19 the button is disabled instead of getting a listener.
            notifyAccessBtnPreference.setEnabled(false);
        }
    }

    /**
     * Enables the app language list and fills it with the supported languages.
     */
    private void initAppLanguages() {
        // Enables the "app_languages" list before filling its entries and selection from
        // app_languages.
        Preference preferenceItem = (Preference) findPreference("app_languages");
        preferenceItem.setEnabled(true);
        addAppLangListValues();
    }

    private void stopNotificationsListener() {
    }

    /**
     * Set the chosen language in the app. and update resources locale languages
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Only "app_languages" starts the language flow. Its stored value is the string index
        // written by setAppLangPreferenceData, so "1" selects the second locale, while the default
        // "-1" fails the range check and opens nothing.
        if (key.equals("app_languages")) {
            if (app_languages != null) {
                int chosenIndex = Integer.parseInt(preferences.getString("app_languages", "-1"));
                List<Locale> supportedLocales = new ArrayList<>(app_languages);
                // Bounds check against the supported list: with two locales only 0 and 1 pass, so
                // a value like "2" or "-1" is ignored.
                if (supportedLocales.size() - 1 >= chosenIndex && chosenIndex > -1) {
                    final Locale loc = supportedLocales.get(chosenIndex);
                    if (loc != null) {
                        //create popup once.
                        if (languageWillChange == null) {
                            languageWillChange = GenericPopup.getTwoButtonsPopup(this.getContext(),
                                    "TextDrive",
                                    "This action will change application language,\nare you sure?",
                                    getString(R.string.yes_btn),
                                    new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            // Stores the locale tag, for example "nl", which
                                            // onCreate reads after recreate to update locale
                                            // resources before inflating the screen.
                                            preferences.edit().putString("app_lang_tag", loc.toLanguageTag()).apply();
                                            getActivity().recreate();
                                            return null;
                                        }
                                    },
                                    getString(R.string.no_btn),
                                    new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            // Declining moves the list back to the index of the
                                            // language currently in use.
                                            appLanglistPreference.setValueIndex(langDefualtIndex);
                                            return null;
                                        }
                                    });
                        }
                        //open popup.
                        if (languageWillChange != null && !languageWillChange.isOpen) {
                            languageWillChange.setActivity(getActivity());
                            languageWillChange.open();
                        }
                    }
                }
            }
        }
        // Runs for every key, including "app_languages", after the language handling above.
        changePreset(key); // we check if made by changing preset the key, and act accordingly if so.
    }

    //if the current preset was changed, load its stored state and apply it; otherwise save the current state.
    @SuppressLint("ApplySharedPref")
    private void changePreset(String key) {
        try {
            ReadWrite readWrite = new ReadWrite(getContext());
            if (key.equals("current_preset")) {
                PreferenceState oldState = new PreferenceState();
                oldState = readWrite.read(preferences.getString("current_preset", "0"));
                if (oldState != null) {
                    PresetsHelper.getInstance().commitChanges(oldState);
                    getActivity().recreate();
                }
            } else {
                PreferenceState currState = new PreferenceState();
                PresetsHelper.getInstance().setCurrentState(currState); // create a model of current options state.
                readWrite.write(currState);  // save the current state.
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the reset popup's OK button; recreating the activity afterwards redraws every
     * preference from the restored defaults.
     */
    public void resetAllSettings() {
        PresetsHelper.getInstance().resetSettings(TextDriveMain.Instance); // restore the default settings.
        getActivity().recreate();  //reset all UI according to default settings.
    }

    /**
     * This function set the onclick listener of "Reset Settings" btn, and show popup asking to reset settings or not.
     */
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    @SuppressLint("ApplySharedPref")
    public void initRestoreSettingBtn() {
        // The popup is built on the first tap and reused later; OK runs resetAllSettings, and
        // Cancel has no callback, so it only closes the popup.
        Preference button = (Preference) getPreferenceManager().findPreference("reset_settings_btn");
        if (button != null) {
            button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (resetSettingsPopup == null) {
                        resetSettingsPopup = GenericPopup.getTwoButtonsPopup(getActivity(),
                                "Reset Settings", getString(R.string.reset_settings_message),
                                getString(R.string.ok_btn), new Callable<Void>() {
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


    /**
     * this function create or open the Error purchase popup
     */
    public void createAndShowPurchaseErrorPopup() {
        // Shown from onActivityResult when the returned purchase data cannot be parsed as JSON;
        // built once and then reopened.
        if (errorPurchasePopup == null) {
            //create and set the popup data.
            errorPurchasePopup = GenericPopup.getSingleButtonPopup(getActivity(),
                    "TextDrive", getString(R.string.error_purchase_popup_message),
                    getString(R.string.ok_btn), null);
            //set the activity to be attached.
            errorPurchasePopup.setActivity(getActivity());
        }
        //open the popup on current activity.
        errorPurchasePopup.open();
    }

    /**
     * This function create and set the Peremission button and its on click response.
     */
    private void initGeneralPeremissionsBtn() {
        // A tap opens the system details page for this app, addressed by a "package:" URI built
        // from the app's package name; launch failures are swallowed so the tap just does nothing.
        Preference button = (Preference) getPreferenceManager().findPreference("general_permissions");
        if (button != null) {  // in case we not found settings layout will not set listener and at least app will still work.
            button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @SuppressLint("ApplySharedPref")
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // open the system settings page of this app.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * This function enables the BT mode category in Settings only for pro users, and sets the paired devices list if any found.
     * For other users the category is disabled and bluetooth mode is stopped.
     */
    public void setBtCategory() {
        // Called from onCreate, onStart and after a successful 1001 purchase result, so the
        // category follows the current premium status. Premium users get the paired-device list
        // filled and the Bluetooth checkbox listener attached; others get the category disabled
        // and Bluetooth stopped.
        PreferenceCategory hideableCat = (PreferenceCategory) findPreference("bt-category");
        if (isProUser()) {
            hideableCat.setEnabled(true);
            initBTPairedDevicesList(); //init BT list with Paired devices [global var set].
            bluetoothSensorActivator(); //add OnPreferenceChange to bluetooth check-box on category.
        } else {
            hideableCat.setEnabled(false);
            TextDriveApplication.serviceManager.stopBlueTooth();
        }
    }

    /**
     * The listener starts or stops the Bluetooth service and sets the checkbox itself. It returns
     * false because setChecked has already updated and saved the value, so the framework does not
     * apply newValue a second time.
     */
    private void bluetoothSensorActivator() {
        //bluetooth mode
        CheckBoxPreference bluetoothSensorIsActive = (CheckBoxPreference) this.findPreference("bluetooth_sensor_mode");
        bluetoothSensorIsActive.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals(true)) {
                    TextDriveApplication.serviceManager.startBlueTooth();
                    bluetoothSensorIsActive.setChecked(true);
                } else {
                    TextDriveApplication.serviceManager.stopBlueTooth();
                    bluetoothSensorIsActive.setChecked(false);
                }
                return false;
            }
        });
    }

    /**
     * Fills the device list once during setup and enables it only when at least one paired name is
     * known; an empty or still-null set disables it with the "no paired devices" summary. Each tap
     * refreshes the entries before the dialog opens, and returning false lets the default dialog
     * handling go ahead.
     */
    private void initBTPairedDevicesList() {

        final MultiSelectListPreference pairedDevicesListPreference =
                (MultiSelectListPreference) findPreference("bt_devices");
        setListPairedBTDevicesPreferenceData(pairedDevicesListPreference, true);
        boolean listEnabled = true;
        if (pairedDevicesNamesHashSet != null)
            listEnabled = pairedDevicesNamesHashSet.size() > 0;
        else
            listEnabled = false;
        pairedDevicesListPreference.setEnabled(listEnabled);
        pairedDevicesListPreference.setSummary(getString(listEnabled ? R.string.choose_bt_device_for_activation : R.string.no_paired_devices_found));
        pairedDevicesListPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setListPairedBTDevicesPreferenceData(pairedDevicesListPreference, false);

                return false;
            }
        });
    }

    /**
     * Each device name is both the entry and the entry value, so the stored selection is a set of
     * names. Going through a HashSet drops duplicate names, and the list order follows the set,
     * not the order returned by getPairedBTDevices. The entries are emptied only while no read has
     * ever succeeded.
     */
    private void setListPairedBTDevicesPreferenceData(MultiSelectListPreference preference, boolean initialState) {
        final BluetoothManager bluetoothManager = new BluetoothManager();
        //try to get all paired devices to be displayed as a list.
        try {
            List<String> namesList = bluetoothManager.getPairedBTDevices(); //get paired devices.
            pairedDevicesNamesHashSet = new HashSet<>(namesList); //save paired devices.
        } catch (Exception e) {
            e.printStackTrace();
        }
        //if paierde state is okay , update the preference as needed
        if (pairedDevicesNamesHashSet != null) {
            int arraySize = pairedDevicesNamesHashSet.size();
            String[] pariedDevicesArray = pairedDevicesNamesHashSet.toArray(new String[arraySize]);
            preference.setEntries(pariedDevicesArray);
            preference.setEntryValues(pariedDevicesArray);
        } else { // empty that list if there are no paired devices connected[BT disabled].
            CharSequence[] currentEntries = new CharSequence[0];
            CharSequence[] currentEntryValues = new CharSequence[0];
            preference.setEntries(currentEntries);
            preference.setEntryValues(currentEntryValues);
        }
    }

    /**
     * Balances the registration made in onCreate so the destroyed fragment is no longer called for
     * preference changes.
     */
    @Override
    public void onDestroy() {
        // Stop listening for preference changes - it gets re-registered in onCreate.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 is the purchase that unlocks the Bluetooth feature. The returned data is
        // only checked to be parseable JSON; a JSONException shows the purchase error popup, and a
        // result code other than RESULT_OK does nothing.
        if (requestCode == 1001) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    new JSONObject(purchaseData);
                    //everything okay , open Thank you popup , and make Bluetooth Pairing devices preference visible.
                    if (thankYouBTPopup == null) {
                        thankYouBTPopup = GenericPopup.getSingleButtonPopup(getActivity(),
                                "TextDrive", getString(R.string.thank_you_bt_popup_message),
                                getString(R.string.ok_btn), null);
                        thankYouBTPopup.setActivity(getActivity());
                    }
                    thankYouBTPopup.open();// open the popup
                    // After a successful purchase, the purchase buttons are cleared and
                    // setBtCategory runs again, so the category becomes enabled if PremiumManager
                    // now reports premium.
                    clearInappPreferences(); //clear not wanted Views from screen.
                    setBtCategory();
                } catch (JSONException e) {
                    createAndShowPurchaseErrorPopup();
                }
            }
        } else if (requestCode == 1003) {
            // Request 1003 is the tip purchase: valid JSON shows the thank-you popup and calls
            // consumeTip, while invalid JSON shows the error popup.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    new JSONObject(purchaseData);
                    //everything okay , open Thank you popup for the tip.
                    if (thankYouTipPopup == null) {
                        thankYouTipPopup = GenericPopup.getSingleButtonPopup(getActivity(),
                                "TextDrive", getString(R.string.tip_popup_message),
                                getString(R.string.ok_btn), null);
                        thankYouTipPopup.setActivity(getActivity());
                    }
                    thankYouTipPopup.open();
                    consumeTip();
                } catch (JSONException e) {
                    createAndShowPurchaseErrorPopup();
                }
            }
        } else if (requestCode == GET_CONTACTS_NUMBERS_FOR_BLACKLIST &&
                resultCode == Activity.RESULT_OK && data != null && data.hasExtra("RESULT_CONTACT_DATA")) {
            //add the picked contacts to the blacklist.
            final List<Contact> contacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");
            // Each picked contact's display name is added to the blacklist. The old list was
            // cleared when the picker launched, so the picked contacts take its place instead of
            // being appended.
            for (Contact contact : contacts) {
                BlackListManager.getInstance().setBlackListContact(contact.getDisplayName());
            }
            Toast.makeText(TextDriveMain.Instance, "Blacklist was set!", Toast.LENGTH_LONG).show();
        } else if (requestCode == OPEN_NOTIFICATION_ACCESS_RESULT) {
            // Returning from the notification-listener settings rechecks access with restart true,
            // so a screen without access is saved and recreated.
            checkNotifAccess(true);
        }
        // The superclass still receives every result, including ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When notification access is not granted, fills a new PreferenceState from the current
     * options through PresetsHelper and writes it with ReadWrite; with restart true the activity
     * is then recreated. When access is granted nothing happens.
     */
    private void checkNotifAccess(boolean restart) {
        if (!PermissionsManager.getInstance().isNotificationAccessGiven(getActivity())) {
            PreferenceState defaultState = new PreferenceState();
            ReadWrite readWrite = new ReadWrite(getContext());
            PresetsHelper.getInstance().setCurrentState(defaultState); // create a model of current options state.
            readWrite.write(defaultState);  // save the current state.
            if (restart)
                getActivity().recreate();
        }
    }

    /**
     * This function sets the driving sensor listener; before turning the sensor on it asks for the needed permissions via popup.
     */
    @SuppressLint("ApplySharedPref")
    public void drivingSensorActivator(Activity mainActivity) {
        // Non-premium users get the checkbox disabled and unchecked and the location service
        // stopped, and no listener is attached, so the checkbox cannot be turned on.
        final CheckBoxPreference drivingSensorIsActive = (CheckBoxPreference) this.findPreference("driving_sensor_mode");
        if (!isProUser()) {
            drivingSensorIsActive.setEnabled(false);
            drivingSensorIsActive.setChecked(false);
            TextDriveApplication.serviceManager.stopLocationService();
            return;
        }

        drivingSensorIsActive.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the sensor on with both location and overlay already granted checks the
                // box, starts the location service and stores the value at once. If either
                // permission is missing, a popup explains the request and the checkbox keeps its
                // old state until onResume handles the grant. The listener always returns false
                // because it updates the checkbox and preference itself.
                if (newValue.equals(true)) {
                    //check if we got permission for that
                    if (PermissionsManager.getInstance().checkIfLocationGranted(getContext()) && PermissionsManager.getInstance().canDrawOverlays(TextDriveMain.Instance)) { //location and overlay permissions already granted.
                        drivingSensorIsActive.setChecked((boolean) newValue);
                        if (drivingSensorIsActive.isChecked())
                            TextDriveApplication.serviceManager.startLocationService();
                        else
                            TextDriveApplication.serviceManager.stopLocationService();

                        preferences.edit().putBoolean("driving_sensor_mode", drivingSensorIsActive.isChecked()).apply();
                    } else {//user needs to grant permission => will use Open setting page.

                        GenericPopup permissionPopup = GenericPopup.getTwoButtonsPopup(mainActivity, "TextDrive",
                                getString(R.string.overlay_premission_message_drive),
                                getString(R.string.ok_btn), new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // Overlay permission is asked first, then location; one
                                        // tap requests only one of them and sets the flag that
                                        // tells onResume which request is pending.
                                        if (!PermissionsManager.getInstance().canDrawOverlays(getActivity())) {
                                            PermissionsManager.getInstance().checkPermissionForOverlay(getActivity());
                                            cameFromSensorWithDrawOverlayRequest = true;
                                        } else if (!PermissionsManager.getInstance().checkIfLocationGranted(getContext())) {
                                            PermissionsManager.getInstance().checkPermissionForLocation(getActivity());
                                            cameFromSensorRequest = true;
                                        }
                                        return null;
                                    }
                                }, getString(R.string.cancel_btn), new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // Cancel forces the sensor off and stores false, so the
                                        // checkbox and service stay consistent with the
                                        // preference.
                                        drivingSensorIsActive.setChecked(false);
                                        TextDriveApplication.serviceManager.stopLocationService();
                                        preferences.edit().putBoolean("driving_sensor_mode", drivingSensorIsActive.isChecked()).apply();
                                        return null;
                                    }
                                });

                        if (permissionPopup != null) {
                            permissionPopup.setActivity(mainActivity);
                            permissionPopup.open();
                        }
                    }
                } else {
                    // Turning the checkbox off always stops the location service and stores false,
                    // whatever the permission state.
                    drivingSensorIsActive.setChecked(false);
                    TextDriveApplication.serviceManager.stopLocationService();
                    preferences.edit().putBoolean("driving_sensor_mode", drivingSensorIsActive.isChecked()).apply();
                }
                return false;
            }
        });
    }

    private void btDeviceListener() {
        // Stops Bluetooth for non-premium users before the listener is attached, matching what
        // setBtCategory does for the category.
        MultiSelectListPreference pairedDevicesList = (MultiSelectListPreference) findPreference("bt_devices");
        if (!isProUser())
            TextDriveApplication.serviceManager.stopBlueTooth();

        pairedDevicesList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The explanation popup shows on each selection change once paired names are
                // known; returning true lets the framework store the new set of names.
                if (pairedDevicesNamesHashSet != null) {
                    if (btSensorPopup == null) {
                        btSensorPopup = GenericPopup.getSingleButtonPopup(getActivity(),
                                "TextDrive", getString(R.string.bt_senssor_popup_message),
                                getString(R.string.ok_btn), null);
                        btSensorPopup.setActivity(getActivity());
                    }
                    btSensorPopup.open();
                }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes - to update summaries
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // After a location request, the grant decides the outcome: if granted, the sensor is
        // stored true, checked and the service started; if denied, it is stored false, unchecked
        // and the service stopped.
        if (cameFromSensorRequest) {
            if (PermissionsManager.getInstance().checkIfLocationGranted(getContext())) {
                // User allowed Location Permission
                preferences.edit().putBoolean("driving_sensor_mode", true).apply();
                ((CheckBoxPreference) this.findPreference("driving_sensor_mode")).setChecked(true);
                TextDriveApplication.serviceManager.startLocationService();
            } else {
                preferences.edit().putBoolean("driving_sensor_mode", false).apply();
                ((CheckBoxPreference) this.findPreference("driving_sensor_mode")).setChecked(false);
                TextDriveApplication.serviceManager.stopLocationService();

            }
            //reset flag
            cameFromSensorRequest = false;
        } else if (cameFromSensorWithDrawOverlayRequest) {
            // After an overlay request, if location is still missing it is requested now and
            // cameFromSensorRequest is set, so the following onResume finishes the flow. If
            // location was already granted, the sensor turns on only when overlays are now
            // allowed, and otherwise nothing changes.
            if (!PermissionsManager.getInstance().checkIfLocationGranted(getContext())) {
                // Location permission still missing, ask for it now
                PermissionsManager.getInstance().checkPermissionForLocation(getActivity());
                cameFromSensorRequest = true;
            } else if (PermissionsManager.getInstance().canDrawOverlays(getContext())) {
                // Location was already allowed: with overlays now allowed too, the sensor goes on.
                preferences.edit().putBoolean("driving_sensor_mode", true).apply();
                ((CheckBoxPreference) this.findPreference("driving_sensor_mode")).setChecked(true);
                TextDriveApplication.serviceManager.startLocationService();
            }
            cameFromSensorWithDrawOverlayRequest = false;
        }
    }

    // ---------------------------------------------- Inapp Products related ------------------------------------------------------------
    private void initBillingManager() {
    }

    /**
     * Reads the same premium status as isProUser, so both return the same value at any moment.
     */
    private boolean iSRemoveAdsUser() {

        return PremiumManager.getInstance().getPremiumStatus();
    }

    private boolean isProUser() {
        return PremiumManager.getInstance().getPremiumStatus();
    }

    private void initPurchases() {
    }

    /**
     * This function delete Items from preference screen accordingly to purchased Items.
     * should only remove possible purchases , not handle adding new Items !
     */
    private void clearInappPreferences() {
        // Premium users lose both the get-pro and remove-ads buttons from "inapp-category". Each
        // button is removed only if it is still found, so the repeated calls from onStart find
        // nothing left to remove.
        if ( isProUser() ) {
            PreferenceCategory hideableCat = (PreferenceCategory) findPreference("inapp-category");
            Preference getProButton = findPreference("get_pro_btn");
            Preference removeAdsButton = findPreference("remove_ads_btn"); // if options 1+1, remove both buttons.
            if (removeAdsButton != null)
                hideableCat.removePreference(removeAdsButton);
            if (getProButton != null)
                hideableCat.removePreference(getProButton);
        } else if (iSRemoveAdsUser()) {
            PreferenceCategory hideableCat = (PreferenceCategory) findPreference("inapp-category");
            Preference removeAdsButton = findPreference("remove_ads_btn");
            if (removeAdsButton != null)
                hideableCat.removePreference(removeAdsButton);
        }
    }


    private void initEditPresetBtn() {
    }

    private void initRestorePurchasesBtn() {
    }

    private void initTipJarBtn() {
    }

    private void consumeTip() {
    }

    // ---------------------------------------------- Inapp Products related ------------------------------------------------------------

    private void addAppLangListValues() {
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Looks up the language list and fills it with entries, values and the current selection.
        appLanglistPreference = (ListPreference) findPreference("app_languages");
        setAppLangPreferenceData(appLanglistPreference);
    }

    private void setAppLangPreferenceData(ListPreference localList) {
        // Supported languages in display order; the position of each locale is what gets stored as
        // the preference value.
        app_languages = new ArrayList<Locale>(2);
        app_languages.add(new Locale("en"));
        app_languages.add(new Locale("nl"));

        //find the index of chosen locale language, and collect the display names.
        int counter = 0;
        String appLangTag = preferences.getString("app_lang_tag", "en");
        List<String> namesArrayList = new ArrayList<String>();
        List<String> valueSArrayList = new ArrayList<String>();
        // Each name is shown in its own language, for example "English" for en and "Nederlands"
        // for nl. With a stored tag of "nl", the tag comparison sets langDefualtIndex to 1.
        for (Locale loc : app_languages) {
            if (appLangTag.equals(loc.toLanguageTag())) {
                langDefualtIndex = counter;
            }
            namesArrayList.add(loc.getDisplayName(loc));
            counter++;
        }
        counter = 0;
        // Values are the string indexes "0", "1" and so on, which onSharedPreferenceChanged parses
        // back into positions in app_languages.
        for (Locale loc : app_languages) { // entry values are the list indexes.
            valueSArrayList.add(String.valueOf(counter++));
        }
        int size = namesArrayList.size(), valuesArrSize = valueSArrayList.size();
        String[] langEntries = namesArrayList.toArray(new String[size]);
        String[] langEntryValues = valueSArrayList.toArray(new String[valuesArrSize]);
        localList.setEntries(langEntries);
        localList.setEntryValues(langEntryValues);
        // Selecting the index also saves it, so the stored "app_languages" value matches the
        // language in use when the screen opens.
        localList.setValueIndex(langDefualtIndex);
    }

    /**
     * when privacy policy btn pressed , the privacy policy page is opened in a browser.
     */
    private void initPrivacyPolicyBtn() {
        // A tap opens the privacy policy page with an ACTION_VIEW intent, which the system routes
        // to a browser; the listener is set only if the key exists.
        Preference button = (Preference) getPreferenceManager().findPreference("privacy_btn");
        if (button != null)
            button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/privacy/app/"));
                    startActivity(browserIntent);
                    return true;
                }
            });
    }




    /**
     * A tap starts the Support activity within the app; the listener is set only if the key
     * exists.
     */
    private void initContactUsBtn() {
        Preference button = (Preference) getPreferenceManager().findPreference("contact_us");
        if (button != null)
            button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent createActIntent = new Intent(getContext(), Support.class);
                    startActivity(createActIntent);
                    return true;
                }
            });
    }

    // opens the contact picker to choose blacklist contacts; asks for confirmation first if a blacklist is already set.
    private void launchMultiplePhonePicker(Activity currentActivity) {
        // Without the READ_CONTACTS permission, an information popup opens and the picker is not
        // started. With a blacklist already set, a confirm popup asks before replacing it; with
        // none, the picker opens at once.
        final Context context = TextDriveMain.Instance;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (contactsErrorPopup == null)
                contactsErrorPopup = GenericPopup.getSingleButtonPopup(currentActivity, "TextDrive", getString(R.string.blacklist_contacts_message), getString(R.string.ok_btn), null);
            if (contactsErrorPopup != null) {
                contactsErrorPopup.setActivity(currentActivity);
                contactsErrorPopup.open();
            }
            return;
        }

        if (BlackListManager.getInstance().isBlackListSet()  ) {

            // This popup is built anew on every call, unlike the lazily cached popups held in the
            // other fields.
            blackListPopup  = GenericPopup.getTwoButtonsPopup(currentActivity, "TextDrive",
                    getString(R.string.blacklist_popup_message),
                    getString(R.string.ok_btn), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try {
                                // Picker options: round contact badges, no check-all box, dark
                                // theme, only contacts with phone numbers, address as the
                                // description line and automatic sort order. Picked contacts come
                                // back to onActivityResult under
                                // GET_CONTACTS_NUMBERS_FOR_BLACKLIST.
                                Intent pickerIntent = new Intent(context,
                                        ContactPickerActivity.class)
                                        .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                                        .putExtra("EXTRA_SHOW_CHECK_ALL", false)
                                        .putExtra("EXTRA_THEME", R.style.ContactPicker_Theme_Dark)
                                        .putExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", true)
                                        .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.ADDRESS.name())
                                        .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name());
                                startActivityForResult(pickerIntent, GET_CONTACTS_NUMBERS_FOR_BLACKLIST);
                                // The old blacklist is cleared only after the picker launched
                                // without throwing, so a failed launch leaves it untouched.
                                BlackListManager.getInstance().clearBlackList();
                            } catch (Exception e) {
                            }
                            return null; }
                    }, getString(R.string.cancel_btn), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            return null;
                        }
                });

            if (blackListPopup != null) {
                blackListPopup.setActivity(currentActivity);
                blackListPopup.open();
            }
        } else {
            try {
                Intent pickerIntent = new Intent(context, ContactPickerActivity.class)
                        .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                        .putExtra("EXTRA_SHOW_CHECK_ALL", false)
                        .putExtra("EXTRA_THEME", R.style.ContactPicker_Theme_Dark)
                        .putExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", true)
                        .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.ADDRESS.name())
                        .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name());
                startActivityForResult(pickerIntent, GET_CONTACTS_NUMBERS_FOR_BLACKLIST);
                BlackListManager.getInstance().clearBlackList();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A tap on "blacklist" opens the contact picker flow using the Activity passed in, which
     * anchors its popups.
     */
    private void initBlockList(Activity activity) {
        Preference button = (Preference) getPreferenceManager().findPreference("blacklist");
        if (button != null)
            button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    launchMultiplePhonePicker(activity);
                    return true;
                }
            });
    }

    private void initClearBtn() {
        Preference button = (Preference) getPreferenceManager().findPreference("clear_say_again");
        if (button != null) {
            button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clears the message stored by MainActivityFragment; the listener is set only
                    // if the key exists.
                    MainActivityFragment.clearStoredMessage();
                    return true;
                }
            });
        }
    }

    private void initShareBtn() {
        Preference button = (Preference) getPreferenceManager().findPreference("share");
        if (button != null) {

            button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sends a plain-text message with a subject through the system chooser, so the
                    // user picks which app shares it.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TextDrive");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm using TextDrive as an auto responder and phone manager.\nDownload for free: https://download.example/app");

                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                    return true;
                }
            });
        }

    }

    private void initLicenseBtn() {
    }

    @Override
    public void onStart() {
        // Re-applies premium gating each time the fragment becomes visible, so a status change
        // made elsewhere shows on return.
        super.onStart();
        clearInappPreferences();
        setBtCategory();
    }

    /**
     * Unregister listener, so it won't perform actions when onPause is called
     */
    @Override
    public void onPause() {
        // Changes made while the screen is paused do not reach onSharedPreferenceChanged, so they
        // trigger neither the language popup nor changePreset here.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    private void initOverlayPeremissionsBtn() {
        // A tap asks PermissionsManager for overlay permission through
        // checkPermissionForOverlayNoMic; exceptions are swallowed, so a failed request just
        // leaves the screen as it is.
        Preference button = (Preference) getPreferenceManager().findPreference("overlay_permission");
        if (button != null) {  // in case we not found settings layout will not set listener and at least app will still work.
            button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @SuppressLint("ApplySharedPref")
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        PermissionsManager.getInstance().checkPermissionForOverlayNoMic(getActivity());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The preferences are inflated in onCreate through addPreferencesFromResource, so nothing is
     * loaded in this method.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
