/*
 * Listens for GPS and network location fixes and shows a full-screen overlay that offers to
 * activate TextDrive when two consecutive fixes from one provider are far apart within a short
 * time and the app is not active. onCreate registers one listener per provider, and each listener
 * keeps its own last fix and timestamp. When the distance, the stored state and a shared 30-second
 * cooldown all allow it, the listener calls showPopUpWindow. The overlay's left button activates
 * through ActivatorController with the SENSOR source, and its right button just closes it.
 * onDestroy removes the location updates and any open overlay.
 */
package com.cyvitra.textdrive.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.LanguageManager;
import com.cyvitra.textdrive.misc.ActivatorController;
import com.cyvitra.textdrive.misc.Utilities;

public class LocationService extends Service {

    private static final String TAG = "TEST::";

    private static final boolean toShowToast = false;
    /**
     * These values are passed to requestLocationUpdates as the minimum time in milliseconds and
     * the minimum distance in metres between updates.
     */
    private static final int MIN_INTERVAL = 10000;
    private static final float MIN_DISTANCE = 40;
    /**
     * Threshold in metres between consecutive fixes. Together with the 10 s gap limit it means
     * more than 90 m in at most 10 s, about 9 m/s (32 km/h).
     */
    private static final float MIN_ACTIVATION_DISTANCE = 90;
    public static LocationService instance;
    /**
     * Index 0 is GPS and index 1 is network; initLocationListner relies on this order.
     */
    LocationListener[] mLocationListeners = new LocationListener[]
            {
                    new LocationListener(LocationManager.GPS_PROVIDER),
                    new LocationListener(LocationManager.NETWORK_PROVIDER)
            };
    private LocationManager mLocationManager = null;
    private View myView;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams params = null;
    private Button left_btn;
    private Button right_btn;

    /**
     * Bound to the right button; it dismisses the overlay without activating.
     */
    private final View.OnClickListener cancelBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closePopupWindow();
        }
    };

    private ActivatorController activatorControler = null;
    /**
     * Bound to the left button; it activates through the controller and then dismisses the
     * overlay.
     */
    private final View.OnClickListener activateBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivatorController().deviceConnected(getApplicationContext(), Utilities.CameFromActivate.SENSOR);
            closePopupWindow();
        }
    };

    @Override
    public void onCreate() {
        initLocationListner();
        instance = LocationService.this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * The locale is applied first so the inflated layout uses the app's chosen language.
     */
    private void showPopUpWindow() {
        LanguageManager.getInstance().updateLocaleResources(this,
                TextDriveApplication.preferences.getString("app_lang_tag", "en"));

        // A non-null windowManager means an overlay is already built, so repeated triggers do
        // nothing while one is shown.
        if (windowManager == null) {
            windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            int overlayTypeVer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            //use the instance LayoutInflater
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myView = inflater.inflate(R.layout.driving_sensor_popup, null);
            //add pop layout to the top
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    // Display it on top of other application windows
                    overlayTypeVer,
                    // Place the window within the entire screen
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    // Make the underlying application window visible through any transparent parts
                    PixelFormat.TRANSLUCENT
            );
            //Gravity for window
            params.gravity = Gravity.CENTER;
            params.x = 0;
            params.y = 0;
            // creating left & right buttons
            initLeftBtn();
            initRightBtn();

            //add popwindow to the top, only when overlay permission is granted (before 6.0 it is
            //granted at install)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without overlay permission the view is discarded and windowManager is reset, so
                // the next trigger tries again.
                if (Settings.canDrawOverlays(this)) {
                    windowManager.addView(myView, params);
                } else {
                    Log.d("Dev VC", "can't draw overlay window.");
                    closePopupWindow();
                }
            } else {
                windowManager.addView(myView, params);
            }
        }
    }

    /**
     * The controller is created lazily on the first activation and then reused.
     */
    private ActivatorController getActivatorController() {
        if (activatorControler == null) {
            activatorControler = new ActivatorController();
        }
        return activatorControler;
    }

    public void initRightBtn() {
        right_btn = (Button) myView.findViewById(R.id.right_btn);
        right_btn.setOnClickListener(cancelBtnClicked);
    }

    public void initLeftBtn() {
        left_btn = (Button) myView.findViewById(R.id.left_btn);
        left_btn.setOnClickListener(activateBtnClicked);
    }

    /**
     * Setting alpha to 0 hides the content before removal. Nulling windowManager and myView lets
     * showPopUpWindow build a fresh view next time.
     */
    private void closePopupWindow() {
        if (windowManager != null) {
            ((ConstraintLayout) myView.findViewById(R.id.listenerRoot)).setAlpha(0);
            // A popup that was never added (no overlay permission) has no parent to be removed from.
            if (myView.getParent() != null) {
                try {
                    windowManager.removeViewImmediate(myView);
                } catch (Exception e) {
                    // If immediate removal throws, the ordinary asynchronous removal is tried
                    // instead.
                    windowManager.removeView(myView);
                }
            }
            windowManager = null;
            myView = null;
        }

    }

    /**
     * Each provider is requested in its own try, so a missing permission (SecurityException) or a
     * missing provider (IllegalArgumentException) for one still lets the other register.
     */
    private void initLocationListner() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)
                    getApplicationContext().getSystemService(LOCATION_SERVICE);
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, MIN_INTERVAL, MIN_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, MIN_INTERVAL, MIN_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnectFromProviders();
        closePopupWindow();
        instance = null;
    }

    private void disconnectFromProviders() {
        if (mLocationManager != null) {
            // Each removal is tried separately, so one failure does not leave the other listener
            // registered.
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listeners, ignore", ex);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification ID 1 keeps this notification apart from BluetoothActivationService's ID
            // 2.
            startForeground(1, TextDriveApplication.notificationManager.getLocNotification());
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;
        boolean mIsFirst = true;
        /**
         * Stays -1 until a second fix arrives, so the first fix can never pass the greater-than-90
         * check.
         */
        float distance = -1;
        /**
         * Starts at construction time, so the first fix's gap is measured from when the listener
         * was created.
         */
        long lasMilSeconds = 0;

        public LocationListener(String provider) {
            Log.e(TAG, "LocationListener " + provider);
            mLastLocation = new Location(provider);

            distance = -1;
            lasMilSeconds = System.currentTimeMillis();
        }

        /**
         * The timestamp is shared across both listeners and stored in seconds. It advances only
         * when no cooldown is needed. Example: last 1000, now 1025 gives delta 25, so it cools
         * down; now 1031 gives delta 31, so the stored time becomes 1031 and the overlay is
         * allowed.
         */
        private boolean needToCoolDown() {
            long noTime = System.currentTimeMillis() / 1000L;
            long delta = noTime - Utilities.unixTimeSecondsLastDrivingSensor;
            long cool_down_time = 30L; // seconds, as noTime
            if (delta > cool_down_time) {
                Utilities.unixTimeSecondsLastDrivingSensor = noTime;
                return false;//don't need to cool down
            } else {
                return true;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "onLocationChanged " + location);

            // The distance is measured from the previous fix of this same provider.
            if (!mIsFirst) {
                distance = mLastLocation.distanceTo(location);
            } else {
                mIsFirst = false;
            }

            mLastLocation.set(location);
            mLastLocation = location;

            Log.e(TAG, "lasMilSeconds " + lasMilSeconds);

            long after = System.currentTimeMillis();
            Log.e(TAG, String.valueOf(after));
            long res = after - lasMilSeconds;
            Log.e(TAG, "res " + res);
            // The timestamp advances before the gap check. With updates at 0, 15 and 25 s, the 15
            // s update is dropped but the 25 s one is evaluated against the 15 s fix.
            lasMilSeconds = after;

            // ignore updates that arrive more than 10 seconds apart
            if (res > 10000) {
                Log.e(TAG, "more than 10 seconds ");
                return;
            }

            Log.e(TAG, "Devv distance: " + distance);

            // The && order means needToCoolDown runs, and updates its timestamp, only when the
            // distance and "notactive" checks already pass.
            if ((MIN_ACTIVATION_DISTANCE < distance) &&
                    (TextDriveApplication.preferences.getString("rememberState", "notactive").equals("notactive")) && !needToCoolDown()) {
                showPopUpWindow();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged " + provider);
            if (status == LocationProvider.AVAILABLE) {
                Log.e(TAG, "LocationProvider.AVAILABLE  ");
            }
            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                Log.e(TAG, "LocationProvider.TEMPORARILY_UNAVAILABLE  ");
            }
            if (status == LocationProvider.OUT_OF_SERVICE) {
                Log.e(TAG, "LocationProvider.OUT_OF_SERVICE  ");
            }
        }
    }
}
