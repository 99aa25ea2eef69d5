/*
 * Builds notifications with NotificationsManager and schedules two in a row. Only one RTC_WAKEUP
 * alarm remains, set for the later delay counted from now. Firing the alarm's pending intent posts
 * the second notification under id 1. Sending that notification's content intent starts
 * TextDriveMain.
 */
package com.cyvitra.textdrive.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.cyvitra.textdrive.activities.TextDriveMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 18: a notification built by getNotification and scheduled by scheduleNotification is posted
 * by NotificationPublisher when the alarm fires; a tap on it opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {

    @Test
    public void scheduledNotificationIsPostedWhenAlarmFires() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        NotificationsManager notifications = new NotificationsManager(app);
        Notification first = notifications.getNotification("TextDrive", "Drive safe", "TextDrive");
        assertNotNull(first);
        assertTrue(notifications.scheduleNotification(first, 60_000));
        // Taken just before the second schedule, so the trigger should fall close to now plus
        // 120000 ms; the check below allows 5000 ms either way.
        long due = System.currentTimeMillis() + 120_000;
        assertTrue(notifications.scheduleNotification(
                notifications.getNotification("TextDrive", "Welcome back", "TextDrive"), 120_000));

        // The second schedule replaces the first alarm.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - due) < 5_000);

        // Sends the alarm's PendingIntent by hand and runs the looper, so the broadcast reaches
        // the receiver that posts the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager posted = shadowOf(app.getSystemService(NotificationManager.class));
        Notification shown = posted.getNotification(1);
        assertEquals("Welcome back", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Makes Robolectric check that a started activity is declared in the manifest, so the
        // content intent must resolve to a real activity.
        shadowApp.checkActivities(true);
        shown.contentIntent.send();
        assertEquals(TextDriveMain.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }
}
