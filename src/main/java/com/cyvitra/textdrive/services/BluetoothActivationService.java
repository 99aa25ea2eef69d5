/*
 * Watches Bluetooth broadcasts and toggles TextDrive between its active and not-active states when
 * a device that is both paired and listed in the "bt_devices" preference connects or disconnects.
 * Two receivers, registered in onCreate, call deviceConnected or deviceDisconnected. These set a
 * one-shot flag and hand off to eventWithLiveActivity when TextDriveMain.Instance exists, or to
 * eventWithNullActivity otherwise, and both handlers clear the flags afterwards. Every entry point
 * goes through isBtSensorIsOn, which also unregisters the receivers and stops the service once the
 * sensor preference or premium status is off. While the sensor stays on, onDestroy broadcasts to
 * SensorRestarterBroadcastReceiver.
 */
package com.cyvitra.textdrive.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.BluetoothManager;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.misc.Utilities;
import com.cyvitra.textdrive.receivers.SensorRestarterBroadcastReceiver;

import java.util.Set;

@SuppressWarnings("deprecation")
public class BluetoothActivationService extends Service {

    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy, so it is non-null only while
     * the service exists.
     */
    public static BluetoothActivationService instance;
    /**
     * One-shot flags that tell the event handlers whether a connect or a disconnect is being
     * processed; both handlers reset both flags to false when they finish.
     */
    public boolean deviceConnected = false;
    public boolean deviceDisconnected = false;
    // BroadcastReceiver - Device Connected/Disconnected
    private final BroadcastReceiver bluetoothConnDisconnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACL broadcasts carry no connection-state extra, so they arrive here as ERROR and are
            // handled by the action switch further down.
            final int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                    BluetoothAdapter.ERROR);
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceName = device.getName();

            boolean isDeviceNameInPairedBTDeviceList = false;
            // Device matching is by name, not address, and ignores case, so two devices with the
            // same name are treated alike; a null or empty name never matches.
            for (String BTdevice : new BluetoothManager().getPairedBTDevices()) {
                if (!Utilities.isNullOrEmpty(BTdevice) &&
                        !Utilities.isNullOrEmpty(deviceName) &&
                        BTdevice.toLowerCase().equals(deviceName.toLowerCase())) {
                    isDeviceNameInPairedBTDeviceList = true;
                    break;
                }
            }

            // isBtSensorIsOn is evaluated first, so even a non-matching device stops the service
            // when the sensor has been turned off.
            if (!isBtSensorIsOn() || !isDeviceNameInPairedBTDeviceList) {
                return;
            }

            // The selected devices are a subset of the paired ones; a missing or empty set means
            // none is chosen, so no event is raised.
            Set<String> deviceSet = TextDriveApplication.preferences.getStringSet("bt_devices", null);
            if (deviceSet == null || deviceSet.size() == 0) return;

            boolean isSelectedDevice = false;
            for (String s : deviceSet) {
                if (!Utilities.isNullOrEmpty(s) &&
                        !Utilities.isNullOrEmpty(deviceName) &&
                        s.toLowerCase().equals(deviceName.toLowerCase())) {
                    isSelectedDevice = true;
                    break;
                }
            }

            if (!isSelectedDevice) return;

            // A definite connected or disconnected state returns here, so the action switch only
            // sees ACL intents or intermediate states; an intermediate state arrives with
            // ACTION_CONNECTION_STATE_CHANGED, which matches neither case and is ignored.
            switch (connectionState) {

                case BluetoothAdapter.STATE_DISCONNECTED: {
                    deviceDisconnected();
                    return;
                }
                case BluetoothAdapter.STATE_CONNECTED: {
                    deviceConnected();
                    return;
                }
                default:
                    break;
            }
            if (action == null)
                return;

            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    deviceConnected();
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    deviceDisconnected();
                    break;
            }
        }
    };
    /**
     * Inner broadcast receiver for BT disconnection events
     */
    private final BroadcastReceiver bluetoothStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isBtSensorIsOn()) return;

            // Only an adapter switched off is handled, and it counts as a disconnect without any
            // device check.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_OFF:
                        deviceDisconnected();
                        break;
                }
            }
        }
    };

    /**
     * Both entry points pick a handler by whether the main activity currently exists.
     */
    public void deviceConnected() {
        deviceConnected = true;

        if (TextDriveMain.Instance != null)
            eventWithLiveActivity();
        else
            eventWithNullActivity();
    }

    public void deviceDisconnected() {
        deviceDisconnected = true;

        if (TextDriveMain.Instance != null)
            eventWithLiveActivity();
        else
            eventWithNullActivity();
    }

    /**
     * Returns true only when "bluetooth_sensor_mode" is on and premium is active; otherwise it
     * shuts the service down as a side effect before returning false.
     */
    private boolean isBtSensorIsOn() {

        if (TextDriveApplication.preferences.getBoolean("bluetooth_sensor_mode", false) && PremiumManager.getInstance().getPremiumStatus()) {
            return true;
        }

        //StopThisService
        stopBroadcastReceivers();
        stopSelf();
        return false;
    }

    @Override
    public void onCreate() {
        // Assigned before the sensor check, so instance is set even when the service stops itself
        // immediately.
        instance = BluetoothActivationService.this;

        if (!isBtSensorIsOn()) return;

        createIntentFilterForBroadcastReceivers();

        // Without a live activity, the pending restart alarm is cancelled.
        if (TextDriveMain.Instance == null)
            killBackgroundReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        instance = BluetoothActivationService.this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification ID 2 keeps this notification apart from LocationService's ID 1.
            startForeground(2, TextDriveApplication.notificationManager.getBtNotification());
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    public void eventWithLiveActivity() {

        // if not active & connected | active & disconnected
        if ((!MainActivityFragment.isActive && deviceConnected) || (MainActivityFragment.isActive && deviceDisconnected)) {
            // The flag is true only for the duration of activateResponse, so that call can tell it
            // was triggered from here; it is reset right after.
            MainActivityFragment.isFromBtService = true;
            TextDriveMain.Instance.activateResponse(null, Utilities.CameFromActivate.BLUETOOTH);
            MainActivityFragment.isFromBtService = false;

            // The handler acts only when the state would actually flip (connect while inactive,
            // disconnect while active), so in the else branch the event is a disconnect.
            if (deviceConnected)
                Toast.makeText(this, "TextDrive " + getString(R.string.activated), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "TextDrive " + getString(R.string.deactivated), Toast.LENGTH_LONG).show();
        }

        // Cleared on every path, including when no toggle happened, so a stale flag cannot leak
        // into the next event.
        deviceConnected = false;
        deviceDisconnected = false;
    }

    public void eventWithNullActivity() {

        // With no activity, the persisted "rememberState" string ("notactive" by default) stands
        // in for the fragment's isActive.
        if ((TextDriveApplication.preferences.getString("rememberState", "notactive").equals("notactive") && deviceConnected)
                || (TextDriveApplication.preferences.getString("rememberState", "notactive").equals("active") && deviceDisconnected)) {

            if (deviceConnected) {
                final MediaPlayer activateSound = MediaPlayer.create(this, R.raw.activate);
                if (activateSound != null && !TextDriveApplication.preferences.getBoolean("mute_app_sounds", false)) {
                    activateSound.start();
                }
                // Waits 500 ms, then polls every 50 ms until playback ends before releasing the
                // player. When sounds are muted the player never plays, so it is released after
                // the first 500 ms.
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            sleep(500);
                            if (activateSound != null) {
                                while (activateSound.isPlaying())
                                    sleep(50);
                                activateSound.release();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
                // The new state is saved before the responder and parser start, so later events
                // compare against "active".
                TextDriveApplication.preferences.edit().putString("rememberState", "active").apply();
                TextDriveApplication.serviceManager.startResponder();
                TextDriveApplication.serviceManager.startParser();
                Toast.makeText(this, "TextDrive " + getString(R.string.activated), Toast.LENGTH_LONG).show();
            } else {
                final MediaPlayer deactivateSound = MediaPlayer.create(this, R.raw.deactivate);

                if (deactivateSound != null && !TextDriveApplication.preferences.getBoolean("mute_app_sounds", false)) {
                    // The deactivation sound plays at half volume on both channels.
                    deactivateSound.setVolume(0.5f, 0.5f);
                    deactivateSound.start();
                }
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            sleep(500);
                            if (deactivateSound != null) {
                                while (deactivateSound.isPlaying())
                                    sleep(50);
                                deactivateSound.release();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
                TextDriveApplication.preferences.edit().putString("rememberState", "notactive").apply();
                TextDriveApplication.serviceManager.stopResponder();
                TextDriveApplication.serviceManager.stopParser();
                Toast.makeText(this, "TextDrive " + getString(R.string.deactivated), Toast.LENGTH_LONG).show();
            }
        }

        deviceConnected = false;
        deviceDisconnected = false;
    }

    @Override
    public void onDestroy() {

        // While the sensor is still on, a restart broadcast is sent and the pending restart alarm
        // is then cancelled.
        if (isBtSensorIsOn()) {
            Intent broadcastIntent = new Intent(getApplicationContext(), SensorRestarterBroadcastReceiver.class);
            sendBroadcast(broadcastIntent);
            killBackgroundReceiver();
        }

        stopSelf();
        // If isBtSensorIsOn has already unregistered the receivers, this second attempt throws,
        // and stopBroadcastReceivers catches it.
        stopBroadcastReceivers();
        instance = null;
        super.onDestroy();
    }

    private void killBackgroundReceiver() {
        Intent i = new Intent(getApplicationContext(), SensorRestarterBroadcastReceiver.class);
        // cancel only removes an alarm whose PendingIntent matches this one by intent and request
        // code 1234.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 1234, i, 0);
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates intent filters for both bluetooth broadcast receivers
     */
    private void createIntentFilterForBroadcastReceivers() {

        // Any registration failure is logged and leaves the service running without receivers.
        try {

            // The first receiver handles per-device connection and ACL events; the second handles
            // the adapter's on/off state.
            IntentFilter conn = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            conn.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            conn.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(bluetoothConnDisconnReceiver, conn);

            IntentFilter disconn = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothStateChangedReceiver, disconn);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters broadcast receivers
     */
    private void stopBroadcastReceivers() {

        // unregisterReceiver throws for a receiver that is not registered, for example after
        // onCreate returned early or on a second call; the catch absorbs that.
        try {

            if (bluetoothStateChangedReceiver != null) {
                this.unregisterReceiver(bluetoothStateChangedReceiver);
            }

            if (bluetoothConnDisconnReceiver != null) {
                this.unregisterReceiver(bluetoothConnDisconnReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
