/*
 * Robolectric tests that LocationService, started through the app's ServiceManager, opens the
 * driving popup overlay when two GPS fixes show driving speed. It opens only while TextDrive is
 * inactive, overlay drawing is allowed, and the cool-down kept in
 * Utilities.unixTimeSecondsLastDrivingSensor has passed. The popup's left button activates
 * TextDrive, storing the active state and starting TextDriveService; the right button only closes
 * it. Fixes are built at chosen distances and times and fed in through the shadow location
 * manager, and the popup is looked up in the newest window view.
 */
package com.cyvitra.textdrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.misc.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * Job 15: two fixes that show driving speed open the driving_sensor_popup overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private Application app;
    private ShadowApplication shadowApp;
    private ShadowLocationManager locations;
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Location permissions are granted and overlay drawing is allowed by default; one test
        // takes the overlay right away again.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // Zero puts the last driving detection far in the past, so the cool-down cannot block the
        // first popup.
        Utilities.unixTimeSecondsLastDrivingSensor = 0;
        TextDriveMain.Instance = null;
        LocationService.instance = null;
        PremiumManager.getInstance().setPremiumOn();
        TextDriveApplication.preferences.edit().putBoolean("driving_sensor_mode", true)
                .putString("rememberState", "notactive").commit();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        // The service as Android starts it from the app's own ServiceManager.
        TextDriveApplication.serviceManager.startLocationService();
        // The service is built from the intent ServiceManager issued, so whatever it set reaches
        // onStartCommand.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    /** A GPS fix `metres` north of the first, `seconds` after the previous one. */
    private void fix(double metres, int seconds) {
        // Advancing the main looper clock first places this fix the given number of seconds after
        // the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // About 111 000 m per degree of latitude, so 120 m north adds roughly 0.00108 degrees.
        location.setLatitude(52.0 + metres / 111_000.0);
        location.setLongitude(5.0);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Runs the location callbacks before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View popup() {
        List<View> views = windows.getViews();
        // Only the newest window is searched, so null means either no window at all or a newest
        // window without listenerRoot.
        return views.isEmpty() ? null : views.get(views.size() - 1).findViewById(R.id.listenerRoot);
    }

    @Test
    public void drivingSpeedOpensPopupAndActivateActivates() {
        fix(0, 1);
        // From 0 m to 120 m in 10 s is 12 m/s, about 43 km/h, which the service must treat as
        // driving.
        fix(120, 10);
        View popup = popup();
        assertTrue(popup != null);

        // The left button activates: the popup closes, the state becomes active and
        // TextDriveService is started.
        popup.findViewById(R.id.left_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popup());
        assertEquals("active", TextDriveApplication.preferences.getString("rememberState", null));
        assertEquals(TextDriveService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    /** Slow movement, or driving while already active, opens nothing; Cancel closes the popup. */
    @Test
    public void slowOrLateFixesOpenNothingAndCancelCloses() {
        fix(0, 1);
        // 60 m in 10 s is 6 m/s, about 22 km/h, too slow to open the popup.
        fix(60, 10);
        assertNull(popup());
        TextDriveApplication.preferences.edit().putString("rememberState", "active").commit();
        // From 60 m to 180 m is again 120 m in 10 s, but the stored state is active, so nothing
        // opens.
        fix(180, 10);
        assertNull(popup());

        TextDriveApplication.preferences.edit().putString("rememberState", "notactive").commit();
        fix(300, 10);
        View popup = popup();
        assertTrue(popup != null);
        // The right button closes the popup without changing the state or starting a service.
        popup.findViewById(R.id.right_btn).performClick();
        assertNull(popup());
        assertEquals("notactive", TextDriveApplication.preferences.getString("rememberState", null));
        assertNull(shadowApp.getNextStartedService());
    }

    /** No overlay permission: nothing shown; once granted it shows, and again after the 30 s cool-down. */
    @Test
    public void popupComesWithPermissionAndAgainAfterCoolDown() {
        ShadowSettings.setCanDrawOverlays(false);
        fix(0, 1);
        fix(120, 10);
        assertNull(popup());

        ShadowSettings.setCanDrawOverlays(true);
        // Moving the stored time back 31 s puts the last detection beyond the 30 s cool-down
        // without any waiting.
        Utilities.unixTimeSecondsLastDrivingSensor -= 31; // half a minute later
        fix(240, 10);
        assertTrue(popup() != null);
        popup().findViewById(R.id.right_btn).performClick();
        // Moved back again, so the next driving fix also falls outside the cool-down.
        Utilities.unixTimeSecondsLastDrivingSensor -= 31;
        fix(360, 10);
        assertTrue(popup() != null);
    }
}
