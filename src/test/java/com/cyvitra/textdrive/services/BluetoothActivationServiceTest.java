/*
 * Robolectric tests that BluetoothActivationService turns TextDrive on when a chosen bonded device
 * connects, and off when it disconnects or the adapter turns off. The switching goes through the
 * main screen when one exists, and through the stored rememberState and TextDriveService when it
 * does not. setUp puts back the static flags and singleton fields these classes share, because
 * they outlive each test. It then bonds two devices and stores preferences with Bluetooth sensor
 * mode on, TextDrive inactive and only "carkit" chosen. Each test starts the service from the
 * intent the app itself issued, sends ACL broadcasts, and checks flags, preferences, toasts and
 * started services.
 */
package com.cyvitra.textdrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.PremiumManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Job 14: a chosen paired device (car kit) connecting and disconnecting turns TextDrive on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivationServiceTest {

    private Application app;
    private ShadowApplication shadowApp;
    private BluetoothDevice carKit;
    private BluetoothDevice headset;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Static fields survive between tests in one process, so each one is set back to its
        // starting value here.
        MainActivityFragment.isTextDriveActive = false;
        MainActivityFragment.isActive = false;
        MainActivityFragment.oldUnixTime = 0;
        TextDriveMain.Instance = null;
        BluetoothActivationService.instance = null;
        carKit = device("00:11:22:33:44:55", "CarKit");
        headset = device("66:77:88:99:AA:BB", "Headset");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(carKit);
        bonded.add(headset);
        // Both devices are bonded, so the headset is a known device that is simply not chosen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        // The chosen set holds "carkit" in lower case while the device is named CarKit; the first
        // test only passes if this entry is matched to that device.
        TextDriveApplication.preferences.edit().putBoolean("bluetooth_sensor_mode", true).putString("rememberState", "notactive")
                .putStringSet("bt_devices", Collections.singleton("carkit")).commit();
    }

    private static BluetoothDevice device(String address, String name) {
        // Builds a device with the given hardware address, and sets the display name on its
        // shadow.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void acl(String action, BluetoothDevice device) {
        // Sends the ACL broadcast with the device as EXTRA_DEVICE, then runs the main looper, so
        // receivers and anything they post have finished before the caller asserts.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service as Android starts it from the intent the app asked for. */
    private ServiceController<BluetoothActivationService> startedService() {
        // Takes the oldest start request still recorded, so earlier starts must already be used up
        // or cleared; if none is recorded, started is null and the next line throws.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(BluetoothActivationService.class.getName(), started.getComponent().getClassName());
        // Building from that exact intent keeps whatever the app put in it; startCommand(0, 1)
        // passes no flags and start id 1.
        return Robolectric.buildService(BluetoothActivationService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void chosenDeviceTogglesActivationThroughMainScreen() {
        PremiumManager.getInstance().setPremiumOn();
        ActivityController<TextDriveMain> main = Robolectric.buildActivity(TextDriveMain.class).setup();
        ServiceController<BluetoothActivationService> service = startedService();
        // The service must have moved itself to the foreground under notification id 2.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit);
        assertTrue(MainActivityFragment.isActive);
        assertEquals("TextDrive activated", ShadowToast.getTextOfLatestToast());

        // Set back to the zero that setUp gives it, so whatever the activation stored here plays
        // no part in the next broadcasts.
        MainActivityFragment.oldUnixTime = 0;
        // The headset is bonded but not chosen, so its disconnect leaves TextDrive on.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertTrue(MainActivityFragment.isActive);

        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, carKit);
        assertFalse(MainActivityFragment.isActive);
        assertEquals("TextDrive deactivated", ShadowToast.getTextOfLatestToast());
        main.destroy();
    }

    /**
     * Killed while sensor mode and premium hold, the service asks SensorRestarterBroadcastReceiver
     * to start it again; with no main screen the stored state and ServiceManager do the switching.
     */
    @Test
    public void killedServiceIsRestartedAndWorksWithoutMainScreen() {
        PremiumManager.getInstance().setPremiumOn();
        ActivityController<TextDriveMain> main = Robolectric.buildActivity(TextDriveMain.class).setup();
        ServiceController<BluetoothActivationService> service = startedService();
        // The main screen is gone before the service dies, so the later switching cannot go
        // through it.
        main.destroy();
        // Clearing here leaves the restart request as the only recorded start, which
        // startedService then checks is for this service.
        shadowApp.clearStartedServices();
        service.destroy();
        // Idling lets the restart request made on destroy go through before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        startedService();

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit);
        assertEquals("active", TextDriveApplication.preferences.getString("rememberState", null));
        assertEquals(TextDriveService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals("TextDrive activated", ShadowToast.getTextOfLatestToast());

        // A second connect while already active must start nothing more.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit);
        assertNull(shadowApp.getNextStartedService());

        // Turning the adapter off also switches TextDrive off, as the stored state and the toast
        // show.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notactive", TextDriveApplication.preferences.getString("rememberState", null));
        assertEquals("TextDrive deactivated", ShadowToast.getTextOfLatestToast());
    }

    /** A free user: the service stops itself, reacts to nothing, and is not restarted. */
    @Test
    public void freeUserServiceStopsItself() {
        PremiumManager.getInstance().setPremiumOff();
        // Cleared so that the final null check sees only starts made in this test.
        shadowApp.clearStartedServices();
        // Built without an intent and only created; with premium off, creation alone makes it call
        // stopSelf.
        ServiceController<BluetoothActivationService> service =
                Robolectric.buildService(BluetoothActivationService.class).create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit);
        assertEquals("notactive", TextDriveApplication.preferences.getString("rememberState", null));
        service.destroy();
        // An explicit broadcast to the restart receiver, as a destroyed service would send; for a
        // free user it must start nothing.
        app.sendBroadcast(new Intent(app, com.cyvitra.textdrive.receivers.SensorRestarterBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedService());
    }
}
