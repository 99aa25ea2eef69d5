package com.cyvitra.textdrive;

import android.provider.Settings;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.util.DataSource;

/**
 * TextDriveApplication as the host starts it: the device first gets what a phone has (a default
 * SMS app, Do-Not-Disturb off, playable raw sounds), then the app's own onCreate runs.
 */
public class HostApplication extends TextDriveApplication {

    public static final String DEFAULT_SMS_PACKAGE = "com.android.messaging";

    @Override
    public void onCreate() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(DEFAULT_SMS_PACKAGE);
        Settings.Global.putInt(getContentResolver(), "zen_mode", 0); // Do-Not-Disturb off
        for (int sound : new int[]{R.raw.activate, R.raw.deactivate}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        super.onCreate();
        // The app's servers can't be had here: its server setting points at the stand-in on this
        // machine (stubs/server/StandInServer.java), at -Dserver_host=... or else port 8080.
        preferences.edit().putString("server_host", System.getProperty("server_host", "http://127.0.0.1:8080")).apply();
    }
}
