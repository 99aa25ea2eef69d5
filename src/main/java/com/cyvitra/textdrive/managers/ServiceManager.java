/*
 * Starts and stops TextDriveService, BluetoothActivationService and LocationService, choosing the
 * calls by API level. From API 26 each service is started as a foreground service. Below that,
 * plain startService is used, the responder shows its own notification, and Bluetooth adds a
 * restart alarm. Each method that starts or stops a service ends by resetting the app badge to
 * zero.
 */
package com.cyvitra.textdrive.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.receivers.SensorRestarterBroadcastReceiver;
import com.cyvitra.textdrive.services.BluetoothActivationService;
import com.cyvitra.textdrive.services.LocationService;
import com.cyvitra.textdrive.services.TextDriveService;

public class ServiceManager
{

	private final Context context;
	private Intent btService;

	public ServiceManager(Context context)
	{
		this.context = context;
	}


	public void startParser()
	{
	}

	public void startResponder()
	{
		Intent msgService = new Intent(context, TextDriveService.class);
		// From API 26 a background start must use startForegroundService. The service then has to
		// call startForeground within a few seconds, or the system stops it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			context.startForegroundService(msgService);
		}
		else
		{
			// Below API 26 the app's notification manager shows the old-style notification here,
			// and stopResponder hides it again.
			TextDriveApplication.notificationManager.showOldNotification();
			context.startService(msgService);
		}

		MainActivityFragment.setBadge(context, 0);
	}

	public void startBlueTooth()
	{
		// Nothing is started or scheduled when the service is already running; only the badge
		// reset below still happens.
		boolean alreadyRunning = new BluetoothManager().isMyServiceRunning(BluetoothActivationService.class, context);

		if (!alreadyRunning)
		{
			btService = new Intent(context, BluetoothActivationService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				context.startForegroundService(btService);
			}
			else
			{
				context.startService(btService);

				// FLAG_NO_CREATE only looks up an existing broadcast for the alarm's request code
				// 1234 and returns null if there is none, creating nothing.
				boolean alarmUp = (PendingIntent.getBroadcast(
						context,
						1234,
						new Intent(context, SensorRestarterBroadcastReceiver.class),
						PendingIntent.FLAG_NO_CREATE) != null);

				if (!alarmUp)
				{
					Intent i = new Intent(context, SensorRestarterBroadcastReceiver.class);
					PendingIntent pi = PendingIntent.getBroadcast(context, 1234, i, 0);
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					// Fires SensorRestarterBroadcastReceiver at once and then every 5000 ms of
					// elapsed time, waking the device. Request code 1234 matches the lookup above,
					// so a later call finds this alarm and does not add another.
					am.setRepeating(
							AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime(),
							5000,
							pi);
				}
			}
		}

		MainActivityFragment.setBadge(context, 0);
	}

	public void startLocationService()
	{
		Intent locIntent = new Intent(context, LocationService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			context.startForegroundService(locIntent);
		}
		else
		{
			context.startService(locIntent);
		}

		MainActivityFragment.setBadge(context, 0);
	}

	public void stopLocationService()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// From API 26 the service is stopped only while its static instance is set, and
			// stopForeground(true) removes its notification first. Below API 26, stopService is
			// called unconditionally.
			if (LocationService.instance != null)
			{
				LocationService.instance.stopForeground(true);
				context.stopService(new Intent(context, LocationService.class));
			}
		}
		else
		{
			context.stopService(new Intent(context, LocationService.class));
		}

		MainActivityFragment.setBadge(context, 0);
	}

	public void stopParser()
	{
	}

	public void stopResponder()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (TextDriveService.instance != null)
			{
				TextDriveService.instance.stopForeground(true);
				context.stopService(new Intent(context, TextDriveService.class));
			}
		}
		else
		{
			TextDriveApplication.notificationManager.hideOldNotification();
			context.stopService(new Intent(context, TextDriveService.class));
		}

		MainActivityFragment.setBadge(context, 0);
	}

	public void stopBlueTooth()
	{

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (BluetoothActivationService.instance != null)
			{
				BluetoothActivationService.instance.stopForeground(true);
				context.stopService(new Intent(context, BluetoothActivationService.class));
			}
		}
		else
		{
			context.stopService(new Intent(context, BluetoothActivationService.class));
		}

		MainActivityFragment.setBadge(context, 0);
	}
}
