/*
 * Sends the system shutdown broadcast twice, first with nothing running and then after starting
 * the app's services, and checks which services stop. For the first broadcast, the static running
 * flags and service instances are cleared, so nothing is stopped. Then premium and the Bluetooth
 * sensor preference are turned on, so starting TextDriveMain starts BluetoothActivationService.
 * The activate button starts TextDriveService, and VoiceControllerService is created directly. All
 * three are reported as running through the ActivityManager shadow. The second broadcast must stop
 * the responder and the Bluetooth service, take both out of the foreground, and make the voice
 * controller stop itself.
 */
package com.cyvitra.textdrive.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.services.BluetoothActivationService;
import com.cyvitra.textdrive.services.TextDriveService;
import com.cyvitra.textdrive.services.VoiceControllerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 17: the phone shutting down stops the responder, the Bluetooth service and the voice
 * controller.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutdownReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    private void shutdown() {
        // The broadcast is delivered once the main looper runs, so the receiver has acted by the
        // time shutdown returns.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends android.app.Service> ServiceController<T> start(Class<T> service) {
        // Takes the next service start intent from the queue and checks that it names the expected
        // class, so calls must follow the order in which the app starts services.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Builds the service with that intent and runs onCreate and then onStartCommand with flags
        // 0 and start id 1.
        return Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    @Test
    public void shutdownStopsRunningServices() {
        ShadowSettings.setCanDrawOverlays(true);
        // Clears static state that earlier work may have left, so the first broadcast finds
        // nothing marked as running.
        MainActivityFragment.isTextDriveActive = false;
        MainActivityFragment.oldUnixTime = 0;
        TextDriveService.instance = null;
        BluetoothActivationService.instance = null;
        VoiceControllerService.instance = null;
        shutdown();
        // With the statics cleared, the receiver stops nothing and the stopped-service queue stays
        // empty.
        assertNull(shadowApp.getNextStoppedService());

        PremiumManager.getInstance().setPremiumOn();
        TextDriveApplication.preferences.edit().putBoolean("bluetooth_sensor_mode", true).commit();
        TextDriveMain main = Robolectric.buildActivity(TextDriveMain.class).setup().get();
        ServiceController<BluetoothActivationService> bluetooth = start(BluetoothActivationService.class);
        main.findViewById(R.id.ActivateBtn).performClick();
        ServiceController<TextDriveService> responder = start(TextDriveService.class);
        ServiceController<VoiceControllerService> voice = Robolectric.buildService(VoiceControllerService.class).create();
        // The voice controller is not stopped before the broadcast, so the later check proves that
        // the shutdown stopped it.
        assertFalse(shadowOf(voice.get()).isStoppedBySelf());
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : new Class<?>[]{TextDriveService.class, BluetoothActivationService.class, VoiceControllerService.class}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        // Lists all three services as running for any code that asks ActivityManager which
        // services are running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);

        shutdown();
        // The stops are read in queue order: TextDriveService first, then
        // BluetoothActivationService.
        assertEquals(TextDriveService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(BluetoothActivationService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(responder.get()).isForegroundStopped());
        assertTrue(shadowOf(bluetooth.get()).isForegroundStopped());
        assertTrue(shadowOf(voice.get()).isStoppedBySelf());
    }
}
