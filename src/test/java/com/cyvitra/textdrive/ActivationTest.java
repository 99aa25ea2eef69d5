package com.cyvitra.textdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.speech.tts.TextToSpeech;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.AdmobManager;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.misc.Utilities;
import com.cyvitra.textdrive.services.TextDriveService;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Jobs 2 and 3 (and the interstitial of job 22): the main screen's Activate button and "say again".
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private Application app;
    private TextDriveMain main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivityFragment.isTextDriveActive = false;
        MainActivityFragment.oldUnixTime = 0;
        TextDriveService.instance = null;
        Utilities.unixTimeSecondsLastInterstitial = 0;
        AdmobManager.getInstance().onDestroy();
        // the banner is decided at the app's first ad call, as on a fresh process
        ReflectionHelpers.setStaticField(AdmobManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AdmobManager.class, "initBannerShow", true);
        main = Robolectric.buildActivity(TextDriveMain.class).setup().get();
    }

    /** Runs the main looper until condition holds (background threads of the app post to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long widgetUpdates() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).count();
    }

    private static InterstitialAd interstitial() {
        return ReflectionHelpers.getStaticField(AdmobManager.class, "mInterstitialAd");
    }

    private int buttonImage() {
        ImageButton button = main.findViewById(R.id.ActivateBtn);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void activateThenDeactivate() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        long widgetUpdatesBefore = widgetUpdates();
        main.findViewById(R.id.ActivateBtn).performClick();

        assertEquals("active", TextDriveApplication.preferences.getString("rememberState", ""));
        assertTrue(TextDriveApplication.preferences.getLong("last_activation_time", 0) > 0);
        assertEquals(R.drawable.mainactiveon, buttonImage());
        assertTrue(widgetUpdates() > widgetUpdatesBefore);
        assertTrue(interstitial().isLoaded());
        Intent started = shadowApp.getNextStartedService();
        assertEquals(TextDriveService.class.getName(), started.getComponent().getClassName());
        ServiceController<TextDriveService> service = Robolectric.buildService(TextDriveService.class, started).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(5, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("TextDrive " + app.getString(R.string.is_running), foreground.extras.getString(Notification.EXTRA_TEXT));
        // every notification of the app opens its main screen when tapped
        for (Notification n : new Notification[]{foreground, TextDriveApplication.notificationManager.getParserNotification(),
                TextDriveApplication.notificationManager.getLocNotification(), TextDriveApplication.notificationManager.getBtNotification()}) {
            assertEquals(TextDriveMain.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }

        MainActivityFragment.oldUnixTime = 0;
        widgetUpdatesBefore = widgetUpdates();
        main.findViewById(R.id.ActivateBtn).performClick();

        assertEquals("notactive", TextDriveApplication.preferences.getString("rememberState", ""));
        assertEquals(R.drawable.mainactiveoff, buttonImage());
        assertTrue(widgetUpdates() > widgetUpdatesBefore);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(TextDriveService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        waitFor(() -> !interstitial().isLoaded()); // shown
    }

    @Test
    public void mutePhoneSoundsSilencesRingAndNotificationsWhileActive() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        TextDriveApplication.preferences.edit().putBoolean("mute_phone_sounds", true).commit();

        main.findViewById(R.id.ActivateBtn).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        MainActivityFragment.oldUnixTime = 0;
        main.findViewById(R.id.ActivateBtn).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void doNotDisturbBlocksActivation() {
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        main.findViewById(R.id.ActivateBtn).performClick();

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertEquals("notactive", TextDriveApplication.preferences.getString("rememberState", "notactive"));
        assertFalse(MainActivityFragment.isTextDriveActive);
        assertEquals(R.drawable.mainactiveoff, buttonImage());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void sayAgainSpeaksLastMessage() throws Exception {
        TextToSpeech tts = TextDriveApplication.ttsManager.tts;
        ShadowTextToSpeech shadowTts = shadowOf(tts);
        shadowTts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        TextDriveApplication.preferences.edit().putString("lastMessage", "Message from: Dana: on my way").commit();

        main.findViewById(R.id.sayAgainBtn).performClick();
        waitFor(() -> shadowTts.getSpokenTextList().contains("Message from: Dana: on my way"));

        TextDriveApplication.preferences.edit().putBoolean("enable_say_again", false).putString("lastMessage", "other").commit();
        main.findViewById(R.id.sayAgainBtn).performClick();
        Thread.sleep(500);
        assertFalse(shadowTts.getSpokenTextList().contains("other"));
    }

    @Test
    public void adsOnlyForFreeUsers() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        PremiumManager.getInstance().setPremiumOn();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        main.findViewById(R.id.ActivateBtn).performClick();
        assertEquals("active", TextDriveApplication.preferences.getString("rememberState", ""));
        assertNull(interstitial());
    }
}
