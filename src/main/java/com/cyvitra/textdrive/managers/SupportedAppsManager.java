/*
 * Keeps one list of messaging apps, identified by package name, and stores each package's switches
 * in the application's shared preferences under keys made of the package name plus a suffix
 * (_read, _reply, _enabled, _vc). initSuppportedAppsDB must run before the list-based methods,
 * because getSupportedAppByPackage, isPackageEnable, shouldStartParserService and the sync step
 * all walk supportedApps. On its first run, the sync step copies older global SMS, call, voice and
 * per-app preferences into the per-package keys, guarded by a one-time flag. The query methods
 * then combine these switches to decide whether a package is handled, needs notification access,
 * or should start the parser service.
 */
package com.cyvitra.textdrive.managers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.SupportedAppModel;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.misc.Utilities;

import java.util.ArrayList;

public class SupportedAppsManager {

    /**
     * Not final: initSuppportedAppsDB overwrites it with the device's default SMS package, if there
     * is one, so every comparison against sms uses whatever app handled SMS at that call.
     */
    public static String sms = "com.textdrive.sms";
    public static final String gmail = "com.google.android.gm";
    public static final String facebook = "com.facebook.orca";
    public static final String messengerLite = "com.facebook.mlite";
    public static final String whatsapp = "com.whatsapp";
    public static final String hangouts = "com.google.android.talk";
    public static final String groupMe = "com.groupme.android";
    public static final String skype = "com.skype.raider";
    public static final String slack = "com.Slack";
    public static final String twitter = "com.twitter.android";
    public static final String line = "jp.naver.line.android";
    /**
     * Used only as a key prefix for the call switches and in isNeedNotificationAccess; it has no
     * entry in supportedApps, so the list-based methods never consider it.
     */
    public static final String calls = "com.textdrive.calls";
    private ArrayList<SupportedAppModel> supportedApps;
    /**
     * Created on the first getInstance call; that one object keeps supportedApps for every later
     * caller.
     */
    private static SupportedAppsManager instance;

    // Enum for each app
    public enum AppName{
        Facebook,
        Whatsapp,
        Hangouts,
        GroupMe,
        Skype,
        Slack,
        Twitter,
        Line,
        gmail,
        Sms
    }

    public static SupportedAppsManager getInstance() {
        if (instance == null) {
            instance = new SupportedAppsManager();
        }
        return instance;
    }

    /**
     * On KitKat and later this asks Telephony for the default SMS app, which can be null;
     * initSuppportedAppsDB checks for that. Older versions read the "sms_default_application"
     * secure setting, resolve that package's launch activity and return its package name.
     */
    public static final String getDefaultSmsPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Telephony.Sms.getDefaultSmsPackage(context);
        } else {
            String defaultApplication = Settings.Secure.getString(context.getContentResolver(), "sms_default_application");
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(defaultApplication);
            ResolveInfo mInfo = pm.resolveActivity(intent, 0);
            return mInfo.activityInfo.packageName;
        }
    }

    /**
     * Linear search by exact package match that returns null for an unknown package; it requires
     * initSuppportedAppsDB to have run, since supportedApps is null until then.
     */
    public SupportedAppModel getSupportedAppByPackage(String packageName){
        for(SupportedAppModel model : supportedApps){
            if(model.appPackage.equals(packageName))
                return model;
        }
        return null;
    }

    /**
     * sms is refreshed on every call, and kept as it was on a device with no default SMS app. The
     * list is built only once. After that, the SMS entry keeps the package found on the first call.
     */
    public void initSuppportedAppsDB(Context context){
        String defaultSms = getDefaultSmsPackage(context);
        if (defaultSms != null)
            sms = defaultSms;

        if(supportedApps == null) {
            // The insertion order below is the order getSupportedList hands out.
            supportedApps = new ArrayList<>();
            // Add each supported to arraylist
            supportedApps.add(new SupportedAppModel("SMS", sms, true, true, false, R.drawable.sms_logo));
            supportedApps.add(new SupportedAppModel("Facebook Messenger", facebook, true, true, false, R.drawable.facebookmessenger));
            supportedApps.add(new SupportedAppModel("WhatsApp", whatsapp, true, true, false, R.drawable.iconswhatsapp));
            supportedApps.add(new SupportedAppModel("Gmail", gmail, true, true, true, R.drawable.iconsgmail));
            supportedApps.add(new SupportedAppModel("Skype", skype, true, true, false, R.drawable.iconsskype));
            supportedApps.add(new SupportedAppModel("Slack", slack, true, true, false, R.drawable.slack_logo));
            supportedApps.add(new SupportedAppModel("Twitter", twitter, true, true, false, R.drawable.twitter_logo));
            supportedApps.add(new SupportedAppModel("Hangouts", hangouts, true, true, false, R.drawable.hangouts_logo));
            supportedApps.add(new SupportedAppModel("GroupMe", groupMe, true, true, false, R.drawable.groupme_logo));
            supportedApps.add(new SupportedAppModel("Line", line, true, true, false, R.drawable.line_logo));
            supportedApps.add(new SupportedAppModel("Facebook Messenger Lite", messengerLite, true, true, false, R.drawable.messenger_lite));
        }

        // Runs after the list exists because the sync loop walks supportedApps; it is called on
        // every init but does its work only once.
        syncOldDataToNewData(context);
    }

    private void syncOldDataToNewData(Context context){

        // The flag defaults to true, so the copy also runs on a fresh install and fills the
        // per-package keys from the old keys' defaults; the flag is cleared before copying starts.
        if(TextDriveApplication.preferences.getBoolean("sync_to_new_variables", true)){
            TextDriveApplication.preferences.edit().putBoolean("sync_to_new_variables", false).apply();

            boolean readSms = TextDriveApplication.preferences.getBoolean("read_sms", true);
            boolean replySms = TextDriveApplication.preferences.getBoolean("send_reply_sms", true);

            // Asks the system again instead of using sms; a null result produces keys that begin
            // with "null", such as "null_read".
            String smsPackage = getDefaultSmsPackage(context);

            setReadIsEnabled(smsPackage, readSms);
            setReplyIsEnabled(smsPackage, replySms);
            // Read or reply alone turns the package on; when both are false the active key stays
            // unset, so getActiveIsEnabled falls back to false.
            if(readSms || replySms)
                setActiveIsEnabled(smsPackage, true);

            boolean readCallerNotifications = TextDriveApplication.preferences.getBoolean("read_caller_name", true);
            boolean replyCallerNotificaitons = TextDriveApplication.preferences.getBoolean("send_reply_calls", true);

            setReadIsEnabled(calls, readCallerNotifications);
            setReplyIsEnabled(calls, replyCallerNotificaitons);

            if(readCallerNotifications || replyCallerNotificaitons)
                setActiveIsEnabled(calls, true);

            // Voice is only switched on here, never off: with use_voice false, each _vc key keeps
            // its current value, which defaults to false.
            boolean useVoice = TextDriveApplication.preferences.getBoolean("use_voice", false);
            for(int i=0; i< supportedApps.size(); i++){
                if(useVoice)
                    setVcIsEnabled(supportedApps.get(i).appPackage, true);
                // The SMS entry has no branch in syncAppEnabledFlag, so its active flag comes only
                // from the read/reply step above.
                syncAppEnabledFlag(supportedApps.get(i).appPackage);
            }
        }
    }


    /**
     * Returns the live list rather than a copy, so a caller's change affects every later lookup.
     */
    public ArrayList<SupportedAppModel> getSupportedList(){
        return supportedApps;
    }

    /*
	 * Return true for all apps that we need nofification access
	 */
    public boolean isNeedNotificationAccess(String activePackage) {
        // Used only for the crash log text, so a null or empty package is logged as "no package".
        String crashlogString = "no package";

        if(!Utilities.isNullOrEmpty(activePackage))
            crashlogString = activePackage;
        try{
            // Compares against the current sms, so after init picks up a new default SMS app, that
            // app counts as SMS. Example: "com.whatsapp" gives true and calls gives false. A null
            // package throws here and is caught below, which also returns true.
            if (activePackage.equals(sms) || activePackage.equals(calls))
                return false;
            else
                return true;
        } catch(NullPointerException error){

            FirebaseCrashlytics.getInstance().log(error.toString() + ":" + crashlogString);

            // Ignore unknown package notifications
            return true;
        }
    }

    /**
     * Copies the old per-app preference into the package's "_enabled" key; Messenger and Messenger
     * Lite both read facebook_enabled. Packages with no branch, such as sms and calls, are left
     * untouched, and a null package is swallowed by the catch.
     */
    public void syncAppEnabledFlag(String activePackage){
        try{
            if (activePackage.equals(facebook) || activePackage.equals(messengerLite) ){
                setActiveIsEnabled(activePackage,TextDriveApplication.preferences.getBoolean("facebook_enabled", false));
            } else if (activePackage.equals(whatsapp)){
                setActiveIsEnabled(activePackage,TextDriveApplication.preferences.getBoolean("whatsapp_enabled", false));
            } else if (activePackage.equals(hangouts)){
                setActiveIsEnabled(activePackage,TextDriveApplication.preferences.getBoolean("hangouts_enabled", false));
            } else if (activePackage.equals(groupMe)){
                setActiveIsEnabled(activePackage,TextDriveApplication.preferences.getBoolean("groupme_enabled", false));
            } else if (activePackage.equals(skype)){
                setActiveIsEnabled(activePackage,TextDriveApplication.preferences.getBoolean("skype_enabled", false));
            } else if (activePackage.equals(slack)){
                setActiveIsEnabled(activePackage,TextDriveApplication.preferences.getBoolean("slack_enabled", false));
            } else if (activePackage.equals(twitter)){
                setActiveIsEnabled(activePackage,TextDriveApplication.preferences.getBoolean("twitter_enabled", false));
            } else if (activePackage.equals(line)){
                setActiveIsEnabled(activePackage,TextDriveApplication.preferences.getBoolean("line_enabled", false));
        } else if (activePackage.equals(gmail)){
            setActiveIsEnabled(activePackage,TextDriveApplication.preferences.getBoolean("gmail_enabled", false));
        }
        } catch(Exception e){
        }
    }
    /*
     * This will return TRUE if the package is supported, its activeIsEnabled flag is enabled
     * and reading or replying is enabled for it
     */
    public boolean isPackageEnable(String pack) {
        boolean activate = false;
        try{

            if (Utilities.isNullOrEmpty(pack))
                return false;

            // SMS returns false before any switch is checked.
            if(pack.equals(sms)){
                return false;
            }

            boolean support = false;
            // The loop only marks a match and keeps going to the end of the list.
            for(int i=0; i<supportedApps.size(); i++){
                if(supportedApps.get(i).appPackage.equals(pack)){
                    support = true;
                }
            } // Support check

            if (support) {
                if(getActiveIsEnabled(pack)) {
                    // Read and reply default to true, so when they were never set the active flag
                    // alone decides. Example: com.whatsapp_enabled true with no _read or _reply
                    // key gives true.
                    if(getReplyIsEnabled(pack) || getReadIsEnabled(pack))
                        return true;
                }
            }
        } catch(Exception e){
        }

        // activate is never changed, so every path except the return inside the checks ends false,
        // including any caught exception.
        return activate;
    }


	/**
	 * Returns true at the first active listed app that would be parsed: with voice on it must have
	 * reading enabled, and with voice off reading or replying is enough. The calls switches never
	 * count here.
	 */
	public boolean shouldStartParserService(){
		for(int i=0; i<supportedApps.size(); i++){
			String appPack = supportedApps.get(i).appPackage;
			if(getActiveIsEnabled(appPack)){

				if(getVcIsEnabled(appPack) && getReadIsEnabled(supportedApps.get(i).appPackage))
					return true;
				else if(!getVcIsEnabled(appPack) && (getReadIsEnabled(supportedApps.get(i).appPackage) || getReplyIsEnabled(supportedApps.get(i).appPackage)))
					return true;
			}
		}

		return false;
	}

    /**
     * Read and reply default to true, while active and voice default to false.
     */
    public boolean getReadIsEnabled(String pack){
        return TextDriveApplication.preferences.getBoolean(pack + "_read", true);
    }
    public void  setReadIsEnabled(String pack, Boolean isEnabled){
        // commit writes before returning, unlike the apply calls elsewhere, so the value is stored
        // by the time the setter ends.
        TextDriveApplication.preferences.edit().putBoolean(pack + "_read", isEnabled).commit();
    }
	public boolean getReplyIsEnabled(String pack){
		return TextDriveApplication.preferences.getBoolean(pack + "_reply", true);
	}
    public void  setReplyIsEnabled(String pack, Boolean isEnabled){
		TextDriveApplication.preferences.edit().putBoolean(pack + "_reply", isEnabled).commit();
	}

	public boolean getActiveIsEnabled(String pack){
        return TextDriveApplication.preferences.getBoolean(pack + "_enabled", false);
    }
	public void  setActiveIsEnabled(String pack, Boolean isEnabled){
        TextDriveApplication.preferences.edit().putBoolean(pack + "_enabled", isEnabled).commit();
    }

	public boolean getVcIsEnabled(String pack){
        return TextDriveApplication.preferences.getBoolean(pack + "_vc", false);
    }
    public void  setVcIsEnabled(String pack, Boolean isEnabled){
        TextDriveApplication.preferences.edit().putBoolean(pack + "_vc", isEnabled).commit();
    }

}
