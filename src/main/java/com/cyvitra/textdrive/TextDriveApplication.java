/*
 * Application subclass that builds shared objects at startup and exposes them through public
 * static fields that activities and the widget read directly. The default shared preferences are
 * assigned first. Then the supported-apps database and the speech, notification and service
 * managers are created, a Bluetooth preference migration runs, and the mobile ads SDK is
 * initialized.
 */
package com.cyvitra.textdrive;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.cyvitra.textdrive.managers.BluetoothManager;
import com.cyvitra.textdrive.managers.ServiceManager;
import com.cyvitra.textdrive.managers.SupportedAppsManager;
import com.cyvitra.textdrive.managers.TDNotificationManager;
import com.cyvitra.textdrive.managers.TTSManager;

import java.util.HashSet;
import java.util.Set;

public class TextDriveApplication extends Application {

    public static TTSManager ttsManager;
    public static TDNotificationManager notificationManager;
    public static ServiceManager serviceManager;
    public static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();

        // updateBluetoothDevicesValues below reads this field, so it has to be set first.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SupportedAppsManager.getInstance().initSuppportedAppsDB(this);
        ttsManager = new TTSManager(this);
        notificationManager = new TDNotificationManager(this);
        serviceManager = new ServiceManager(this);
        updateBluetoothDevicesValues();

        // The completion listener is empty, so nothing in startup waits for ad initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    // migrates the old single-device preference to the "bt_devices" set
    private void updateBluetoothDevicesValues() {
        // A missing key yields the no-paired-devices string, so the block below is skipped both
        // when nothing was ever chosen and after the migration has removed the key.
        String bt_device_name = preferences.getString("bt_device_name", getString(R.string.no_paired_devices));
        if (!bt_device_name.equals(getString(R.string.no_paired_devices))) {
            Set<String> devicesSet = new HashSet<>();
            // The all-devices choice is expanded into the names of the devices paired at migration
            // time; devices paired later are not added to the set.
            if (bt_device_name.equals(getString(R.string.all_paired_devices))) {
                BluetoothManager bluetoothManager = new BluetoothManager();
                for (String deviceName : bluetoothManager.getPairedBTDevices()) {
                    devicesSet.add(deviceName);
                }
            } else {
                devicesSet.add(bt_device_name);
            }
            preferences.edit().putStringSet("bt_devices", devicesSet).apply();
            preferences.edit().remove("bluetooth_devices").apply();
            // Removing the old key sends later launches down the default path above, so the
            // migration runs at most once.
            preferences.edit().remove("bt_device_name").apply();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
