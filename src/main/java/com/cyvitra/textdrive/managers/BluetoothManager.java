/*
 * Two stand-alone helpers: one checks the running services for a given class by name, the other
 * lists the names of bonded Bluetooth devices.
 */
package com.cyvitra.textdrive.managers;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothManager {


    public boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lifts the cap on how many running services are returned, so no entry
        // is cut off.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return paired bluetooth devices
     */
    public List<String> getPairedBTDevices()
    {
            // Returns an empty list rather than null when there is no adapter; names follow the
            // set's iteration order.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) // no Bluetooth on this device
                return new ArrayList<String>();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            List<String> devices = new ArrayList<String>();
            for (BluetoothDevice curr : pairedDevices)
                devices.add(curr.getName());
            return devices;


    }

}
