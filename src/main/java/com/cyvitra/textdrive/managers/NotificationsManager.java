/*
 * Builds notifications that reopen TextDriveMain and hands them to the alarm service for later
 * delivery through NotificationPublisher. Both use the context given at construction. The builder
 * returns null and the scheduler returns false, instead of throwing, when the context is null or a
 * call fails.
 */
package com.cyvitra.textdrive.managers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.notifications.NotificationPublisher;

public class NotificationsManager
{
	Context context;

	public NotificationsManager(Context c)
	{
		context = c;
	}

	public boolean scheduleNotification(Notification notification, int delay)
	{
		boolean result = false;
		if (context == null)
		{
			return result;
		}
		try
		{

			Intent notificationIntent = new Intent(context, NotificationPublisher.class);
			// Fixed id 1 and request code 100 with FLAG_UPDATE_CURRENT make every call reuse one
			// PendingIntent with new extras. AlarmManager replaces an existing alarm for the same
			// PendingIntent, so only the latest scheduled notification stays pending.
			notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
			notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context,
					100,
					notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// delay is in milliseconds on the wall clock, and RTC_WAKEUP wakes the device when the
			// alarm fires.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);

			result = true;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	public Notification getNotification(String title, String content, String ticker)
	{
		if (context == null)
		{
			return null;
		}
		try
		{
			Intent resultIntent = new Intent(context, TextDriveMain.class);

			// Places TextDriveMain's declared parent activities beneath it, so Back from the
			// opened screen goes through them.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(TextDriveMain.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
																			  PendingIntent.FLAG_UPDATE_CURRENT);
			return new NotificationCompat.Builder(context).setContentTitle(title)
					.setContentText(content)
					.setTicker(ticker)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentIntent(resultPendingIntent)
					.build();

		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void clearAllNotifications()
	{
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
