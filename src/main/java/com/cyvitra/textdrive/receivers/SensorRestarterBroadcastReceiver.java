/*
 * Restarts the Bluetooth activation service from any broadcast it receives, without checking the
 * intent action. The start goes through the shared service manager. It happens only when that
 * service is not already running, the bluetooth_sensor_mode preference is true and the premium
 * manager reports premium status.
 */
package com.cyvitra.textdrive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.BluetoothManager;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.services.BluetoothActivationService;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!new BluetoothManager().isMyServiceRunning(BluetoothActivationService.class, context))
        {
            if (TextDriveApplication.preferences.getBoolean("bluetooth_sensor_mode", false))
            {
                if (PremiumManager.getInstance().getPremiumStatus())
                {
                    TextDriveApplication.serviceManager.startBlueTooth();

                }
            }
        }
    }
}
