/*
 * Checks the Premium settings screen. Whether a purchase unlocks the two sensor modes depends on a
 * static paid flag in PlayBillingStandIn, which is set by reflection. The sensor modes start their
 * services only once the needed permissions exist. The driving sensor asks for overlay permission
 * through a popup, and declining keeps it off. It turns on when the activity resumes with overlay
 * drawing allowed and location already granted. Premium status is read from the PremiumManager
 * singleton and the mode flags from shared preferences.
 */
package com.cyvitra.textdrive.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import androidx.preference.CheckBoxPreference;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.services.BluetoothActivationService;
import com.cyvitra.textdrive.services.LocationService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import billing.PlayBillingStandIn;

public class PremiumTest extends SettingsScreenTest {

    @After
    public void billingUnpaid() {
        ReflectionHelpers.setStaticField(PlayBillingStandIn.class, "paid", false);
    }

    /**
     * The sensor modes and the subscribe button are always in opposite states: the sensors are
     * enabled only when unlocked, and subscribe is enabled only when locked.
     */
    private static void assertUnlocked(Premium premium, boolean unlocked) {
        assertEquals(unlocked, premium.findPreference("bluetooth_sensor_mode").isEnabled());
        assertEquals(unlocked, premium.findPreference("driving_sensor_mode").isEnabled());
        assertEquals(!unlocked, premium.findPreference("subscribe_pro").isEnabled());
    }

    @Test
    public void unpaidSubscriptionShowsErrorAndKeepsProLocked() {
        Premium premium = open(3);
        assertUnlocked(premium, false);
        premium.findPreference("subscribe_pro").performClick();
        idle();
        assertEquals(premium.getString(R.string.error_purchase_popup_message), popupText());
        assertFalse(PremiumManager.getInstance().getPremiumStatus());
        // The fragment is read again after the failed purchase, so the locked state is checked on
        // whatever is now shown.
        assertUnlocked(shown(), false);
    }

    @Test
    public void paidSubscriptionUnlocksPro() {
        // The flag is set before the click, so the purchase flow sees a paid result.
        ReflectionHelpers.setStaticField(PlayBillingStandIn.class, "paid", true);
        open(3).findPreference("subscribe_pro").performClick();
        idle();
        assertTrue(PremiumManager.getInstance().getPremiumStatus());
        assertUnlocked(shown(), true);
    }

    @Test
    public void premiumSensorsStartTheirServicesOncePermitted() {
        PremiumManager.getInstance().setPremiumOn();
        Premium premium = open(3);
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // Clears the services started during app start-up, so the next started service is the one
        // this click starts.
        host.clearStartedServices();
        premium.findPreference("bluetooth_sensor_mode").performClick();
        assertEquals(BluetoothActivationService.class.getName(), host.getNextStartedService().getComponent().getClassName());

        premium.findPreference("driving_sensor_mode").performClick();
        assertEquals(premium.getString(R.string.overlay_premission_message_drive), popupText());
        // The second button declines the overlay request, and the driving_sensor_mode preference
        // stays false.
        clickPopup(R.id.second_button);
        assertFalse(TextDriveApplication.preferences.getBoolean("driving_sensor_mode", true));

        // With overlay drawing allowed and both location permissions granted, the same click turns
        // the mode on directly, without a popup, and starts LocationService.
        ShadowSettings.setCanDrawOverlays(true);
        host.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        host.clearStartedServices();
        premium.findPreference("driving_sensor_mode").performClick();
        assertTrue(((CheckBoxPreference) premium.findPreference("driving_sensor_mode")).isChecked());
        assertTrue(TextDriveApplication.preferences.getBoolean("driving_sensor_mode", false));
        assertEquals(LocationService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void drivingSensorGoesOnWhenOverlayIsAllowedAndLocationWasGiven() {
        PremiumManager.getInstance().setPremiumOn();
        Premium premium = open(3);
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        host.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        premium.findPreference("driving_sensor_mode").performClick();
        // The first button opens the system overlay settings screen instead of turning the mode
        // on.
        clickPopup(R.id.first_button);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(TextDriveMain.Instance).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true); // allowed in the system screen, then back
        host.clearStartedServices();
        // Pausing and resuming gives the screen its resume callback. There the now-allowed overlay
        // switches the mode on and LocationService starts.
        app.pause().resume();
        assertTrue(((CheckBoxPreference) premium.findPreference("driving_sensor_mode")).isChecked());
        assertTrue(TextDriveApplication.preferences.getBoolean("driving_sensor_mode", false));
        assertEquals(LocationService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    }
}
