/*
 * Stops the app's background work on any broadcast it receives. The parser, responder and
 * Bluetooth services are stopped through the shared service manager. The voice controller service
 * is stopped only if it is running and its static instance is set.
 */
package com.cyvitra.textdrive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.misc.Utilities;
import com.cyvitra.textdrive.services.VoiceControllerService;

public class ShutdownReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        TextDriveApplication.serviceManager.stopParser();
        TextDriveApplication.serviceManager.stopResponder();
        TextDriveApplication.serviceManager.stopBlueTooth();
        if (Utilities.isMyServiceRunning(VoiceControllerService.class, context))
        {
            if (VoiceControllerService.instance != null) VoiceControllerService.instance.stopSelf();
        }
    }
}
