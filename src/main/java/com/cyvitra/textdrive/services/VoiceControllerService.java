/*
 * Shows a full-screen overlay and walks the user through one incoming message by voice: it
 * announces the sender, waits for a spoken keyword, reads the text, offers a reply, takes
 * dictation, reads it back and sends it by SMS or through a notification reply. Each step stores
 * the keyword it expects in waitToWord, speaks through the application's TTS manager and restarts
 * the shared SpeechRecognizer. SpeechRecognitionListener.onResults compares the recognized phrases
 * with that word and calls the next step. Messages that arrive while a dialogue runs wait in
 * messageQueue, and closeService either starts the next one or stops the service. Other code
 * reaches the service through the static instance, which is set in onCreate and cleared in
 * onDestroy.
 */
package com.cyvitra.textdrive.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.TimerView;
import com.cyvitra.textdrive.managers.SupportedAppsManager;
import com.cyvitra.textdrive.misc.MsgObject;
import com.cyvitra.textdrive.misc.Utilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The step methods use the view fields that onCreate fills, so they must not run before onCreate
 * has added the overlay. The Boolean flags are public, so code outside this class can read or
 * change them.
 */
public class VoiceControllerService extends Service {

    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy. The waitTo constants read their
     * localized words through it, so they can only be turned into strings while a service object
     * exists.
     */
    public static VoiceControllerService instance;
    /**
     * True from onReadyForSpeech until the end of speech, an error or stopListening.
     * waitUntilSpeachRecognizerWillFinishListening polls it before every TTS call.
     */
    public Boolean isListening = false;
    /**
     * Chooses the reply channel in sendMessageToCorrectApp. It is set to true when one of the
     * recognized notification packages is shown, and set to false by the SMS path and after each
     * notification reply attempt.
     */
    public Boolean fromMessagingApps = false;
    /**
     * Guards the single running dialogue: while it is true, both waitToListen methods only enqueue
     * the new message. closeService clears it just before it takes the next queued message.
     */
    public Boolean handlingMessage = false;
    public Boolean initDone = false;
    /**
     * The message on screen; waitToReply reads its appPackage to decide whether the reply step is
     * offered.
     */
    MsgObject lastMsgObject = null;
    private View myView = null;
    private ImageView ttsListenerImage;
    private Animation anim = null;
    public static SpeechRecognizer mSpeechRecognizer;
    private Intent mSpeechRecognizerIntent;
    private Button right_btn;
    private Button top_btn;
    private Button left_btn;
    private TextView message_text;
    private TextView sender_name;
    private TextView sms_type;
    private ImageView sms_logo;
    /**
     * FIFO of messages that arrived during a dialogue. Its size controls whether the cancel-all
     * button shows and what count it displays.
     */
    private Queue<MsgObject> messageQueue;
    private static final String TAG = "Orlev VC";
    private LinearLayout.LayoutParams wrapContentParams;
    private LinearLayout.LayoutParams matchParentParams;
    private LinearLayout bottom_btns;
    private StatusBarNotification sbn = null;
    /**
     * Number used by the SMS reply path, copied from the message in waitToListen.
     */
    private String replyNumber = "";
    /**
     * Last dictated text, stored by waitToSendOrTryAgain and sent by sendMessageToCorrectApp.
     */
    private String replyMessage = "";
    /**
     * Text read aloud on "listen". For some group notifications this is only the part after the
     * first colon.
     */
    private String messageRecieved = "";
    /**
     * Lower-cased localized keyword of the current step; onResults uses it both to match the
     * answer and to pick the next step.
     */
    private String waitToWord = "";
    /**
     * Passed to TimerView.start when the user could not be heard on two tries in a row.
     */
    private static final int TIMER_LENGTH = 5;
    /**
     * Counts consecutive timeout or no-match errors; the second one in a row leads to
     * canNotHearYou. It is reset by button clicks and by startToListen when toResetCounter is
     * true.
     */
    private int retryCounter = 0;
    /**
     * Set when dictation starts, so that another tap on the reply button does not restart
     * waitToMessage. waitToReply clears it.
     */
    private boolean waitingForMessage;
    private WindowManager windowManager = null;
    /**
     * Recognition language used by onCreate when the recognition_locale preference is empty.
     */
    public static String currentLocale = "en-US";
    private TimerView mTimerView;

    /**
     * Keywords for each dialogue step. Each constant's toString returns a string resource read
     * through the running service, so every comparison uses the app's current resources; callers
     * lower-case the result before comparing.
     */
    enum waitTo {
        listen {
            @Override
            public String toString() {
                return instance.getString(R.string.listen);
            }
        },
        reply {
            @Override
            public String toString() {
                return instance.getString(R.string.reply);
            }
        },
        message {
            @Override
            public String toString() {
                return instance.getString(R.string.message);
            }
        },
        sendOrTryAgain {
            @Override
            public String toString() {
                return instance.getString(R.string.send_or_try_again);
            }
        },
        cancel {
            @Override
            public String toString() {
                return instance.getString(R.string.cancel);
            }
        },
        cancel_all {
            @Override
            public String toString() {
                return instance.getString(R.string.cancel_all);
            }
        }
    }

    /**
     * Kinds that getMessageType can detect from notification text. isTextMessage treats only
     * REGULAR and MAIL as readable text.
     */
    public enum MessageType {
        REGULAR, PHOTO, VIDEO, VOICE, LOCATION, STICKER, GIF, FILE, EVENT, MAIL
    }

    /**
     * Builds the overlay, looks up the views, configures the recognizer intent and listener, and
     * leaves the overlay transparent until a message arrives. Without overlay permission it shows
     * a toast and stops. In that case the later view fields stay unset and initDone stays false.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        messageQueue = new LinkedList<>();
        handlingMessage = false;
        waitingForMessage = false;

        //------------------------------------------
        //Window manager allow us to create a "phone calling" look
        //Which means over the current open activity.

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // TYPE_APPLICATION_OVERLAY is used from Android O (API 26) on, and the older
        // TYPE_SYSTEM_ALERT below it.
        int LAYOUT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the window manager, not an activity, hosts this view.
        myView = inflater.inflate(R.layout.activity_voice_controller, null);
        mTimerView = myView.findViewById(R.id.timer);
        // Full-screen translucent window laid out in screen coordinates, so the dialogue covers
        // whatever app is in front.
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.CENTER;
        mLayoutParams.x = 0;
        mLayoutParams.y = 0;

        // Adding an overlay-type window needs the draw-over-other-apps permission, so the check
        // comes before addView.
        if (Settings.canDrawOverlays(this)) {
            windowManager.addView(myView, mLayoutParams);
        } else {
            Log.d(TAG, "can't draw overlay window.");
            Toast.makeText(getBaseContext(), R.string.premission_error_wm, Toast.LENGTH_LONG).show();
            // Nulled so that onDestroy skips removing a view that was never added.
            windowManager = null;
            stopSelf();
            return;
        }

        //------------------------------------------

        ttsListenerImage = myView.findViewById(R.id.tts_lestner);
        // Scale animation for the microphone icon. onReadyForSpeech starts it, and every end of
        // listening clears it.
        anim = AnimationUtils.loadAnimation(this, R.anim.scale);
        // With REVERSE the scale pulses back and forth while listening.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);

        right_btn = myView.findViewById(R.id.right_btn);
        // Every later step calls this again, because each step rewires both the left and right
        // buttons.
        setRightButtonAsCancel();

        bottom_btns = myView.findViewById(R.id.bottom_btns);

        top_btn = myView.findViewById(R.id.top_btn);
        left_btn = myView.findViewById(R.id.left_btn);
        message_text = myView.findViewById(R.id.message_text);
        sender_name = myView.findViewById(R.id.senderName);
        sms_type = myView.findViewById(R.id.smsType);
        sms_logo = myView.findViewById(R.id.smsLogo);

        // Two layouts for the bottom button row: full height while the cancel-all button is
        // hidden, wrap content while it is shown (see showCancelAll and hideCancelAll).
        matchParentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        wrapContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        top_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAllClicked();
            }
        });

        // One recognizer serves the whole service lifetime; every step restarts it through
        // startToListen with the same intent.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        String speechToTextLangCode = TextDriveApplication.preferences.getString("recognition_locale", "");

        //Set speech to text language, If no language was select from the settings the default laguage will be set
        if (!Utilities.isNullOrEmpty(speechToTextLangCode)) {
            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechToTextLangCode);
        } else {
            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                    currentLocale);
        }

        // EXTRA_CALLING_PACKAGE tells the recognition service which package is asking.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getPackageName());

        ConstraintLayout voice_controller_root = myView.findViewById(R.id.listenerRoot);
        SpeechRecognitionListener listener = new SpeechRecognitionListener();
        // The listener is an inner class, so its results change this service's dialogue state
        // directly.
        mSpeechRecognizer.setRecognitionListener(listener);

        // Every dialogue starts at the listen step, the same word that both waitToListen methods
        // set.
        waitToWord = waitTo.listen.toString().toLowerCase();

        // Alpha 0 keeps the overlay invisible while idle. Both waitToListen methods set it to 1
        // when a message is shown.
        voice_controller_root.setAlpha(0);
        hideCancelAll();

        // Only reached when the overlay was added and every view was found.
        initDone = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reassigns instance on each start request and returns whatever the base Service returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels recognition and resets the microphone icon. Each action has its own try, so a
     * missing view or recognizer does not stop the others. The step methods call it at their
     * start, and repeated calls only repeat the cancel and reset.
     */
    private void stopListening() {
        try {
            ttsListenerImage.setImageResource(R.drawable.microphone_black);
        } catch (NullPointerException e) {
            //The views and the recognizer may already be released
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        try {
            mSpeechRecognizer.cancel();
        } catch (NullPointerException e) {
            //The views and the recognizer may already be released
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        try {
            isListening = false;
        } catch (NullPointerException e) {
            //The views and the recognizer may already be released
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        try {
            ttsListenerImage.clearAnimation();
        } catch (NullPointerException e) {
            //The views and the recognizer may already be released
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    /**
     * Close the service after 'closeTimer' ms, or move on to the next queued message if there is one.
     */
    public void closeService(int closeTimer, boolean alsoDeleteQ) {
        // Every close first stops listening and hides the buttons and the retry timer, whatever
        // happens next.
        stopListening();
        hideButtons();
        mTimerView.setVisibility(View.INVISIBLE);
        mTimerView.stop();

        // alsoDeleteQ drops every queued message, as cancel-all and audio or network errors
        // request, so the service closes instead of moving on.
        if (alsoDeleteQ) {
            if (messageQueue != null) {
                messageQueue.clear();
            }
        }

        // handlingMessage is not cleared on this path, so messages that arrive during the delay
        // are queued. The runnable checks the queue again and hands any newcomer to
        // closeService(0, false). Example: after a successful send, closeService(1500, false) with
        // an empty queue waits 1.5 s and then stops the service.
        if (messageQueue.size() == 0) {
            //Close the over window after 'closeTimer' ms, unless a message was queued meanwhile
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageQueue.size() == 0) stopSelf();
                    else closeService(0, false);
                }
            }, closeTimer);
        } else {
            // Cleared before the next message starts, because both waitToListen methods only begin
            // a dialogue when it is false.
            handlingMessage = false;

            // 200 ms later the head of the queue is taken. A message with a StatusBarNotification
            // goes through the notification path (API 20 and up), any other through the SMS path.
            // An empty poll or any exception closes the overlay shortly afterwards.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Check if there is a message waiting
                        // If so then handle the new message
                        MsgObject msgObject = checkQueueStatus();
                        if (msgObject == null) {
                            closeService(150, false);
                        } else {
                            if (msgObject.sbn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                waitToListenForApps(msgObject);
                            } else {
                                waitToListen(msgObject);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeService(100, false);
                    }
                }
            }, 200);
        }
    }

    /**
     * Cancel here ends only this message: closeService runs without clearing the queue, so the
     * next queued message follows.
     */
    private void setRightButtonAsCancel() {
        right_btn.setVisibility(View.VISIBLE);
        right_btn.setText(R.string.cancel_btn);
        right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generalButtonsClick();
                closeService(150, false);
            }
        });
    }

    /**
     * Stops the timer, removes the overlay if it was added, destroys the recognizer and clears
     * instance and initDone.
     */
    @Override
    public void onDestroy() {
        stopTimer();
        //--------- onDestroy ----------
        if (windowManager != null) {
            ConstraintLayout voice_controller_root = myView.findViewById(R.id.listenerRoot);
            voice_controller_root.setAlpha(0);

            try {
                // removeViewImmediate detaches the view synchronously; if it throws, the code
                // falls back to removeView.
                windowManager.removeViewImmediate(myView);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                windowManager.removeView(myView);
                closeService(100, false);
            }

            windowManager = null;
            myView = null;
        }

        try {
            if (mSpeechRecognizer != null) {
                mSpeechRecognizer.destroy();
            }
        } catch (Exception e) {

        }

        // Cleared last, before super.onDestroy, so code that checks instance or initDone sees the
        // service as unavailable.
        initDone = false;
        instance = null;
        super.onDestroy();
    }

    /**
     * Starts the dialogue for a notification from another app: it picks the icon and type title
     * from the package, announces the sender and waits for "listen". If a dialogue is already
     * running, the message is only queued. Photo, video and other non-text kinds are announced by
     * type and go straight to the reply step.
     */
    public void waitToListenForApps(MsgObject msgObject) {
        if (!handlingMessage) {
            handlingMessage = true;
            stopListening();
            hideButtons();

            ConstraintLayout voice_controller_root = myView.findViewById(R.id.listenerRoot);
            voice_controller_root.setAlpha(1);

            String speechToTxtTtsString;
            // This will hold the app code. For example Whatsapp or Facebook messenger...
            SupportedAppsManager.AppName appName = null;
            // Filled from getTitleTextByMessageType; it is shown in sms_type and spoken in the
            // announcement, and it is empty for unrecognized packages.
            String typeTitle;
            lastMsgObject = msgObject;

            // Each recognized package repeats the same steps. It maps the package to an AppName
            // and shows the installed app's icon, or a bundled drawable on NameNotFoundException.
            // It then computes the type title and marks the message for a notification reply.
            // Other packages leave appName null and fromMessagingApps unchanged.
            if (msgObject.appPackage.equals("com.whatsapp")) {
                appName = SupportedAppsManager.AppName.Whatsapp;
                try {
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon("com.whatsapp");
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.iconswhatsapp));
                }
                typeTitle = getTitleTextByMessageType(msgObject.message, appName);
                sms_type.setText(typeTitle);
                fromMessagingApps = true;
            } else if (msgObject.appPackage.equals("com.facebook.orca")) {
                appName = SupportedAppsManager.AppName.Facebook;
                try {
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon("com.facebook.orca");
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.facebookmessenger));
                }
                typeTitle = getTitleTextByMessageType(msgObject.message, appName);
                sms_type.setText(typeTitle);
                fromMessagingApps = true;
            } else if (msgObject.appPackage.equals("com.google.android.talk")) {
                appName = SupportedAppsManager.AppName.Hangouts;
                try {
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon("com.google.android.talk");
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.hangouts_logo));
                }
                typeTitle = getTitleTextByMessageType(msgObject.message, appName);
                sms_type.setText(typeTitle);
                fromMessagingApps = true;
            } else if (msgObject.appPackage.equals("com.groupme.android")) {
                appName = SupportedAppsManager.AppName.GroupMe;
                try {
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon("com.groupme.android");
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.groupme_logo));
                }
                typeTitle = getTitleTextByMessageType(msgObject.message, appName);
                sms_type.setText(typeTitle);
                fromMessagingApps = true;
            } else if (msgObject.appPackage.equals("com.skype.raider")) {
                appName = SupportedAppsManager.AppName.Skype;
                try {
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon("com.skype.raider");
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.iconsskype));
                }
                typeTitle = getTitleTextByMessageType(msgObject.message, appName);
                sms_type.setText(typeTitle);
                fromMessagingApps = true;
            } else if (msgObject.appPackage.equals("com.Slack")) {
                appName = SupportedAppsManager.AppName.Slack;
                try {
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon("com.Slack");
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.slack_logo));
                }
                typeTitle = getTitleTextByMessageType(msgObject.message, appName);
                sms_type.setText(typeTitle);
                fromMessagingApps = true;
            } else if (msgObject.appPackage.equals("com.twitter.android")) {
                appName = SupportedAppsManager.AppName.Twitter;
                try {
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon("com.twitter.android");
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.twitter_logo));
                }
                typeTitle = getTitleTextByMessageType(msgObject.message, appName);
                sms_type.setText(typeTitle);
                fromMessagingApps = true;
            } else if (msgObject.appPackage.equals("jp.naver.line.android")) {
                appName = SupportedAppsManager.AppName.Line;
                try {
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon("jp.naver.line.android");
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.line_logo));
                }
                typeTitle = getTitleTextByMessageType(msgObject.message, appName);
                sms_type.setText(typeTitle);
                fromMessagingApps = true;
            } else if (msgObject.appPackage.equals("com.google.android.gm")) {
                appName = SupportedAppsManager.AppName.gmail;
                try {
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon("com.google.android.gm");
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.iconsgmail));
                }
                typeTitle = getTitleTextByMessageType(msgObject.message, appName);
                sms_type.setText(typeTitle);
                fromMessagingApps = true;
            } else {
                typeTitle = "";
            }

            // Kept for the reply: sendMessageToCorrectApp asks TextDriveService for a reply sender
            // built from it.
            sbn = msgObject.sbn;
            sender_name.setText(msgObject.senderName);

            // Check if the message has no text but a photo, video, voice... message
            // If so then the TTS only announces the type and the sender
            if (!isTextMessage(msgObject.message, appName)) {
                // The announcement is the enum name, the type title, the localized "from" word and
                // the sender name. announceNonTextMessage then takes over, and the return skips
                // the listen setup below.
                speechToTxtTtsString = appName + " " + typeTitle + getString(R.string.from) + msgObject.senderName;
                announceNonTextMessage(speechToTxtTtsString, typeTitle);
                return;
            }

            // Set the string TTS will read
            message_text.setText(R.string.say_listen_or_cancel);
            //Check if it a group message
            if (msgObject.senderName.toLowerCase().contains(getString(R.string.in) + " ")) {
                //If so, read the group name and then the sender
                String[] split = msgObject.message.split(":", 2);
                // For a group sender, the message is split at the first colon. split[0] is read in
                // the announcement and split[1] replaces the text read on "listen"; for example
                // "A: hi" gives "A" and " hi". Text without a colon is read as the others are.
                if (appName == SupportedAppsManager.AppName.Facebook && split.length > 1) {
                    // This changes the message object itself, so messageRecieved below and any
                    // later reading get only the text after the colon.
                    msgObject.message = split[1];
                    speechToTxtTtsString = appName + " " + typeTitle + " " + msgObject.senderName + " " + split[0] + " " + getString(R.string.to_listen_say_loisten);
                } else if (appName == SupportedAppsManager.AppName.Whatsapp) {
                    // The other group cases keep the full text and announce only the app, type and
                    // sender.
                    speechToTxtTtsString = appName + " " + typeTitle + " " + msgObject.senderName + " " + getString(R.string.to_listen_say_loisten);
                } else {
                    speechToTxtTtsString = appName + " " + typeTitle + " " + msgObject.senderName + " " + getString(R.string.to_listen_say_loisten);
                }
            } else {
                //If it is not a group message simply read "Facebook message from {sender}, to listen say listen"
                speechToTxtTtsString = appName + " " + typeTitle + " from " + msgObject.senderName + " " + getString(R.string.to_listen_say_loisten);
            }
            // The word the recognizer waits for at the current step
            waitToWord = waitTo.listen.toString().toLowerCase();
            // Tapping "listen" has the same effect as saying it. The tap passes toCallTTS true so
            // waitToReply reads the message itself. onResults reads it first and then calls
            // waitToReply(false).
            left_btn.setText(R.string.listen);
            left_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    generalButtonsClick();
                    waitToReply(true);
                }
            });
            // Stored after any group split, because the listen step reads this field, not
            // msgObject.
            messageRecieved = msgObject.message;
            setRightButtonAsCancel();

            // Call to TTS and give the user the opportunity to listen. reply to or cancel the message
            try {
                // callTTS waits for recognition to stop, speaks, and returns only after speaking
                // ends, so listening starts after the announcement.
                callTTS(speechToTxtTtsString, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // toResetCounter true gives each new step a fresh retry count.
            startToListen(0, true);

        } else {
            //If it already in handling message, then just adde the new message object to the Q

            messageQueue.add(msgObject);
            // The first queued message makes the cancel-all button appear; updateCancelAll
            // refreshes its count for every queued message.
            if (messageQueue.size() == 1) {
                showCancelAll();
            }
            updateCancelAll();
            return;
        }
    }

    /**
     * Show cancel all button
     */
    private void showCancelAll() {
        top_btn.setVisibility(View.VISIBLE);
        bottom_btns.setLayoutParams(wrapContentParams);
    }

    /**
     * Update cancel all button content
     */

    private void updateCancelAll() {
        // Example: with two messages waiting, the label is the cancel_all string followed by
        // "(2)".
        top_btn.setText(getString(R.string.cancel_all) + "(" + messageQueue.size() + ")");
    }

    /**
     * Hide cancel all button content
     */
    private void hideCancelAll() {
        top_btn.setVisibility(View.INVISIBLE);
        bottom_btns.setLayoutParams(matchParentParams);
    }

    /**
     * Clears the queue and closes after 150 ms; both the top button and the spoken cancel-all word
     * use it.
     */
    private void cancelAllClicked() {
        closeService(150, true);
    }

    /**
     * With no text to read, the left button gets an empty label and a listener that does nothing,
     * so only cancel acts until waitToReply rewires the buttons.
     */
    private void announceNonTextMessage(String speechToTxtTtsString, String typeTitle) {
        message_text.setText(typeTitle);
        left_btn.setText("");
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        setRightButtonAsCancel();

        try {
            callTTS(speechToTxtTtsString, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Go on to the reply step without reading the message
        waitToReply(false);
    }

    /**
     * Take the next message from the queue.
     * If more messages are still waiting then show the cancel all button and update the queue size,
     * otherwise hide the cancel all button.
     *
     * @return the MsgObject, can be null
     */

    private MsgObject checkQueueStatus() {
        try {
            // poll returns null on an empty queue instead of throwing, so closeService gets null
            // and closes. The size check after the poll counts only the messages still waiting.
            MsgObject mObject = messageQueue.poll();
            if (messageQueue.size() >= 1) {
                showCancelAll();
                updateCancelAll();
            } else {
                hideCancelAll();
            }

            return mObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SMS counterpart of waitToListenForApps. It shows the default SMS app's icon and stores
     * replyNumber for the reply. It announces the sender, or the unknown-contact phrase when the
     * name is empty, and waits for "listen". While a dialogue runs it only queues, and any
     * exception closes the overlay after 100 ms.
     */
    public void waitToListen(MsgObject msgObject) {
        try {
            if (!handlingMessage) {
                handlingMessage = true;
                // Cleared so that a reply from this dialogue goes by SMS, even if the previous
                // message was a notification.
                fromMessagingApps = false;
                replyNumber = "";

                stopListening();
                hideButtons();

                ConstraintLayout voice_controller_root = myView.findViewById(R.id.listenerRoot);
                voice_controller_root.setAlpha(1);

                lastMsgObject = msgObject;

                try {
                    // Falls back to the bundled SMS logo when the default SMS package's icon
                    // cannot be found.
                    Drawable smsLogoDrawable = getPackageManager().getApplicationIcon(SupportedAppsManager.getInstance().getDefaultSmsPackage(this));
                    sms_logo.setImageDrawable(smsLogoDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    sms_logo.setImageDrawable(getResources().getDrawable(R.drawable.sms_logo));
                }
                sms_type.setText(getString(R.string.text_message));
                sender_name.setText(msgObject.senderName);
                replyNumber = msgObject.replyNumber;
                stopListening();

                String str;
                // A null senderName throws here, and the outer catch closes the overlay; an empty
                // name selects the unknown-contact wording.
                if (!msgObject.senderName.equals("")) {
                    str = " " + getString(R.string.mesage_from) + " " + msgObject.senderName + " " + getString(R.string.to_listen_say_loisten);
                } else {
                    str = " " + getString(R.string.message_from_inknown_contact) + " " + getString(R.string.to_listen_say_loisten);
                }

                message_text.setText(R.string.say_listen_or_cancel);

                messageRecieved = msgObject.message;
                waitToWord = waitTo.listen.toString().toLowerCase();
                left_btn.setText(R.string.listen);
                left_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        generalButtonsClick();
                        waitToReply(true);
                    }
                });
                setRightButtonAsCancel();

                try {
                    callTTS(str, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                startToListen(0, true);
            } else {
                messageQueue.add(msgObject);
                if (messageQueue.size() == 1) {
                    showCancelAll();
                }
                updateCancelAll();
                return;
            }
        } catch (Exception e) {
            closeService(100, false);
            e.printStackTrace();
        }

    }

    /**
     * Offers the reply step only when SupportedAppsManager reports both reply and active as
     * enabled for the message's package. Otherwise it reads the message if asked and closes after
     * 400 ms. toCallTTS is true after a tap on "listen", where the message is still unread. It is
     * false when the caller has already read the message or there is nothing to read.
     */
    public void waitToReply(boolean toCallTTS) {
        //False unless replies are enabled and the app is active
        Boolean replyOrMessageEnabled = SupportedAppsManager.getInstance().getReplyIsEnabled(lastMsgObject.appPackage)
                && SupportedAppsManager.getInstance().getActiveIsEnabled(lastMsgObject.appPackage);

        if (replyOrMessageEnabled) {
            hideButtons();
            // Reset so the reply button can start dictation again.
            waitingForMessage = false;

            if (toCallTTS) {
                try {
                    callTTS(messageRecieved, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Lets any speech in progress, such as the message just read, finish before the reply
            // prompt is set up.
            waitUntilTtsFinishSpeaking();

            stopListening();
            message_text.setText(R.string.say_reply_or_cancel);
            final String saveToSay = getString(R.string.to_reply_to_message_say_reply);
            waitToWord = waitTo.reply.toString().toLowerCase();
            left_btn.setText(R.string.reply);
            left_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    generalButtonsClick();
                    try {
                        // Once dictation has begun, waitingForMessage is true and further taps are
                        // ignored.
                        if (!waitingForMessage) waitToMessage();
                    } catch (InterruptedException e) {
                        closeService(100, false);
                        e.printStackTrace();
                    }
                }
            });
            setRightButtonAsCancel();

            try {
                hideButtons();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callTTS(saveToSay, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            } catch (Exception e) {
                closeService(100, false);
                e.printStackTrace();

            }
            startToListen(0, true);
        } else {
            if (toCallTTS) {
                try {
                    callTTS(messageRecieved, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Without a reply step the dialogue ends here: closeService moves to the next queued
            // message or stops the service.
            closeService(400, false);
        }
    }

    /**
     * Dictation step. The expected word becomes the localized "message", which onResults treats
     * specially by accepting any recognized text as the reply. The left button becomes "try
     * again", which runs this same step again.
     */
    public void waitToMessage() throws InterruptedException {
        waitingForMessage = true;
        stopListening();
        message_text.setText(R.string.say_your_message);
        final String str = getString(R.string.say_your_message);
        waitToWord = waitTo.message.toString().toLowerCase();
        left_btn.setText(R.string.try_again);
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generalButtonsClick();
                try {
                    hideButtons();
                    waitToMessage();
                } catch (InterruptedException e) {
                    closeService(100, false);
                    e.printStackTrace();
                }
            }
        });
        setRightButtonAsCancel();

        try {
            callTTS(str, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        startToListen(0, true);
    }

    /**
     * Shows the dictated text, truncated for display. More than 25 characters keeps the first 25
     * plus "...", so a 30-character reply shows 25 characters and the dots. The full text is
     * spoken back and stored in replyMessage, and the step then expects "send" or "try again".
     */
    private void waitToSendOrTryAgain(String replyMessage) {
        stopListening();
        hideButtons();

        if (replyMessage.length() > 25) {
            String shortMessage = replyMessage.substring(0, Math.min(replyMessage.length(), 25)) + "...";
            message_text.setText(shortMessage);
        } else {
            message_text.setText(replyMessage);
        }

        String saidWhat = getString(R.string.i_think_you_have_said) + " " + replyMessage + " , " + getString(R.string.say_send_or_try_again);
        this.replyMessage = replyMessage;
        setRightButtonAsCancel();
        left_btn.setText(R.string.send_message);
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generalButtonsClick();
                sendMessageToCorrectApp();
            }
        });

        // The read-back is posted 200 ms later instead of being spoken inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // TTS say what I think I've recognized.
                try {
                    callTTS(saidWhat, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);

        waitToWord = waitTo.sendOrTryAgain.toString().toLowerCase();
        startToListen(300, true);
    }

    /**
     * Any button press stops recognition and speech, stops the can't-hear timer and resets the
     * retry count before the chosen action runs.
     */
    private void generalButtonsClick() {
        stopListening();
        TextDriveApplication.ttsManager.tts.stop();
        stopTimer();
        retryCounter = 0;
    }

    /**
     * SMS path: it hides both buttons and asks TextDriveService to send, and the boolean result
     * picks the success or failure announcement. TextDriveService.instance must be set here.
     */
    private void sendMessage(String phoneNum, String msg) {
        right_btn.setVisibility(View.INVISIBLE);
        left_btn.setVisibility(View.INVISIBLE);

        // stop listener
        stopListening();

        if (TextDriveService.instance.sendSimpleSms(phoneNum, msg)) {
            messageSentSuccessfully();
        } else {
            messageWasNotSent();
        }
    }

    /**
     * Announce that the message was sent and close
     */
    private void messageSentSuccessfully() {
        try {
            callTTS(getString(R.string.message_sent_successfully), 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Waits 1.5 s before closing, which leaves time after the confirmation is spoken.
        closeService(1500, false);
    }

    /**
     * Show a toast, announce that the message was not sent and close
     */
    private void messageWasNotSent() {
        try {
            Toast.makeText(myView.getContext(), R.string.failed_to_send_message, Toast.LENGTH_SHORT).show();
            callTTS(getString(R.string.failed_to_send_message), 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        closeService(1500, false);
    }

    /**
     * Sleeps in 100 ms steps while isListening is true, which only the listener callbacks or
     * stopListening clear. It then calls stopListening anyway, so the recognizer is cancelled in
     * every case.
     */
    private void waitUntilSpeachRecognizerWillFinishListening() {
        while (isListening) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e("Orlev", e.getMessage());
                stopListening();
            }
        }
        stopListening();
    }

    /**
     * Order: wait for recognition to end, speak, then wait for speech to finish. Callers rely on
     * the return meaning the text has been spoken.
     */
    private void callTTS(String toRead, int sleepAfter) throws InterruptedException {
        waitUntilSpeachRecognizerWillFinishListening();
        TextDriveApplication.ttsManager.speakOut(toRead);
        waitUntilTtsFinishSpeaking();
    }

    /**
     * The do-while always sleeps at least 100 ms before the first isSpeaking check, then polls
     * every 100 ms. When speaking ends, it stops the engine.
     */
    private void waitUntilTtsFinishSpeaking() {
        do {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e("Orlev", e.getMessage());
                TextDriveApplication.ttsManager.tts.stop();
            }
        } while (TextDriveApplication.ttsManager.tts.isSpeaking());
        TextDriveApplication.ttsManager.tts.stop();
    }

    /**
     * Receives recognizer callbacks and works on the service's fields. It keeps isListening and
     * the microphone icon in step, retries on silence or no match, and moves the dialogue on when
     * results arrive.
     */
    public class SpeechRecognitionListener implements RecognitionListener {


        @Override
        public void onReadyForSpeech(Bundle params) {

            // isListening becomes true only here, so callTTS waits only from the moment the
            // recognizer is ready.
            isListening = true;
            ttsListenerImage.startAnimation(anim);
            ttsListenerImage.setImageResource(R.drawable.microphone_red);
        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {
            // End of speech only resets the icon; the results or error callback that follows
            // decides the next step.
            onEndOfListening();
        }

        public void onEndOfListening() {
            isListening = false;
            ttsListenerImage.clearAnimation();
            ttsListenerImage.setImageResource(R.drawable.microphone_black);
        }

        /**
         * Audio and network errors show a toast, clear the queue and close after 100 ms. Timeout
         * or no-match listens again without resetting the count: the first failure sets
         * retryCounter to 1, and the second calls canNotHearYou. Other codes are only logged.
         */
        @Override
        public void onError(int errorCode) {
            onEndOfListening();
            if (errorCode == SpeechRecognizer.ERROR_AUDIO) {
                Toast.makeText(getBaseContext(), R.string.error_3, Toast.LENGTH_LONG).show();
                closeService(100, true);
            } else if (errorCode == SpeechRecognizer.ERROR_NETWORK) {
                Toast.makeText(getBaseContext(), R.string.error_2, Toast.LENGTH_LONG).show();
                closeService(100, true);
            } else if (errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                // Listen once more, after a second failure tell the user he could not be heard
                if (retryCounter == 1) {
                    canNotHearYou();
                } else {
                    retryCounter++;
                    startToListen(0, false);
                }

            } else {
                Log.d("orlev", "error = " + errorCode);
            }

        }

        /**
         * Speaks the apology without waiting for it to finish, hides the microphone and shows the
         * countdown TimerView, starting it 300 ms later on the main looper. retryCounter is reset,
         * so a later listen gets two fresh tries.
         */
        public void canNotHearYou() {
            String textToSpeak = getString(R.string.sorry_cant_hear_you);
            message_text.setText(textToSpeak);
            TextDriveApplication.ttsManager.speakOut(textToSpeak);
            ttsListenerImage.clearAnimation();
            ttsListenerImage.setImageResource(R.drawable.microphone_black);
            retryCounter = 0;
            ttsListenerImage.setVisibility(View.INVISIBLE);
            mTimerView.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        startTimer();
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeService(100, false);
                    }
                }
            }, 300);
        }

        /**
         * checkIfGotAnswer matches substrings, so cancel-all is tested before cancel. A phrase
         * containing the cancel-all word is then not taken as a plain cancel even if it also
         * contains the cancel word. Only after both checks is the current step's word tried.
         */
        @Override
        public void onResults(Bundle results) {
            onEndOfListening();

            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            waitToWord = waitToWord.toLowerCase();

            boolean sendAnswer = false;
            boolean answerToCurrentStep;

            // Before we check if we have got the expected answer for the current step
            // We need to check if the user asked for "cancel all" or "cancel"


            if (checkIfGotAnswer(matches, waitTo.cancel_all.toString().toLowerCase())) {
                cancelAllClicked();
                return;
            } else if (checkIfGotAnswer(matches, waitTo.cancel.toString().toLowerCase())) {
                // Plain cancel closes only this message, and queued messages still follow.
                closeService(150, false);
                return;
            }

            // If we got here then the user most likly asked for the current step that we are wainting for.
            if (waitToWord.equals(waitTo.sendOrTryAgain.toString().toLowerCase())) {
                // In the confirm step, send wins: if a phrase contains both words, sendAnswer is
                // true and the reply is sent.
                sendAnswer = checkIfGotAnswer(matches, getString(R.string.send));
                answerToCurrentStep = sendAnswer || checkIfGotAnswer(matches, getString(R.string.try_again));

            } else {
                answerToCurrentStep = checkIfGotAnswer(matches, waitToWord);
            }

            // if the answer given is not what we expected then restart the listener

            if (!answerToCurrentStep && !waitTo.message.toString().toLowerCase().equals(waitToWord)) {
                right_btn.setVisibility(View.VISIBLE);
                left_btn.setVisibility(View.VISIBLE);

                right_btn.setEnabled(true);
                left_btn.setEnabled(true);
                startToListen(0, false);
                return;
            }

            if (waitToWord.equals(waitTo.listen.toString().toLowerCase())) {
                try {
                    // Saying "listen" reads the message here and then calls waitToReply(false), so
                    // it is not read twice.
                    callTTS(messageRecieved, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waitToReply(false);

            } else if (waitToWord.equals(waitTo.reply.toString().toLowerCase())) {
                try {
                    waitToMessage();
                } catch (InterruptedException e) {
                    closeService(100, false);
                    e.printStackTrace();
                }
                right_btn.setVisibility(View.VISIBLE);
                left_btn.setVisibility(View.VISIBLE);

                right_btn.setEnabled(true);
                left_btn.setEnabled(true);
            } else if (waitToWord.equals(waitTo.message.toString().toLowerCase())) {
                // The first entry of RESULTS_RECOGNITION, the recognizer's top-ranked phrase, is
                // taken as the dictated reply.
                waitToSendOrTryAgain(matches.get(0));
                right_btn.setVisibility(View.VISIBLE);
                left_btn.setVisibility(View.VISIBLE);

                right_btn.setEnabled(true);
                left_btn.setEnabled(true);
            } else if (waitToWord.equals(waitTo.sendOrTryAgain.toString().toLowerCase())) {
                // sendAnswer was computed above; false here means the phrase contained the
                // try-again word, so dictation starts over.
                if (sendAnswer) {
                    // Send
                    sendMessageToCorrectApp();
                } else {
                    // Try again
                    try {
                        waitToMessage();
                    } catch (InterruptedException e) {
                        closeService(100, false);
                        e.printStackTrace();
                    }
                    right_btn.setVisibility(View.VISIBLE);
                    left_btn.setVisibility(View.VISIBLE);

                    right_btn.setEnabled(true);
                    left_btn.setEnabled(true);
                }
            }

        }

        /**
         * Case-insensitive substring test over every candidate phrase; for example, with the word
         * "send", the candidate "please send it" matches. matches must not be null, and an empty
         * list returns false.
         */
        public boolean checkIfGotAnswer(ArrayList<String> matches, String match) {
            String toCheck;

            for (int i = 0; i < matches.size(); i++) {
                toCheck = matches.get(i);
                toCheck = toCheck.toLowerCase();
                if (toCheck.contains(match.toLowerCase())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    /**
     * First waits for any speech to end. 200 ms later, on the handler of the calling thread, it
     * resets the retry count if asked, starts the recognizer with the shared intent and re-enables
     * the buttons.
     */
    private void startToListen(final int sleep, final boolean toResetCounter) {
        waitUntilTtsFinishSpeaking();
        try {
            ttsListenerImage.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toResetCounter) {
                        retryCounter = 0;
                    }
                    mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
                    showButtons();
                }
            }, 200);
        } catch (Exception e) {
            Log.e("Orlev", e.getMessage());
            closeService(100, false);
        }
    }

    /**
     * Both buttons are hidden and disabled, and cancel-all is hidden too, so no tap can start a
     * step while the buttons are hidden.
     */
    private void hideButtons() {
        right_btn.setVisibility(View.INVISIBLE);
        left_btn.setVisibility(View.INVISIBLE);
        right_btn.setEnabled(false);
        left_btn.setEnabled(false);
        hideCancelAll();
    }

    /**
     * Cancel-all comes back only when messages are queued.
     */
    private void showButtons() {
        right_btn.setVisibility(View.VISIBLE);
        left_btn.setVisibility(View.VISIBLE);
        right_btn.setEnabled(true);
        left_btn.setEnabled(true);
        if (messageQueue.size() > 0) {
            showCancelAll();
        }
    }

    /**
     * The start is posted to the main looper, so the TimerView is touched only on the main thread.
     */
    public void startTimer() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                mTimerView.start(TIMER_LENGTH);
            }
        });
    }

    /**
     * Hides the view at once but posts the stop itself to the main looper.
     */
    public void stopTimer() {
        mTimerView.setVisibility(View.INVISIBLE);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                mTimerView.stop();
            }
        });
    }

    /**
     * Character.toChars returns a surrogate pair for code points above 0xFFFF, so the result can
     * be two chars long.
     */
    public String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Classifies notification text by app-specific markers. Most branches look only at the first
     * line and require it to be short, so a long message that merely mentions a marker stays
     * REGULAR. The mail app always gives MAIL, and apps outside the list give REGULAR.
     */
    private MessageType getMessageType(String message, SupportedAppsManager.AppName appName) {
        if (appName == SupportedAppsManager.AppName.Whatsapp) {

            // This first branch reads the whole text rather than its first line.
            boolean timerStringIsJustThere = containsTimeString(message);
            int stringSize = message.length();

            // Photo needs the first code point, at most 12 characters and exactly one space.
            // spaceCountMoreThanOne stops at 2, so a result of 1 means exactly one space. Example:
            // the marker (two chars), a space and a five-letter word is 8 characters with one
            // space, which gives PHOTO.
            if (message.contains(getEmojiByUnicode(0x1F4F7)) && stringSize <= 12 && spaceCountMoreThanOne(message) == 1) {
                return MessageType.PHOTO;
            }

            // Video and voice each need one of two code points plus a parenthesised number
            // somewhere in the text, as containsTimeString finds.
            if ((message.contains(getEmojiByUnicode(0x1F3A6)) || message.contains(getEmojiByUnicode(0x1F3A5))) &&
                    timerStringIsJustThere) {
                return MessageType.VIDEO;
            } else if ((message.contains(getEmojiByUnicode(0x1F3A4)) || message.contains(getEmojiByUnicode(0x1F3B5))) &&
                    timerStringIsJustThere) {
                return MessageType.VOICE;
            }

            return MessageType.REGULAR;

        } else if (appName == SupportedAppsManager.AppName.Facebook) {
            // split drops trailing empty strings, so a text made only of newlines gives an empty
            // array, and the else branch falls back to the whole text.
            String bannerString[] = message.split("\n");
            String bannerText = "";
            if (bannerString.length > 0) {
                bannerText = bannerString[0];
            } else {
                bannerText = message;
            }

            int stringSize = bannerText.length();

            // Only the banner is lower-cased; the resource strings are used as given, so they must
            // be lower case to match.
            if (bannerText.toLowerCase().contains(getString(R.string.sent_a_photo)) && stringSize < 40) {
                return MessageType.PHOTO;
            } else if (bannerText.toLowerCase().contains(getString(R.string.sent_a_video)) && stringSize < 40) {
                return MessageType.VIDEO;
            } else if (bannerText.toLowerCase().contains(getString(R.string.sent_a_video_clip)) && stringSize < 40) {
                return MessageType.VOICE;
            }
            return MessageType.REGULAR;
        } else if (appName == SupportedAppsManager.AppName.Hangouts) {
            String bannerString[] = message.split("\n");
            String bannerText = "";
            if (bannerString.length > 0) {
                bannerText = bannerString[0];
            } else {
                bannerText = message;
            }

            int stringSize = bannerText.length();

            // "< 10" allows first lines of at most 9 characters: "picture" (7) matches, while a
            // 12-character line containing it does not. The map link test that follows has no
            // length limit.
            if (bannerText.toLowerCase().contains("picture") && stringSize < 10) {
                return MessageType.PHOTO;
            } else if (bannerText.toLowerCase().contains("video") && stringSize < 10) {
                return MessageType.VIDEO;
            } else if (bannerText.toLowerCase().contains("https://maps.google.com")) {
                return MessageType.LOCATION;
            } else if (bannerText.toLowerCase().contains("sticker") && stringSize < 10) {
                return MessageType.STICKER;
            }

            return MessageType.REGULAR;
        } else if (appName == SupportedAppsManager.AppName.GroupMe) {
            String bannerString[] = message.split("\n");
            String bannerText = "";
            if (bannerString.length > 0) {
                bannerText = bannerString[0];
            } else {
                bannerText = message;
            }

            int stringSize = bannerText.length();

            // Each limit equals its marker's length; "Shared a photo" is 14 characters, so only a
            // first line that is exactly the marker, in this case, matches.
            if (bannerText.contains("Shared a photo") && stringSize <= 14) {
                return MessageType.PHOTO;
            } else if (bannerText.contains("Shared a video") && stringSize <= 14) {
                return MessageType.VIDEO;
            } else if (bannerText.contains("Shared a location") && stringSize <= 17) {
                return MessageType.LOCATION;
            } else if (bannerText.contains("Shared a file") && stringSize <= 13) {
                return MessageType.FILE;
            } else if (bannerText.contains("https://s.groupme.com/") && bannerText.contains("created event")) {
                return MessageType.EVENT;
            } else if (bannerText.contains("sticker") && stringSize <= 10) {
                return MessageType.STICKER;
            } else if (bannerText.contains("Shared a GIF") && stringSize <= 12) {
                return MessageType.GIF;
            }
            return MessageType.REGULAR;
        } else if (appName == SupportedAppsManager.AppName.Skype) {
            String bannerString[] = message.split("\n");
            String bannerText = "";
            if (bannerString.length > 0) {
                bannerText = bannerString[0];
            } else {
                bannerText = message;
            }

            int stringSize = bannerText.length();

            if (bannerText.toLowerCase().contains("picture") && stringSize < 10) {
                return MessageType.PHOTO;
            } else if (bannerText.toLowerCase().contains("video") && stringSize < 10) {
                return MessageType.VIDEO;
            } else if (bannerText.toLowerCase().contains("https://maps.google.com")) {
                return MessageType.LOCATION;
            } else if (bannerText.toLowerCase().contains("sticker") && stringSize < 10) {
                return MessageType.STICKER;
            }

            return MessageType.REGULAR;
        } else if (appName == SupportedAppsManager.AppName.Slack) {
            String bannerString[] = message.split("\n");
            String bannerText = "";
            if (bannerString.length > 0) {
                bannerText = bannerString[0];
            } else {
                bannerText = message;
            }

            int stringSize = bannerText.length();

            if (bannerText.toLowerCase().contains("picture") && stringSize < 10) {
                return MessageType.PHOTO;
            } else if (bannerText.toLowerCase().contains("video") && stringSize < 10) {
                return MessageType.VIDEO;
            } else if (bannerText.toLowerCase().contains("https://maps.google.com")) {
                return MessageType.LOCATION;
            } else if (bannerText.toLowerCase().contains("sticker") && stringSize < 10) {
                return MessageType.STICKER;
            }

            return MessageType.REGULAR;
        } else if (appName == SupportedAppsManager.AppName.Twitter) {
            String bannerString[] = message.split("\n");
            String bannerText = "";
            if (bannerString.length > 0) {
                bannerText = bannerString[0];
            } else {
                bannerText = message;
            }

            int stringSize = bannerText.length();

            if (bannerText.toLowerCase().contains("picture") && stringSize < 10) {
                return MessageType.PHOTO;
            } else if (bannerText.toLowerCase().contains("video") && stringSize < 10) {
                return MessageType.VIDEO;
            } else if (bannerText.toLowerCase().contains("https://maps.google.com")) {
                return MessageType.LOCATION;
            } else if (bannerText.toLowerCase().contains("sticker") && stringSize < 10) {
                return MessageType.STICKER;
            }

            return MessageType.REGULAR;
        } else if (appName == SupportedAppsManager.AppName.Line) {
            String bannerString[] = message.split("\n");
            String bannerText = "";
            if (bannerString.length > 0) {
                bannerText = bannerString[0];
            } else {
                bannerText = message;
            }

            int stringSize = bannerText.length();

            if (bannerText.toLowerCase().contains("picture") && stringSize < 10) {
                return MessageType.PHOTO;
            } else if (bannerText.toLowerCase().contains("video") && stringSize < 10) {
                return MessageType.VIDEO;
            } else if (bannerText.toLowerCase().contains("https://maps.google.com")) {
                return MessageType.LOCATION;
            } else if (bannerText.toLowerCase().contains("sticker") && stringSize < 10) {
                return MessageType.STICKER;
            }

            return MessageType.REGULAR;
        } else if (appName == SupportedAppsManager.AppName.gmail) {
            // Mail is always MAIL, which isTextMessage counts as readable text.
            return MessageType.MAIL;
        } else {
            return MessageType.REGULAR;
        }
    }

    private int spaceCount(String str) {
        int count = 0;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts spaces but stops at 2, so the result is 0, 1 or 2; for example, "a b c d" returns 2.
     */
    private int spaceCountMoreThanOne(String str) {
        int count = 0;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                count++;
                if (count >= 2) {
                    return count;
                }
            }
        }
        return count;
    }

    /**
     * Stages advance only in order, and any other character is skipped. Example: "x (0:42)" passes
     * through "(" and "0", skips ":", "4" and "2", and returns true at ")". A ")" before any "("
     * is ignored.
     */
    private boolean containsTimeString(String str) {
        //Pattern: [()([0-9]+)(])
        int stage = 0;
        for (char c : str.toCharArray()) {
            // Looking for opening parentheses
            if (c == '(' && stage == 0) {
                stage = 1;
                // Looking for number
            } else if (Character.toString(c).matches("[0-9]+") && stage == 1) {
                stage = 2;
                // Looking for closing parentheses
            } else if (c == ')' && stage == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Photo, video, voice and regular titles come from string resources; the other kinds use fixed
     * English text.
     */
    private String getTitleTextByMessageType(String message, SupportedAppsManager.AppName appName) {

        MessageType type = getMessageType(message, appName);
        String txt;

        switch (type) {
            case PHOTO:
                txt = getString(R.string.photo_message);
                break;
            case VIDEO:
                txt = getString(R.string.video_message);
                break;
            case VOICE:
                txt = getString(R.string.voice_message);
                break;
            case STICKER:
                txt = "Sticker message";
                break;
            case LOCATION:
                txt = "Location message";
                break;
            case FILE:
                txt = "File attached";
                break;
            case MAIL:
                txt = "Mail";
                break;
            case GIF:
                txt = "Gif message";
                break;
            case EVENT:
                txt = "Created event";
                break;
            case REGULAR:
                txt = getString(R.string.text_message);
                break;
            default:
                txt = getString(R.string.text_message);
                break;
        }

        return txt;
    }

    /**
     * Only REGULAR and MAIL count as text. Every other kind skips the listen step and is announced
     * by type instead.
     */
    private boolean isTextMessage(String message, SupportedAppsManager.AppName appName) {
        MessageType type = getMessageType(message, appName);

        switch (type) {
            case PHOTO:
            case VIDEO:
            case VOICE:
            case LOCATION:
            case STICKER:
            case GIF:
            case FILE:
            case EVENT:
                return false;
            case MAIL:
            case REGULAR:
                return true;
        }

        return false;
    }

    /**
     * Notification messages are answered through TextDriveService.getReplySender(sbn), everything else
     * by SMS to replyNumber. startService is asynchronous, so when TextDriveService.instance is
     * still null this returns without sending or announcing anything. fromMessagingApps is cleared
     * after either outcome.
     */
    private void sendMessageToCorrectApp() {
        if (fromMessagingApps) {

            if (!Utilities.isMyServiceRunning(TextDriveService.class, instance.getBaseContext())) {
                startService(new Intent(instance.getBaseContext(), TextDriveService.class));
            }

            if (TextDriveService.instance == null) {
                return;
            }

            TextDriveService.ReplySender rs = TextDriveService.instance.getReplySender(sbn);
            // A null reply sender counts as a failed send and produces the failure toast and
            // announcement.
            if (rs != null && rs.sendReply(TextDriveService.instance.getBaseContext(), replyMessage)) {
                fromMessagingApps = false;
                messageSentSuccessfully();
            } else {
                fromMessagingApps = false;
                messageWasNotSent();
            }
        } else {
            // The SMS path leaves fromMessagingApps as it is; waitToListen has already set it to
            // false.
            sendMessage(replyNumber, replyMessage);
        }
    }
}
