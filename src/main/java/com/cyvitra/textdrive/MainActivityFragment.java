/*
 * Runs the main screen's on/off button, which starts and stops the app's parser and responder
 * services together with sounds, phone volume muting, ads, widget updates and popups. State is
 * shared through static fields (isTextDriveActive, oldUnixTime, instance) and
 * TextDriveApplication.preferences. In preferences, "rememberState" lets onCreateView restore the
 * active look when TextDriveService is still running after the view is rebuilt. onCreateView
 * inflates the layout first, because this class's view lookups search it, then either launches the
 * first-run walkthrough, whose result triggers the permission check, or marks the screen loaded.
 * activateResponse flips the state at most once per wall-clock second, and onResume reapplies the
 * button image.
 */
package com.cyvitra.textdrive;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyvitra.textdrive.activities.FeatureWalkthrough;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.AdmobManager;
import com.cyvitra.textdrive.managers.GenericPopup;
import com.cyvitra.textdrive.managers.LanguageManager;
import com.cyvitra.textdrive.managers.PermissionsManager;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.misc.Utilities;
import com.cyvitra.textdrive.services.BluetoothActivationService;
import com.cyvitra.textdrive.services.TextDriveService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MainActivityFragment extends Fragment {

    /**
     * Ties the walkthrough launched in onCreateView to its result in onActivityResult.
     */
    private static final int REQUEST_TUTORIAL_RESULT = 101;
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE_NO_MIC = 5470;
    public static ImageButton saleBtn;
    /**
     * False while the first-run walkthrough is pending; set true after a normal load or once a
     * permission result arrives.
     */
    public static boolean activityLoaded = false;
    /**
     * Static, so it outlives a rebuilt fragment; activateResponse flips it and setImage reads it
     * to choose the button image.
     */
    public static boolean isTextDriveActive = false;
    public static MainActivityFragment instance;
    /**
     * Mirrors the button image: activeEng sets it true and deactiveEng sets it false.
     */
    public static boolean isActive=false;
    public static boolean isFromBtService=false;
    /**
     * Whole seconds of the last toggle in activateResponse, used to ignore a second tap within the
     * same second.
     */
    public static long oldUnixTime=0;
    private static final int OPEN_NOTIFICATION_ACCESS_RESULT=505;
    /**
     * Holds "active" or "notactive" as saved in preferences, and decides in onCreateView whether
     * the active state is restored.
     */
    private static String rememberState;
    public ImageButton activateBtn;
    private View inflatedView;
    /**
     * The popups are built the first time they are needed and then reused.
     */
    private GenericPopup permissionsPopup;
    private GenericPopup readEverythingPopup;
    private GenericPopup whatsNewPopup;
    private GenericPopup dndPopup;
    private MediaPlayer activateSound;
    private MediaPlayer deactivateSound;
    private String storeLastMessage = "";
    /**
     * Locale tag in effect when the view was created; onResume compares it with the saved language
     * tag.
     */
    private String appLangTag = "";




    /**
     * Broadcasts a badge count naming this package and its launcher activity. If no launcher
     * activity is found it returns without sending, and any exception is only logged to
     * Crashlytics.
     */
    public static void setBadge(Context context, int count) {
        try {
            String launcherClassName = getLauncherClassName(context);
            if (launcherClassName == null) {
                return;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            // Sent system-wide, so the launcher receives it.
            context.sendBroadcast(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    public static void clearStoredMessage() {
        // commit writes synchronously, so a hearAgain call made right after reads the cleared
        // value.
        TextDriveApplication.preferences.edit().putString("lastMessage","").commit();

    }

    /**
     * Queries every ACTION_MAIN/CATEGORY_LAUNCHER activity and returns the class name of the first
     * one whose package matches ours, ignoring case. Returns null when none matches or the query
     * throws.
     */
    public static String getLauncherClassName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                    return resolveInfo.activityInfo.name;
                }
            }
        } catch (Exception e) {
            // Ignore errors.
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One player per sound, created once per fragment instance so each tap reuses it;
        // onDestroy releases both.
        activateSound = MediaPlayer.create(getContext(), R.raw.activate);
        deactivateSound = MediaPlayer.create(getContext(), R.raw.deactivate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must come before initActivateBtn and the other lookups, since this class's findViewById
        // searches inflatedView.
        inflatedView = inflater.inflate(R.layout.activity_main_new, container, false);

        initActivateBtn();

        // Read from the configuration before updateLocaleResources runs; onResume recreates the
        // activity whenever this differs from the saved tag.
        appLangTag = getResources().getConfiguration().locale.toLanguageTag();
        LanguageManager.getInstance().updateLocaleResources(getContext(), TextDriveApplication.preferences.getString("app_lang_tag","en"));

        // Reset on every view creation; the branches below set activityLoaded true again.
        activityLoaded = false;
        isFromBtService = false;

        addSpinnerForPreset();

        // Defaults to "notactive" when nothing has been saved.
        rememberState = TextDriveApplication.preferences.getString("rememberState", "notactive");

        // storeLastMessage stays "" unless say-again is enabled.
        if (TextDriveApplication.preferences.getBoolean("enable_say_again", true)) {
            storeLastMessage = TextDriveApplication.preferences.getString("lastMessage", "");
        }

        // The active look is restored only when TextDriveService is running and the saved state
        // says active. Otherwise the saved state is reset and the notification and both services
        // are stopped, so a stale "active" with no service does not leave the button lit.
        if (Utilities.isMyServiceRunning(TextDriveService.class, getContext()) && rememberState.equals("active")) {
            restoreActive();
        } else {
            TextDriveApplication.preferences.edit().putString("rememberState", "notactive").apply();
            TextDriveApplication.notificationManager.hideOldNotification();
            TextDriveApplication.serviceManager.stopResponder();
            TextDriveApplication.serviceManager.stopParser();
        }

        // Starts the Bluetooth activation service only when it is not already running,
        // bluetooth_sensor_mode is on and the user is premium.
        if (!Utilities.isMyServiceRunning(BluetoothActivationService.class, getContext()) && TextDriveApplication.preferences.getBoolean("bluetooth_sensor_mode", false)
                && PremiumManager.getInstance().getPremiumStatus()) {
            TextDriveApplication.serviceManager.startBlueTooth();
        }

        // The walkthrough is shown only on a fresh install (not an update) where it has not been
        // seen. tutorial_seen is committed immediately, so later view creations skip it even
        // before the result returns; onActivityResult continues from there.
        if (!isFromUpdate() && !TextDriveApplication.preferences.getBoolean("tutorial_seen", false)) {
            startActivityForResult(new Intent(getContext(), FeatureWalkthrough.class),REQUEST_TUTORIAL_RESULT);
            TextDriveApplication.preferences.edit().putBoolean("tutorial_seen", true).commit();
        } else {
            continueOnCreate();
            activityLoaded = true;
        }

    // Assigned after setup so static callers reach a ready fragment; onStart assigns it again and
    // onDestroy clears it.
    instance = this;

        return inflatedView;
    }

    private void initActivateBtn() {
        activateBtn = (ImageButton) findViewById(R.id.ActivateBtn);
        activateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateResponse(view);
            }
        });
    }

    private void addAnimation() {
        // Finds android.R.id.content through the local findViewById, which searches inflatedView,
        // and fades it in over 3000 ms.
        View content = findViewById(android.R.id.content);
        Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), android.R.anim.fade_in);
        fadeInAnim.setDuration(3000);
        content.startAnimation(fadeInAnim);

    }

    /**
     * Searches only inflatedView, so it works only after onCreateView has inflated the layout.
     */
    private View findViewById(int id){
        return inflatedView.findViewById(id);
    }

    private void continueOnCreate() {

    }

    /**
     * Called from onResume, so the image matches the static isTextDriveActive whenever the
     * fragment comes back.
     */
    private void setImage() {
        if (isTextDriveActive) {
            activeEng();
        } else {
            deactiveEng();
        }


    }


    /**
     * Uses the application context of the attached activity, so it needs the fragment to be
     * attached.
     */
    private String getPackageName() {
        return getActivity().getApplicationContext().getPackageName();
    }

    private void sendEvent(String message) {

    }

    /**
     * Sets the state to active without starting any service; onCreateView calls it only when
     * TextDriveService is already running.
     */
    private void restoreActive() {
        isTextDriveActive = true;
        if (isTextDriveActive) {
            setImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            if (requestCode == PermissionsManager.ALL_PERMISSIONS) {
                // Seeded with 0 for the six required permissions. 0 equals
                // PackageManager.PERMISSION_GRANTED, so any of them missing from this result
                // counts as granted.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.SEND_SMS, 0);
                perms.put(Manifest.permission.RECEIVE_SMS, 0);
                perms.put(Manifest.permission.READ_CONTACTS, 0);
                perms.put(Manifest.permission.READ_PHONE_STATE, 0);
                perms.put(Manifest.permission.READ_CALL_LOG, 0);
                perms.put(Manifest.permission.CALL_PHONE, 0);

                // Fill with results
                if (grantResults.length > 0) {
                    // Reached only for a non-empty result; a cancelled request skips every check
                    // but still sets activityLoaded below. Each returned result overwrites its
                    // seeded value by permission name.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check the requested permissions
                    if (perms.get(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // Permission Denied
                        if (
                                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.SEND_SMS)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECEIVE_SMS)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CALL_LOG)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)
                        ) {
                            // Reached only when some permission is denied and the system still
                            // allows a rationale for at least one of them; if every denial is
                            // permanent, no popup appears. The popup's button asks again through
                            // PermissionsManager.
                            if (permissionsPopup == null) {
                                String bodyText = getString(R.string.permissions_popup_message);
                                String positiveButtonText = getString(R.string.ok_btn);
                                permissionsPopup = GenericPopup.getSingleButtonPopup(getActivity(),
                                        "TextDrive",
                                        bodyText,
                                        positiveButtonText,
                                        new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                PermissionsManager.getInstance().checkPermissions(getActivity());
                                                return null;
                                            }
                                        });
                            }
                            permissionsPopup.open();
                        }
                    }
                }
                // Set whether or not the permissions were granted, which ends the loading state
                // begun when the walkthrough launched.
                activityLoaded = true;
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the saved language has changed since onCreateView, the resources are updated and
        // the activity is recreated so the new language takes effect.
        if(! appLangTag.equals(TextDriveApplication.preferences.getString("app_lang_tag","en"))) {
            LanguageManager.getInstance().updateLocaleResources(getContext(), TextDriveApplication.preferences.getString("app_lang_tag","en"));
            getActivity().recreate();
        }

        updatePresetSpinner();

        setImage();

    }

    /**
     * True when the first install time differs from the last update time, meaning the app has been
     * updated at least once; false if the package lookup fails.
     */
    private boolean isFromUpdate() {

        final PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return packageInfo != null && packageInfo.firstInstallTime != packageInfo.lastUpdateTime;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    public void hideSaleBtn() {

        // saleBtn is static and may be null. The animation is cleared before hiding, and GONE also
        // removes the button from the layout.
        if (saleBtn != null) {
            saleBtn.clearAnimation();
            saleBtn.setVisibility(View.INVISIBLE);
            saleBtn.setVisibility(View.GONE);
        }

    }

    private void checkIfSaleAvailable() {

    }



    @Override
    public void onStart() {
        // Refreshes the widget, re-registers instance and prepares the interstitial used by
        // activateResponse each time the fragment starts.
        TextDriveMain.Instance.updateWidget();
        instance=this;
        AdmobManager.getInstance().initInterstitial(getContext());
        super.onStart();
    }

    /**
     * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Launches a fixed system-manager component through an am start shell command, adding --user
     * with the current user's serial from API 17. An IOException is ignored, so a failed launch
     * shows nothing.
     */
    private void huaweiProtectedApps() {
        String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cmd += " --user " + getUserSerial();
        }
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Calls Process.myUserHandle and UserManager.getSerialNumberForUser by reflection and returns
     * the serial as text. Returns an empty string if the user service is missing, the serial is
     * null or any reflective call fails.
     */
    private String getUserSerial() {
        //noinspection ResourceType
        Object userManager = getActivity().getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Both players are created in onCreate and released here. instance is cleared so
        // static callers no longer reach this fragment.
        activateSound.release();
        deactivateSound.release();

        instance = null;
        sendEvent("Application was destroyed");
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the walkthrough's result is handled, and the result code is not checked, so
        // permissions are requested however the walkthrough ended.
        if(requestCode == REQUEST_TUTORIAL_RESULT ){
            TextDriveApplication.preferences.edit().putBoolean("tutorial_seen", true).apply();
            continueOnCreate();
            PermissionsManager.getInstance().checkPermissions(getActivity());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean checkDnd() {
        try {
            // Any nonzero zen_mode counts as Do Not Disturb on; if the setting does not exist, the
            // method falls through and returns true.
            return Settings.Global.getInt(getActivity().getContentResolver(), "zen_mode") != 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Saves the current notification and ring volumes, then mutes both streams (volume 0).
     * Flag 0 shows no volume UI.
     */
    private void muteSounds() {

        // SET TING OPTIONS FOR AUIDO MODES
        if (TextDriveApplication.preferences.getBoolean("mute_phone_sounds", false)) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int originalVolumeRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);

            // Saved before muting so they hold the levels to restore; unmuteSounds reads these
            // keys back.
            TextDriveApplication.preferences.edit().putInt("prev_vol_notif", originalVolume).apply();
            TextDriveApplication.preferences.edit().putInt("prev_vol_ring", originalVolumeRing).apply();

            audioManager.setStreamVolume(
                    AudioManager.STREAM_NOTIFICATION,
                    0,
                    0);

            audioManager.setStreamVolume(
                    AudioManager.STREAM_RING,
                    0,
                    0);
        }
    }

    private void unmuteSounds() {
        // SET TING OPTIONS FOR AUIDO MODES
        if (TextDriveApplication.preferences.getBoolean("mute_phone_sounds", false)) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

            int defaultVolRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int defaultVolNotif = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            // Falls back to the current level, so a stream with no saved value stays as it is; for
            // example, ring at 5 with no prev_vol_ring is set to 5 again.
            int prevRing = TextDriveApplication.preferences.getInt("prev_vol_ring", defaultVolRing);
            int prevNotif = TextDriveApplication.preferences.getInt("prev_vol_notif", defaultVolNotif);

            audioManager.setStreamVolume(
                    AudioManager.STREAM_RING,
                    prevRing,
                    0);

            audioManager.setStreamVolume(
                    AudioManager.STREAM_NOTIFICATION,
                    prevNotif,
                    0);
        }
    }

    public void activateResponse(View v) {

        // Both sides are whole seconds, so a tap in the same second as the last toggle is ignored;
        // a last toggle at 1000 s and a tap at 1000.9 s give a difference of 0. The first tap
        // passes because oldUnixTime starts at 0.
        if (Math.abs(oldUnixTime - (System.currentTimeMillis() / 1000)) > 0) {

            if (!isTextDriveActive) {

                //start sound and mute the sound from the phone settings
                if(checkDnd()) {
                    // Activation stops here while Do Not Disturb is on, before any sound,
                    // preference or service is changed.
                    showDndPopup();
                    return;
                }

                // Skipped when app sounds are muted or start_on_startup is set; playClick uses the
                // same rule.
                if (!TextDriveApplication.preferences.getBoolean("mute_app_sounds", false) && !TextDriveApplication.preferences.getBoolean("start_on_startup", false)) {
                    activateSound.start();
                }

                // Acts only when mute_phone_sounds is on; the levels saved there are restored on
                // deactivation.
                muteSounds();

                long timeMillis = System.currentTimeMillis();
                TextDriveApplication.preferences.edit().putLong("last_activation_time", timeMillis).apply();
                // Lets a later onCreateView restore the active look if the service is still
                // running.
                TextDriveApplication.preferences.edit().putString("rememberState", "active").apply();

                TextDriveApplication.serviceManager.startParser();
                TextDriveApplication.serviceManager.startResponder();
                activeEng();

                // For non-premium users an interstitial is loaded here and shown on the next
                // deactivation.
                if (!PremiumManager.getInstance().getPremiumStatus()) {
                    // Start loading the ad in the background.
                    AdmobManager.getInstance().loadInterstitial();
                }

                // Stamped after the work, so the one-second window counts from the end of this
                // toggle.
                oldUnixTime = (System.currentTimeMillis() / 1000);
                TextDriveMain.Instance.updateWidget();
                // Flipped last; every step above still sees the old inactive value.
                isTextDriveActive = !isTextDriveActive;

            } else {
                //Stop the sound and unmute if there is any

                if (!TextDriveApplication.preferences.getBoolean("mute_app_sounds", false)) {
                    // Plays at half volume and, unlike the activation sound, ignores
                    // start_on_startup.
                    deactivateSound.setVolume(0.5f,0.5f);
                    deactivateSound.start();
                }

                unmuteSounds();

                TextDriveApplication.preferences.edit().putString("rememberState", "notactive").apply();

                TextDriveApplication.serviceManager.stopParser();
                TextDriveApplication.serviceManager.stopResponder();

                deactiveEng();

                if (!PremiumManager.getInstance().getPremiumStatus()) {
                    // Shows the interstitial that was loaded at activation for non-premium users.
                    AdmobManager.getInstance().showIntertitial(getActivity());
                }

                oldUnixTime = (System.currentTimeMillis() / 1000);
                TextDriveMain.Instance.updateWidget();
                isTextDriveActive = !isTextDriveActive;

            }

        }
    }

    /**
     * Shows the notification-access popup at most once (messaging_popup_seen), and only if access
     * is missing or was never requested. Both buttons record the request; OK also opens the
     * notification listener settings. Any exception is swallowed.
     */
    public void getNotificationAccess(){
        try {
            if (!TextDriveApplication.preferences.getBoolean("messaging_popup_seen", false)) {

                if (!PermissionsManager.getInstance().isNotificationAccessGiven(getContext()) || !TextDriveApplication.preferences.getBoolean("asked_for_notification_access", false)) {

                    if (readEverythingPopup == null) {
                        String bodyText = getString(R.string.read_everything_popup_message);
                        String positiveButtonText = getString(R.string.ok_btn);
                        String negativeButtonText = getString(R.string.cancel_btn);
                        // Built once and reused; setActivity below binds it to the current
                        // activity each time it opens.
                        readEverythingPopup = GenericPopup.getTwoButtonsPopup(getContext(),
                                "TextDrive",
                                bodyText,
                                positiveButtonText,
                                new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        Intent myIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

                                        startActivityForResult(myIntent, OPEN_NOTIFICATION_ACCESS_RESULT);

                                        TextDriveApplication.preferences.edit().putBoolean("asked_for_notification_access", true).apply();

                                        return null;
                                    }
                                },
                                negativeButtonText,
                                new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        TextDriveApplication.preferences.edit().putBoolean("asked_for_notification_access", true).apply();
                                        return null;
                                    }
                                });
                    }
                    if (readEverythingPopup != null) {
                        readEverythingPopup.setActivity(getActivity());
                        readEverythingPopup.open();
                        TextDriveApplication.preferences.edit().putBoolean("messaging_popup_seen", true).apply();
                    }

                }
            }
        } catch (Exception e) {
        //ignore
    }
}

    private void activeEng() {
        try {
            isActive = true;
            // Exceptions from the image update, such as one from a missing button, are ignored
            // after isActive has been set.
            activateBtn.setImageDrawable(getResources().getDrawable(R.drawable.mainactiveon));
        } catch (Exception e) {
            //ignore
        }
    }

    private void deactiveEng() {
        try {
            isActive = false;
            // Same as activeEng: isActive changes first, and any failure in the image update is
            // ignored.
            activateBtn.setImageDrawable(getResources().getDrawable(R.drawable.mainactiveoff));
        } catch (Exception e) {
            //ignore
        }
    }

    private void playClick(View view) {
        // Plays the system click only under the same mute rules as the activation sound.
        if (!TextDriveApplication.preferences.getBoolean("mute_app_sounds", false) && !TextDriveApplication.preferences.getBoolean("start_on_startup", false)) {
            try {
                view.playSoundEffect(SoundEffectConstants.CLICK);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void addSpinnerForPreset(){

    }
    private void updatePresetSpinner() {

    }


    /**
     * Returns true when the stored whats_new_version is below the installed versionCode, and then
     * saves that code, so each version reports true once. If the lookup fails, appVersion stays 0
     * and the result is false. For example, stored 1003 and installed 1004 gives true and saves
     * 1004; the next call gives false.
     */
    private boolean hasNewWhatsNew(){
        boolean result = false;
        int appVersion = 0;
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(TextDriveApplication.preferences.getInt("whats_new_version",0) < appVersion) {
            result = true;
        }
        if(result){
            TextDriveApplication.preferences.edit().putInt("whats_new_version", appVersion).commit();
        }
        return result;
    }

    public void whatsNew() {


        // && short-circuits, so on a fresh install hasNewWhatsNew never runs and no version is
        // stored. After the first update, the stored 0 is below the new code and the popup shows.
        if(isFromUpdate() && hasNewWhatsNew()) {
            // Built once with no button action, bound to the main activity and reopened on later
            // calls.
            if (whatsNewPopup == null) {

                String bodyText = getString(R.string.whats_new_popup_message);
                String titleText = getString(R.string.whats_new_popup_title);
                String positiveButtonText = getString(R.string.ok_btn);
                whatsNewPopup = GenericPopup.getSingleButtonPopup(getContext(),
                        titleText,
                        bodyText,
                        positiveButtonText,
                        null);
                whatsNewPopup.setActivity(TextDriveMain.Instance);
            }
            whatsNewPopup.open();
        }
    }

    private void showDndPopup() {
        // Built once and reused; its title and body are fixed English text rather than string
        // resources.
        if (dndPopup == null) {
            String positiveButtonText = getString(R.string.ok_btn);
            dndPopup = GenericPopup.getSingleButtonPopup(getContext(),
                    "Error",
                    "You have DND mode and the app won't work.",
                    positiveButtonText,
                    null);
            dndPopup.setActivity(TextDriveMain.Instance);
        }
        dndPopup.open();
    }

    /***
     * Say again method which is actually say the last message for driver
     * @param view
     */
    public void hearAgain(View view) {
        // Reads lastMessage again on each call rather than using the value loaded in onCreateView,
        // so the latest stored message is spoken. Nothing happens when enable_say_again is off.
        if (TextDriveApplication.preferences.getBoolean("enable_say_again", true)) {
            storeLastMessage = TextDriveApplication.preferences.getString("lastMessage", "");
            TextDriveApplication.ttsManager.speakOut(
                    storeLastMessage);
        }
    }

    public void saleClicked(View view) {

    }

    public void initSale() {

    }
}
