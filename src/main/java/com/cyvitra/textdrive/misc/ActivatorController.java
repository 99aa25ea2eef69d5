/*
 * Requests turning TextDrive on or off when a sensor device connects or disconnects, but only if
 * that changes the current state. Each entry point sets its flag and then dispatches on whether a
 * main activity exists. With one, the fragment's isActive flag decides and the request goes to
 * that activity. Without one, the stored "rememberState" value decides, and this class plays a
 * sound, saves the new state and starts or stops the responder and parser itself. Both handlers
 * clear both flags before returning.
 */
package com.cyvitra.textdrive.misc;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.TextDriveMain;

public class ActivatorController {

    /**
     * Set by the entry points just before dispatch and reset to false by whichever handler runs,
     * so they only describe the event being handled; when choosing the message, a true
     * deviceConnected wins.
     */
    public boolean deviceConnected = false;
    public boolean deviceDisconected = false;

    /**
     * A null ctx is accepted; the handlers then skip sounds and toasts.
     */
    public void deviceConnected(Context ctx, Utilities.CameFromActivate cameFrom) {
        deviceConnected = true;
        if(TextDriveMain.Instance!=null) {
            eventWithLiveActivity(ctx);
        } else {
            eventWithNullActivity(ctx);
        }
    }

    public void deviceDisconnected(Context ctx, Utilities.CameFromActivate cameFrom) {
        deviceDisconected = true;
        if(TextDriveMain.Instance!=null) {
            eventWithLiveActivity(ctx);
        } else {
            eventWithNullActivity(ctx);
        }
    }

    //************************************************************************//
    //**************Condition 1: Main Activity is live!************************//
    //************************************************************************//
    public void eventWithLiveActivity(Context ctx) {
        // Acts only on a real change. For example, a connect while isActive is already true
        // matches neither half, so nothing is requested and only the flags are reset.
        if((!MainActivityFragment.isActive && deviceConnected)  || (MainActivityFragment.isActive && deviceDisconected)) {
            // isFromBtService is true only while activateResponse runs.
            MainActivityFragment.isFromBtService = true;
            TextDriveMain.Instance.activateResponse(null, Utilities.CameFromActivate.SENSOR);
            MainActivityFragment.isFromBtService = false;
            if(ctx!=null) {
                if(deviceConnected)
                    Toast.makeText(ctx, "TextDrive "+ctx.getString(R.string.activated), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ctx, "TextDrive "+ctx.getString(R.string.deactivated), Toast.LENGTH_LONG).show();
            }
        }
        deviceConnected = false;
        deviceDisconected = false;
    }

    //************************************************************************//
    //**************Condition 2: Main Activity is NOT live!********************//
    //************************************************************************//
    public void eventWithNullActivity(Context ctx) {
        // A missing "rememberState" reads as "notactive". For example, a disconnect while it is
        // "notactive" matches neither half and changes nothing.
        if((TextDriveApplication.preferences.getString("rememberState", "notactive").equals("notactive") && deviceConnected)  ||
                (TextDriveApplication.preferences.getString("rememberState", "notactive").equals("active") && deviceDisconected)) {
            if(deviceConnected) {
                if(ctx!=null) {
                    final MediaPlayer activateSound = MediaPlayer.create(ctx, R.raw.activate);
                    // The player is created even when sounds are muted, so the thread below has
                    // one to release; mute_app_sounds only decides whether it starts.
                    if (activateSound != null && !TextDriveApplication.preferences.getBoolean("mute_app_sounds", false)) {
                        activateSound.start();
                    }
                    // Releases the player off the calling thread: it waits 500 ms, then polls
                    // isPlaying every 50 ms and releases the player once playback has ended.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                sleep(500);
                                if (activateSound != null) {
                                    while (activateSound.isPlaying())
                                        sleep(50);

                                    activateSound.release();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    t.start();
                }
                // The state is saved before the services start, so a later event with no activity
                // sees "active" and only a disconnect will match.
                TextDriveApplication.preferences.edit().putString("rememberState", "active").apply();
                TextDriveApplication.serviceManager.startResponder();
                TextDriveApplication.serviceManager.startParser();

                if(ctx!=null)
                    Toast.makeText(ctx, "TextDrive "+ctx.getString(R.string.activated), Toast.LENGTH_LONG).show();
            }
            else {
                // Without a context there is no player, so the thread below only sleeps and ends;
                // the save and the service stops still run.
                final MediaPlayer deactivateSound = ctx != null ? MediaPlayer.create(ctx, R.raw.deactivate) : null;
                if (deactivateSound != null && !TextDriveApplication.preferences.getBoolean("mute_app_sounds", false)) {
                    deactivateSound.setVolume(0.5f, 0.5f);
                    deactivateSound.start();
                }
                Thread t = new Thread() {
                    public void run() {
                        try {
                            sleep(500);
                            if (deactivateSound != null) {
                                while (deactivateSound.isPlaying())
                                    sleep(50);

                                deactivateSound.release();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                t.start();
                TextDriveApplication.preferences.edit().putString("rememberState", "notactive").apply();
                TextDriveApplication.serviceManager.stopResponder();
                TextDriveApplication.serviceManager.stopParser();
                if(ctx!=null)
                    Toast.makeText(ctx, "TextDrive "+ctx.getString(R.string.deactivated), Toast.LENGTH_LONG).show();
            }
        }
        deviceConnected = false;
        deviceDisconected = false;
    }
}
