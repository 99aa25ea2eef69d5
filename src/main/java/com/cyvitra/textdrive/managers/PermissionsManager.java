/*
 * Checks and requests the runtime permissions and special access the app uses: SMS, contacts,
 * phone state, location, microphone, overlay drawing and notification listener access. The check
 * methods return booleans at once. The request methods start system dialogs or settings screens,
 * and their answers arrive later in the calling activity's result callbacks, keyed by the codes
 * here or in MainActivityFragment. continueToNextVCPermission chains two steps: it waits on a
 * background thread for overlay access, then asks for the microphone.
 */
package com.cyvitra.textdrive.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.settings.Speech;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Singleton for permission checks and requests. The codes below are what result handlers must
 * match.
 */
public class PermissionsManager
{
	/**
	 * Request codes passed to requestPermissions; each answer comes back carrying the same code.
	 */
	public static final int MIC_PERMISSION = 102;
	public static final int ALL_PERMISSIONS = 103;
	public static final int LOG_CALLS_PERMISSION = 104;
	public static final int LOC_PERMISSION = 111;
	private static PermissionsManager instance;

	/**
	 * Request code for the notification listener settings screen; it is private, so handlers
	 * outside this class cannot refer to it by name.
	 */
	private static final int OPEN_NOTIFICATION_ACCESS_RESULT = 505;


	public static PermissionsManager getInstance()
	{
		if (instance == null)
		{
			instance = new PermissionsManager();
		}
		return instance;
	}


	public boolean canDrawOverlays(Context c)
	{
		// Overlay permission is a settings toggle from API 23 on; below that level this returns
		// false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.canDrawOverlays(c);
		}
		return false;
	}

	public boolean checkIfLocationGranted(Context c)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Fine and coarse location must both be granted, because any missing one is collected
			// and makes the result false. Below API 23 the result is also false.
			String[] locPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
												   Manifest.permission.ACCESS_FINE_LOCATION};
			List<String> permissions = new ArrayList<>();
			for (int i = 0; i < locPermissions.length; ++i)
			{
				String p = locPermissions[i];
				int permissionCheck = ContextCompat.checkSelfPermission(c, p);

				if (permissionCheck != PackageManager.PERMISSION_GRANTED)
				{
					permissions.add(p);
				}
			}

			return permissions.isEmpty();
		}
		return false;

	}

	public void checkPermissionForLocation(Activity c)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Fine and coarse location are requested separately, each only if it is missing, and
			// both use LOC_PERMISSION.
			int permissionCheck = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOC_PERMISSION);
			}

			permissionCheck = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(
						c,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						LOC_PERMISSION);
			}
		}
	}

	public boolean checkIfRecordingGranted(Context c)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Follows the same missing-list pattern as the location check, with the microphone as
			// the only entry.
			String[] micPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
			List<String> permissions = new ArrayList<>();
			for (int i = 0; i < micPermissions.length; ++i)
			{
				String p = micPermissions[i];
				int permissionCheck = ContextCompat.checkSelfPermission(c, p);

				if (permissionCheck != PackageManager.PERMISSION_GRANTED)
				{
					permissions.add(p);
				}
			}

			return permissions.isEmpty();
		}
		return false;

	}

	public void checkPermissionForOverlayNoMic(Activity c)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Opens the system overlay settings page for this package. It differs from
			// checkPermissionForOverlay only in the request code the activity gets back.
			Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								  Uri.parse("package:" + c.getBaseContext().getPackageName()));
			c.startActivityForResult(i, MainActivityFragment.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE_NO_MIC);
		}
	}

	public void checkPermissionForOverlay(Activity c)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								  Uri.parse("package:" + c.getBaseContext().getPackageName()));
			c.startActivityForResult(i, MainActivityFragment.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
		}
	}

	public void checkPermissionForVoiceRecord(Activity c)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int permissionCheck = ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION);
			}
		}
	}


	public void checkPermissionForModifyVoiceRecord(Activity c)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int permissionCheck = ContextCompat.checkSelfPermission(c, Manifest.permission.MODIFY_AUDIO_SETTINGS);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				// Shares MIC_PERMISSION with the microphone request, so both results reach the same
				// handler branch.
				ActivityCompat.requestPermissions(c,
												  new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS},
												  MIC_PERMISSION);
			}
		}
	}

	/**
	 * Requests only the missing ones in a single batch under ALL_PERMISSIONS. Returns
	 * false until all four are granted, with no API level check.
	 */
	public boolean checkPermissions(Activity c)
	{
		String[] requestPermissions = new String[]{Manifest.permission.SEND_SMS,
												   Manifest.permission.RECEIVE_SMS,
												   Manifest.permission.READ_CONTACTS,
												   Manifest.permission.READ_PHONE_STATE};
		List<String> permissions = new ArrayList<>();
		for (int i = 0; i < requestPermissions.length; ++i)
		{
			String p = requestPermissions[i];
			int permissionCheck = ContextCompat.checkSelfPermission(c.getBaseContext(), p);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				permissions.add(p);
			}
		}

		if (!permissions.isEmpty())
		{
			ActivityCompat.requestPermissions(c, permissions.toArray(new String[permissions.size()]), ALL_PERMISSIONS);
			return false;
		}

		return true;
	}

	public boolean isNotificationAccessGiven(Context c)
	{
		boolean granted = false;
		// Access counts as granted when any enabled listener package name contains this app's
		// package name as a substring, not only on an exact match.
		Set<String> pkgNames = NotificationManagerCompat.getEnabledListenerPackages(c);
		for(String pkgName: pkgNames)
		{
			if(pkgName.contains(c.getPackageName()))
			{
				granted = true;
			}
		}

		return granted;

	}

	public void getNotificationAccess(final Activity c)
	{
		// Any exception while building or opening the popup is discarded, which leaves no popup
		// and no change to the flag.
		try
		{
			// Both buttons set "asked_for_notification_access", so the flag records that the user
			// was asked, whatever the answer. Only OK opens the listener settings screen.
			GenericPopup popup = GenericPopup.getTwoButtonsPopup(
					c,
					"TextDrive",
					c.getString(R.string.read_everything_popup_message),
					c.getString(R.string.ok_btn),
					new Callable<Void>()
					{
						@Override
						public Void call() throws Exception
						{
							c.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), OPEN_NOTIFICATION_ACCESS_RESULT);
							TextDriveApplication.preferences.edit().putBoolean("asked_for_notification_access", true).apply();
							return null;
						}
					},
					c.getString(R.string.cancel_btn),
					new Callable<Void>()
					{
						@Override
						public Void call() throws Exception
						{
							TextDriveApplication.preferences.edit().putBoolean("asked_for_notification_access", true).apply();
							return null;
						}
					}
			);

			if (popup != null)
			{
				popup.setActivity(c);
				popup.open();
			}
		}
		catch (Exception e) {}
	}

	public void continueToNextVCPermission(final Activity context)
	{
		// The wait runs on its own thread, so the UI thread stays free while the user is in the
		// overlay settings screen.
		final Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Polls every 100 ms, with the timeout counted in whole seconds. Starting at
					// 10.9 s, startTime is 10 and the loop quits once the clock reads 16 s, about
					// 5.1 s later. Starting at 10.0 s, it waits a full 6 s.
					long startTime = (System.currentTimeMillis() / 1000);

					do
					{
						Thread.sleep(100);
						if (((System.currentTimeMillis() / 1000) - startTime) > 5)
						{
							// On timeout nothing is requested and the Speech flag below stays
							// unchanged.
							return;
						}
					} while (!PermissionsManager.getInstance().canDrawOverlays(context));

					// The microphone request is posted to the activity's UI thread instead of
					// being made from this polling thread.
					context.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							PermissionsManager.getInstance().checkPermissionForVoiceRecord(context);
							Speech.cameFromVoiceReadoutRequest = true;
						}
					});
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		};

		try
		{
			t.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


}
