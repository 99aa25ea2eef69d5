/*
 * Watches posted notifications and incoming SMS while driving mode is on, reads qualifying
 * messages aloud and sends automatic replies. A notification must pass the filters in
 * onNotificationPosted and then messageIsReady, which parses its title and text into a
 * MessageData. The result then goes to the spoken reader (callTTS), to VoiceControllerService for
 * voice handling, or to the reply chain: replyToSupportedApp, then sendReplyLogic, then
 * getReplySender, then ReplySender.sendReply. SMS arrive through smsReceived, which reads them on
 * a background thread and answers through sendSavedReplySMS and SmsManager. The shared state is
 * the static instance, phoneNumberList of numbers already answered, the MessagesManager singleton
 * and the app's shared preferences, where rememberState must be "active" for any notification to
 * be handled.
 */
package com.cyvitra.textdrive.services;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.BlackListManager;
import com.cyvitra.textdrive.managers.MessageObj;
import com.cyvitra.textdrive.managers.MessagesManager;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.managers.SupportedAppsManager;
import com.cyvitra.textdrive.misc.MsgObject;
import com.cyvitra.textdrive.misc.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.cyvitra.textdrive.TextDriveApplication.notificationManager;
import static com.cyvitra.textdrive.TextDriveApplication.preferences;
import static com.cyvitra.textdrive.TextDriveApplication.ttsManager;

/**
 * Runs as the notification listener and, on Android O and later, also as a foreground service.
 * instance is set in onCreate and onStartCommand so that other components can reach the live
 * object.
 */
public class TextDriveService extends NotificationListenerService {
    /**
     * Delay in milliseconds between a callTTS call and the start of speech.
     */
    final int TTS_DELAY = 2000;
    /**
     * Static handle to the running service, cleared in onDestroy, so holders must check it for
     * null.
     */
    public static TextDriveService instance;
    /**
     * Created in onCreate and emptied in onDestroy.
     */
    public ArrayList<String> urgentCallReject;
    /**
     * Numbers already answered by sendSMS, each with the second it was answered. While
     * send_reply_once is on, this list limits each number to one reply. When reset_timer_on is
     * set, entries older than reset_time minutes are pruned.
     */
    public ArrayList<SenderObject> phoneNumberList;

    /**
     * Entry of phoneNumberList. time is in seconds since the epoch, matching the division by 1000
     * in sendSMS.
     */
    private class SenderObject{
        long time;
        String number;
    }
    /**
     * Wraps the reply action found on a notification: either a platform action or a compat action
     * from the wearable extender. Each constructor sets only one of the two fields.
     */
    public class ReplySender{
        public Notification.Action action = null;
        public NotificationCompat.Action actionCompact = null;

        ReplySender(Notification.Action action) {
            this.action = action;
        }
        ReplySender(NotificationCompat.Action actionCompact) {
            this.actionCompact = actionCompact;
        }
        /**
         * Puts msg under the result key of the first remote input, attaches the results for all
         * inputs to a fill-in intent and fires the action's PendingIntent with it, as if the user
         * had typed the reply. The compat action takes precedence when it is set. Returns true
         * once the intent is sent. Returns false when the action has no remote inputs or sending
         * throws. The loop body runs at most once because it either returns or breaks.
         */
        public boolean sendReply(Context context, String msg) {
            if (actionCompact != null) {
                for (androidx.core.app.RemoteInput remoteInput : actionCompact.getRemoteInputs()) {
                    int count = actionCompact.getRemoteInputs().length;
                    if (count > 0) {
                        androidx.core.app.RemoteInput remoteInputs = actionCompact.getRemoteInputs()[0];
                        Intent localIntent = new Intent();
                        Bundle localBundle = new Bundle();

                        localBundle.putCharSequence(remoteInputs.getResultKey(), msg);
                        androidx.core.app.RemoteInput.addResultsToIntent(actionCompact.getRemoteInputs(), localIntent, localBundle);

                        try {
                            actionCompact.getActionIntent().send(context, 0, localIntent);
                            return true;
                        } catch (Exception e) {
                            Log.e("DEBUG", e.toString());
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }else if (action != null){
                // Same steps, using the platform RemoteInput and actionIntent.
                for (android.app.RemoteInput remoteInput : action.getRemoteInputs()) {
                    int count = action.getRemoteInputs().length;
                    if (count > 0){
                        android.app.RemoteInput remoteInputs = action.getRemoteInputs()[0];
                        Intent localIntent = new Intent();
                        Bundle localBundle = new Bundle();

                        localBundle.putCharSequence(remoteInputs.getResultKey(), msg);
                        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), localIntent, localBundle);
                        try {
                            action.actionIntent.send(context, 0, localIntent);
                            return true;
                        } catch (Exception e) {
                            Log.e("DEBUG", e.toString());
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Parsed notification. title is the sender or group label, body is the raw message text and
     * fullText is the sentence that gets spoken. isFromGroup is set by messageIsReady for group
     * titles.
     */
    private class MessageData{
        public boolean isFromGroup;
        public String title;
        public String fullText;
        public String body;

        public MessageData(String title, String fullText, String body) {
            this.title = title;
            this.fullText = fullText;
            this.body = body;
        }

        /**
         * Copy constructor, used by onNotificationPosted so the reader, voice and reply paths each
         * work on their own object.
         */
        public MessageData(MessageData messageData) {
            this.title = messageData.title;
            this.fullText = messageData.fullText;
            this.body = messageData.body;
            this.isFromGroup = messageData.isFromGroup;
        }

        public MessageData() {

        }
    }

    /**
     * Starts with empty tracking lists and an empty MessagesManager list, so reply and read state
     * from an earlier run does not carry over.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        urgentCallReject = new ArrayList<>();
        phoneNumberList = new ArrayList<>();
        Utilities.print("TextDriveService created");
        instance = this;
        MessagesManager.getInstance().clearList();
        this.instance = this;
    }
    /**
     * Setting rememberState to notactive makes onNotificationPosted ignore every later
     * notification until it is set back to active. The voice controller is stopped only if it is
     * running and has published its instance.
     */
    @Override
    public void onDestroy() {
        Utilities.print("Service destroyed!");
        for (int i = urgentCallReject.size() - 1;i >= 0;i--){
            urgentCallReject.remove(i);
        }
        for (int i = phoneNumberList.size() - 1;i >= 0;i--){
            phoneNumberList.remove(i);
        }
        this.instance = null;
        preferences.edit().putString("rememberState", "notactive").apply();
        TextDriveApplication.serviceManager.stopParser();
        if (Utilities.isMyServiceRunning(VoiceControllerService.class, getBaseContext()) && VoiceControllerService.instance != null) {
            VoiceControllerService.instance.stopSelf();
        }
        super.onDestroy();
    }

    /**
     * On Android O and later the service promotes itself to foreground with notification id 5.
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O)startForeground(5, notificationManager.getNotification());
        return START_STICKY;
    }

    /**
     * Looks up num in the contacts PhoneLookup table and returns the first display name found. It
     * returns the inknown_cotact string instead when READ_CONTACTS is not granted, the cursor is
     * null, there is no match, the name is empty or anything throws. Callers therefore always get
     * a non-null value and detect unknown senders by comparing it against that string.
     */
    public String getContactName(String num) {
        String name = null;
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
                Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
                if (cursor == null) {
                    return getString(R.string.inknown_cotact);
                } else {
                    String contactName = null;
                    if (cursor.moveToFirst()) {
                        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    name = contactName;
                }

                if (name != null && !name.isEmpty()) {
                    return name;
                } else {
                    return getString(R.string.inknown_cotact);
                }
            }else{
                return getString(R.string.inknown_cotact);
            }
        }catch(Exception e){
            return getString(R.string.inknown_cotact);
        }
    }

    /**
     * Exact string match against the numbers already answered. A null or empty number is never
     * found, so it counts as new.
     */
    private boolean findNumberInObjectList(String _num){
        if (phoneNumberList != null && !Utilities.isNullOrEmpty(_num)){
            for (int i = 0;i < phoneNumberList.size();i++){
                if (phoneNumberList.get(i).number.equals(_num)){
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Sends one SMS without the contact, once-only or timer rules of sendSMS. True means
     * sendTextMessage returned without throwing; no sent or delivery intents are passed, so actual
     * delivery is not reported.
     */
    public boolean sendSimpleSms(String _num, String _msg){
        SmsManager smsMngr = SmsManager.getDefault();

        try{
            if (!Utilities.isNullOrEmpty(_num) && !Utilities.isNullOrEmpty(_msg)) {
                smsMngr.sendTextMessage(_num, null, _msg, null, null);
                return true;
            }
        }catch (Exception e){}

        return false;
    }

    /**
     * Automatic SMS reply with the preference rules applied. With reset_timer_on, entries older
     * than reset_time minutes are dropped first. For example, with the default of 30, an entry
     * from 1800 or more seconds ago is removed and that number can be answered again.
     */
    public void sendSMS(String _num, String _msg){
        if (preferences.getBoolean("reset_timer_on",false)) {
            for (int i = 0; i < phoneNumberList.size(); i++) {
                if (System.currentTimeMillis() / 1000 - phoneNumberList.get(i).time >= (preferences.getInt("reset_time", 30) * 60f)) {
                    phoneNumberList.remove(i);
                    // Step back so the element that shifted into slot i is checked too.
                    i--;
                }
            }
        }

        // Only numbers that PhoneNumberUtils accepts as global are answered, which rules out
        // alphanumeric senders.
        if (_num != null && PhoneNumberUtils.isGlobalPhoneNumber(_num)){
            SmsManager smsMngr = SmsManager.getDefault();
            // With send_reply_once on (the default), a number is answered only if it is not yet in
            // phoneNumberList. It is then recorded even if the contact filter in the
            // three-argument sendSMS sends nothing. With send_reply_once off, every message is
            // answered and nothing is recorded.
            if (!findNumberInObjectList(_num) && preferences.getBoolean("send_reply_once",true)) {
                sendSMS(_num, _msg, smsMngr);
                SenderObject _send = new SenderObject();
                _send.number = _num;
                _send.time = System.currentTimeMillis() / 1000;
                phoneNumberList.add(_send);
            } else if (!preferences.getBoolean("send_reply_once",true)) {
                sendSMS(_num, _msg, smsMngr);
            }
        }
    }

    /**
     * Applies the contact filters. While reply_to_contacts is on (the default), unknown numbers
     * return before reply_to_not_contacts or reply_to_all is checked. With reply_to_contacts off,
     * unknown numbers are answered through reply_to_not_contacts or reply_to_all, and known
     * contacts only through reply_to_all.
     */
    private void sendSMS(String _num, String _msg, SmsManager smsMngr) {
        boolean isUnknown = false;
        String name = getContactName(_num);
        if (name.toLowerCase().equals(getString(R.string.inknown_cotact))) isUnknown = true;

        if (preferences.getBoolean("reply_to_contacts",true) && isUnknown) return;

        if (preferences.getBoolean("reply_to_not_contacts", false) && isUnknown) sendSMSInner(_num, _msg, smsMngr);
        else if (preferences.getBoolean("reply_to_all",false)) {
            sendSMSInner(_num, _msg, smsMngr);
        } else if (preferences.getBoolean("reply_to_contacts", true) && !isUnknown) sendSMSInner(_num, _msg, smsMngr);
    }

    private void sendSMSInner(String _num, String _msg, SmsManager smsMngr) {
        if (!Utilities.isNullOrEmpty(_num) && !Utilities.isNullOrEmpty(_msg)){
            smsMngr.sendTextMessage(_num, null, _msg, null, null);
        }
    }

    /**
     * Picks the SMS reply text: the message preference when one_message is on, otherwise
     * message_sms, both defaulting to hello_im_driving_message. Non-premium users get a fixed
     * bracketed footer line appended. Nothing is sent unless replies are enabled for the default
     * SMS package.
     */
    private void sendSavedReplySMS(String num) {
        boolean legal = SupportedAppsManager.getInstance().getReplyIsEnabled(SupportedAppsManager.getInstance().getDefaultSmsPackage(getBaseContext()));
        if (PremiumManager.getInstance().getPremiumStatus()) {
            if (legal) {
                if (preferences.getBoolean("one_message", true)) {
                    sendSMS(num, preferences.getString("message", getString(R.string.hello_im_driving_message)));
                } else {
                    sendSMS(num, preferences.getString("message_sms", getString(R.string.hello_im_driving_message)));
                }
            }
        } else if (legal){
            if (preferences.getBoolean("one_message", true)) {
                sendSMS(num, preferences.getString("message", getString(R.string.hello_im_driving_message)) + "\n[ https://shortlink.example/app ]");
            } else {
                sendSMS(num, preferences.getString("message_sms", getString(R.string.hello_im_driving_message)) + "\n[ https://shortlink.example/app ]");
            }
        }
    }

    private void speakOut(String msg) {
        ttsManager.speakOut(msg);
    }
    /**
     * Blocks the calling thread for 150 ms, between the spoken sender line and the message text.
     */
    private void shortPause() {
        try {
            Thread.sleep(150);
        }catch (Exception e){Utilities.print(e.toString());}
    }
    /**
     * Entry point for incoming SMS. It uses the read, reply, voice command and active switches
     * stored for the default SMS package. With voice command on, the message goes to the voice
     * controller and nothing is spoken here, though lastMessage is still saved. Otherwise a saved
     * reply is sent at once, and the message is read on a background thread three seconds later.
     */
    public void smsReceived(String phone, String message){
        // A one-element array lets the anonymous Runnable reassign the sender, since captured
        // locals must be effectively final.
        final String[] sender = {""};
        sender[0] = phone;

        String smsPackage = SupportedAppsManager.getInstance().getDefaultSmsPackage(this.getApplicationContext());
        boolean enableVoiceCommand = SupportedAppsManager.getInstance().getVcIsEnabled(smsPackage);
        boolean serviceActive = SupportedAppsManager.getInstance().getActiveIsEnabled(smsPackage);
        boolean legal = SupportedAppsManager.getInstance().getReadIsEnabled(smsPackage);
        boolean reply = SupportedAppsManager.getInstance().getReplyIsEnabled(smsPackage);

        if (!serviceActive) return;
        if (enableVoiceCommand){
            waitToVoiceCommand(sender[0], message);
        }
        // serviceActive is already known to be true here. Nothing is read or answered unless
        // reading or replying is enabled.
        if (serviceActive && (reply || legal)) {
            if (reply && !enableVoiceCommand) {
                sendSavedReplySMS(phone);
            }
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        // Waits 3000 ms before reading; an interrupt only shortens the wait.
                        Thread.sleep(3000);
                    }catch(Exception e){}
                    Utilities.print("waited");
                    // The blacklist is checked against the resolved contact name, so a number with
                    // no contact match is checked as the inknown_cotact string.
                    if (BlackListManager.getInstance().isContactBlackListed(getContactName(sender[0]))) return;
                    // There are three cases. A global phone number is spoken with its contact
                    // name. Any other non-empty sender, such as an alphanumeric one, is spoken as
                    // given. When read_sender_name is off or there is no sender, only new_message
                    // and the text are used.
                    if (phone != null && PhoneNumberUtils.isGlobalPhoneNumber(phone) && preferences.getBoolean("read_sender_name",true) && legal) {
                        sender[0] = getContactName(phone);
                        if (!enableVoiceCommand) {
                            speakOut(getString(R.string.message_from) + " " + sender[0] + ": ");
                        }
                        shortPause();
                        // The saved line is written before the message text is spoken.
                        saveMessage(getString(R.string.message_from) + ": " + getContactName(phone) + ": " + message);
                        if (!enableVoiceCommand) {
                            speakOut(message);
                        }
                    } else {
                        if (phone != null && !phone.isEmpty() && preferences.getBoolean("read_sender_name",true) && legal) {
                            sender[0] = phone;
                            if (!enableVoiceCommand) {
                                speakOut(getString(R.string.message_from) + " " + phone + ": ");
                            }
                            shortPause();
                            saveMessage(getString(R.string.message_from) + " " + phone + ": " + message);
                            if (!enableVoiceCommand) {
                                speakOut(message);
                            }
                        } else if (legal) {
                            saveMessage(getString(R.string.new_message) + ": " + message);
                            if (!enableVoiceCommand) {
                                speakOut(getString(R.string.new_message) + ": " + message);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Starts VoiceControllerService if it is not running, then a new thread polls every 100 ms for
     * its instance and for initDone. Timestamps are truncated to whole seconds and the loop needs
     * a difference above 5, so it gives up after roughly five to six seconds and the message is
     * dropped without notice. On success the message is handed to waitToListen on the main thread,
     * with the SMS package and the raw number as reply target.
     */
    private void waitToVoiceCommand(String phone, String message) {
        if (!Utilities.isMyServiceRunning(VoiceControllerService.class, this)) {
            startService(new Intent(this, VoiceControllerService.class));
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis() / 1000, timeout = 5;
                    boolean timedOut = false;

                    while (VoiceControllerService.instance == null) {
                        sleep(100);
                        if (System.currentTimeMillis() / 1000 - start > timeout) {
                            timedOut = true;
                            break;
                        }
                    }

                    // This loop runs with timedOut false only after instance became non-null, so
                    // instance is set whenever initDone is read.
                    while (!timedOut && !VoiceControllerService.instance.initDone) {
                        sleep(100);
                        if (System.currentTimeMillis() / 1000 - start > timeout) {
                            timedOut = true;
                            break;
                        }
                    }
                    if (!timedOut) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MsgObject obj = new MsgObject();
                                        // Only digits and dots are kept for the contact lookup, so
                                        // "+1 (555) 123" becomes "1555123". replyNumber keeps the
                                        // original form. An SMS without a sender looks up "".
                                        String number = phone != null ? phone.replaceAll("[^\\d.]", "") : "";
                                        obj.senderName = getContactName(number);
                                        if (obj.senderName == null || obj.senderName.equals("")) obj.senderName = phone;
                                        obj.message = message;
                                        obj.replyNumber = phone;
                                        obj.appPackage = SupportedAppsManager.sms;
                                        obj.sbn = null;
                                        VoiceControllerService.instance.waitToListen(obj);
                                    }
                                });
                            }
                        });
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores msg as lastMessage only while enable_say_again is on; each call overwrites the
     * previous value.
     */
    private void saveMessage(String msg) {
        if (preferences.getBoolean("enable_say_again", true)) preferences.edit().putString("lastMessage", msg).apply();
    }

    /**
     * The filters run in this order: driving mode active, package enabled, posted within 604800
     * seconds (seven days), at least one action, not older than last_activation_time, not ongoing
     * or local-only, and finally messageIsReady. A message that then passes shouldReadMessage is
     * read, voice-controlled or answered according to the package's switches.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        if (!preferences.getString("rememberState", "notactive").equals("active")) return;
        if (sbn == null) return;
        final MessagesManager messageManager = MessagesManager.getInstance();

        String pack = sbn.getPackageName();
        if (!SupportedAppsManager.getInstance().isPackageEnable(pack)) return;
        final Notification notification = sbn.getNotification();
        if (notification == null) return;
        final boolean isRecent = notification.when > 0 && System.currentTimeMillis() - notification.when <= TimeUnit.SECONDS.toMillis(604800L);
        if (!isRecent) return;

        if (!isThereReplyAction(sbn)) return;
        // Notifications whose time is earlier than the stored last_activation_time are skipped.
        if (sbn.getNotification().when < preferences.getLong("last_activation_time", 0)) return;

        if (isOngoing(notification) || isLocalOnly(notification)) return;

        final MessageObj messageObject = new MessageObj();
        final MessageData messageData = new MessageData();

        if (!messageIsReady(sbn, notification, pack, messageData)) return;

        // Empty fields become a single space so the string calls below never see null. With
        // read_sender_name off, messageIsReady leaves title null.
        if (Utilities.isNullOrEmpty(messageData.title)) messageData.title = " ";
        if (Utilities.isNullOrEmpty(messageData.fullText)) messageData.fullText = " ";
        if (messageData.title.trim().toLowerCase().equals("you")) return;

        if (messageData.isFromGroup) {
            // The last eight characters are checked because "from you" is eight long. For example,
            // a title rewritten to "in family from you" is skipped.
            String you = messageData.title.substring(Math.max(0, messageData.title.length() - 8)).trim().toLowerCase();
            if (you.contains("from you")) return;
        }

        messageObject.setSenderName(messageData.title);
        messageObject.setContent(messageData.fullText);
        messageObject.setReceiveTime(sbn.getNotification().when);
        // From here on only the copies are used by the reader, voice and reply paths.
        final MessageData privateMessageData = new MessageData(messageData);
        final MessageObj privateMessageObject = new MessageObj(messageObject);

        // A false result from MessagesManager stops both reading and replying for this message.
        if (!messageManager.shouldReadMessage(privateMessageObject)) return;

        boolean isAGroupMessage = privateMessageData.isFromGroup;
        boolean muttedGroup = false;
        // Muting applies only to reading and voice control. The reply branch below checks
        // send_reply_groups instead.
        if (isAGroupMessage && !preferences.getBoolean("enable_voice_for_groups", true)) {
            muttedGroup = true;
        }
        boolean legal = SupportedAppsManager.getInstance().getReadIsEnabled(pack);
        boolean reply = SupportedAppsManager.getInstance().getReplyIsEnabled(pack);
        boolean voiceControl = SupportedAppsManager.getInstance().getVcIsEnabled(pack);
        // Voice control takes precedence over plain reading and also disables the automatic reply
        // below.
        if (legal && !muttedGroup && voiceControl) {
            runVoiceControlReaderAndReplyThread(pack, sbn, privateMessageData, privateMessageObject);
        }
        else if (legal && !muttedGroup) {
            runAutoReaderThread(pack, privateMessageData, privateMessageObject);
            privateMessageObject.setReadTrue();
            messageManager.addMessage(privateMessageObject);
        }
        // The reply path marks the message read, adds it to MessagesManager and sends the reply.
        // Group messages need send_reply_groups, which is on by default.
        if (reply && !voiceControl) {
            if (!privateMessageData.isFromGroup || (privateMessageData.isFromGroup && preferences.getBoolean("send_reply_groups", true))) {
                privateMessageObject.setReadTrue();
                messageManager.addMessage(privateMessageObject);
                runAutoReplyThread(sbn, privateMessageObject, privateMessageData.isFromGroup);
            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification, RankingMap rankingMap) {
        super.onNotificationPosted(statusBarNotification, rankingMap);
    }

    /**
     * Runs on the calling thread; the delay comes from callTTS. Reading is checked again here,
     * though the caller has already required it.
     */
    private void runAutoReaderThread(String pack, MessageData messageData, MessageObj messageObject) {
        try {
            if (SupportedAppsManager.getInstance().getReadIsEnabled(pack)) {
                callTTS(messageData.fullText);
            }
            Log.i("KEVIN", "read ended");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("KEVIN", "read ended");
        }
    }

    /**
     * Runs on the calling thread. The raw android.title extra becomes the sender label, which
     * stays empty only when reading it throws NullPointerException.
     */
    private void runAutoReplyThread(StatusBarNotification sbn, MessageObj messageObject, boolean isFromGroup) {
        try {
            String title = "";
            try {
                title = String.valueOf(sbn.getNotification().extras.get("android.title"));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            replyToSupportedApp(sbn, title, messageObject);
            Log.i("KEVIN", "reply ended");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("KEVIN", "reply ended");
        }
    }

    /**
     * Polls every 150 ms until neither given thread is alive; a null thread counts as finished.
     */
    private void waitWhileThreadIsAlive(Thread first, Thread second) {
        while (first != null && first.isAlive() || second != null && second.isAlive()) {
            try {
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The message is added to MessagesManager before the hand-off thread starts. It is marked read
     * only after the voice controller has received it, through the callback.
     */
    private void runVoiceControlReaderAndReplyThread(String pack, StatusBarNotification sbn, MessageData finalMessageData, MessageObj finalMessageObject) {
        if (!Utilities.isMyServiceRunning(VoiceControllerService.class, getBaseContext())) {
            startService(new Intent(getBaseContext(), VoiceControllerService.class));
        }
        Thread vcThread = new Thread() {
            @Override
            public void run() {
                try {
                    startVoiceController(pack, sbn, finalMessageData.title, finalMessageData.body, new Callable<Void>() {
                        @Override
                        public Void call() {
                            finalMessageObject.setReadTrue();
                            return null;
                        }
                    });
                    Log.i("KEVIN", "voice controller ended");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("KEVIN", "voice controller ended");
                }
            }
        };
        MessagesManager.getInstance().addMessage(finalMessageObject);
        vcThread.start();
    }

    /**
     * Builds the reply text the same way as sendSavedReplySMS. Since no number is available, the
     * contact rules are applied to the title: with reply_to_all every sender is answered;
     * otherwise contacts need reply_to_contacts and number-only titles need reply_to_not_contacts.
     * An empty title gets no reply.
     */
    private void replyToSupportedApp(StatusBarNotification sbn, String title, MessageObj messageObject) {
        if (sbn != null && !title.isEmpty()) {
            String replyMessage;
            if (PremiumManager.getInstance().getPremiumStatus()) {
                if (preferences.getBoolean("one_message", true)) {
                    replyMessage = preferences.getString("message", getString(R.string.hello_im_driving_message));
                } else {
                    replyMessage = preferences.getString("message_sms", getString(R.string.hello_im_driving_message));
                }
            } else if (preferences.getBoolean("one_message", true)) {
                replyMessage = preferences.getString("message", getString(R.string.hello_im_driving_message)) + "\n[ https://shortlink.example/app ]";
            } else {
                replyMessage = preferences.getString("message_sms", getString(R.string.hello_im_driving_message)) + "\n[ https://shortlink.example/app ]";
            }

            // A title with letters is treated as a saved contact, one without as a bare number
            boolean isContact = false;
            // For example, "Alice" counts as a contact and "+1 555 0100" does not.
            for (int i = 0; i < title.length(); i++) {
                if (Character.isAlphabetic(title.charAt(i))) {
                    isContact = true;
                    break;
                }
            }

            if (preferences.getBoolean("reply_to_all", false)) {
                sendReplyLogic(sbn, messageObject, replyMessage);
                return;
            }
            try {
                if (isContact && preferences.getBoolean("reply_to_contacts", true)) {
                    sendReplyLogic(sbn, messageObject, replyMessage);
                    return;
                }
                if (preferences.getBoolean("reply_to_not_contacts", false) && !isContact) {
                    sendReplyLogic(sbn, messageObject, replyMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The sender is marked replied in MessagesManager before sending, whether or not sendReply
     * succeeds. Nothing happens when the notification has no usable reply action.
     */
    private void innerSendReplyLogic(StatusBarNotification sbn, MessageObj messageObject, String replyMessage) {
        ReplySender replySender = getReplySender(sbn);
        if (replySender != null) {
            MessagesManager.getInstance().setReplyTrue(messageObject);
            replySender.sendReply(getBaseContext(), replyMessage);
        }
    }

    /**
     * There are three modes. With reset_timer_on and send_reply_once, a sender is answered the
     * first time and again once MessagesManager reports that enough time has passed. With only
     * send_reply_once, each sender is answered once. With neither, every message is answered.
     */
    private void sendReplyLogic(StatusBarNotification sbn, MessageObj messageObject, String replyMessage) {
        if (preferences.getBoolean("reset_timer_on", false) && preferences.getBoolean("send_reply_once", true)) {
            if (!MessagesManager.getInstance().wasSenderReplied(messageObject)) {
                innerSendReplyLogic(sbn, messageObject, replyMessage);
            } else if (MessagesManager.getInstance().timePassedForReply(messageObject)) {
                innerSendReplyLogic(sbn, messageObject, replyMessage);
            }
        } else if (preferences.getBoolean("send_reply_once", true)) {
            if (!MessagesManager.getInstance().wasSenderReplied(messageObject)) {
                innerSendReplyLogic(sbn, messageObject, replyMessage);
            }
        } else {
            innerSendReplyLogic(sbn, messageObject, replyMessage);
        }
    }

    private void callTTS(String msg) {
        if (Utilities.isNullOrEmpty(msg)) return;
        // Each call creates a new Timer, cancelled once it has spoken. Speech starts TTS_DELAY
        // (2000) ms later.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ttsManager.speakOut(msg);
                timer.cancel();
            }
        }, TTS_DELAY);
    }

    /**
     * Each of these two checks tests a single flag bit; local-only and ongoing notifications are
     * skipped in onNotificationPosted.
     */
    private static boolean isLocalOnly(Notification notification) {
        boolean answer = (notification.flags & Notification.FLAG_LOCAL_ONLY) != 0;
        Log.d("Test", String.format("Notification is local: %1s", answer));
        return answer;
    }

    private static boolean isOngoing(Notification notification) {
        boolean answer = (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
        Log.d("Test", String.format("Notification is ongoing: %1s", answer));
        return answer;
    }

    /**
     * Fallback text extraction below API 21. It reads the private mActions list of the content
     * RemoteViews by reflection, writes each action to a Parcel and reads it back. Only actions
     * whose leading int is 2 and whose method is setText contribute, and each distinct trimmed
     * text is added once, in order. Any failure, including a null contentView, returns null.
     */
    private static List<String> getText(Notification notification) {
        RemoteViews views = notification.contentView;
        List<String> text = new ArrayList<String>();
        try {
            Field outerField = views.getClass().getDeclaredField("mActions");
            outerField.setAccessible(true);
            ArrayList<Object> actions = (ArrayList<Object>) outerField.get(views);
            for (Object action : actions) {
                Parcel parcel = Parcel.obtain();
                Parcelable p = (Parcelable)action;
                p.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                int tag = parcel.readInt();
                if (tag != 2) continue;
                //view ID
                parcel.readInt();
                String methodName = parcel.readString();
                if (methodName == null) continue;
                else if (methodName.equals("setText")) {
                    parcel.readInt();
                    String string = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
                    if (!text.contains(string)) {
                        text.add(string);
                    }
                }
                parcel.recycle();
            }
        } catch (Exception e) {
            return null;
        }
        return text;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    /**
     * Drops everything inside parentheses, together with the brackets, so "Bob (2 messages)"
     * becomes "Bob ". A ')' outside parentheses is kept, and an unclosed '(' drops the rest of the
     * string. With nesting, the first ')' ends the skipping, so "a(b(c)d)e" becomes "ad)e".
     */
    private String removeParenthesis(String input) {
        String output = "";
        boolean parenthesis = false;
        for (int n = 0; n < input.length(); n++) {
            char c = input.charAt(n);
            if (c == '(') {
                parenthesis = true;
            }
            else if (parenthesis && c != ')') {
                continue;
            }
            else if (!parenthesis || c != ')') {
                output += String.valueOf(c);
            }
            else {
                parenthesis = false;
            }
        }
        return output;
    }

    /**
     * Prefers the first platform action that has remote inputs. Otherwise it looks in the wearable
     * extender for an action with a remote input whose result key contains "reply", ignoring case.
     * Returns null when neither exists.
     */
    public ReplySender getReplySender(StatusBarNotification msg) {
        Notification.Action[] actions = msg.getNotification().actions;

        if (actions != null) {
            for (Notification.Action act : actions) {
                if (act != null && act.getRemoteInputs() != null) {
                    return new ReplySender(act);
                }
            }
        }

        androidx.core.app.NotificationCompat.WearableExtender wearableExtender = new androidx.core.app.NotificationCompat.WearableExtender(msg.getNotification());
        List<NotificationCompat.Action> wActions = wearableExtender.getActions();
        for (NotificationCompat.Action act : wActions) {
            if (act != null && act.getRemoteInputs() != null) {
                for (int r=0; r < act.getRemoteInputs().length; r++) {
                    androidx.core.app.RemoteInput key = act.getRemoteInputs()[r];
                    if (key.getResultKey().toLowerCase().contains("reply")) {
                        return new ReplySender(act);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Coarse pre-check: any action counts, even one without remote inputs. getReplySender can still
     * return null afterwards.
     */
    public boolean isThereReplyAction(StatusBarNotification msg) {
        Notification.Action[] actions = msg.getNotification().actions;

        if (actions != null && actions.length > 0) return true;

        // Wearable extender actions are checked only when the notification has no platform
        // actions.
        androidx.core.app.NotificationCompat.WearableExtender wearableExtender = new androidx.core.app.NotificationCompat.WearableExtender(msg.getNotification());
        return wearableExtender.getActions() != null && wearableExtender.getActions().size() > 0;
    }
    /**
     * Turns the notification into messageData and returns false to drop it. On API 21 and later,
     * title and text come from the extras, group titles are detected and rewritten, mail
     * notifications get their long body and android.title.big overrides the title. Below 21,
     * getText supplies both. After the blacklist check fullText is built, and on success title,
     * fullText and body are lower-cased and the title is normalised.
     */
    public boolean messageIsReady(StatusBarNotification sbn, Notification notification, String pack, MessageData messageData) {
        boolean nameConfig = preferences.getBoolean("read_sender_name", true);
        boolean ok = false;
        String content = null;
        String title = null;
        boolean isFromGroup = false;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // A missing title leaves title null, which ends the method below; a missing text
                // becomes empty content.
                title = notification.extras.get("android.title").toString();
            } catch (Exception e) {
            }
            try {
                content = notification.extras.get("android.text").toString();
            } catch (Exception e) {
                content = "";
            }
            if (content == null || title == null) return false;
            if (title != null) {
                if (!isThereReplyAction(sbn))
                    return false;
                title = removeParenthesis(title);
                String string = title;
                // For example, "Family: Bob" splits into two printable parts and becomes " in
                // Family from  Bob ", which the cleanup at the end turns into "in family from
                // bob". A title that splits into more than two parts is rejected.
                String[] seperated = string.split(":");

                // group titles come as "group:sender" or as "sender@group"
                if (seperated.length == 2 && isDigitOrLetter(seperated[0].trim(), seperated[1].trim()) && !seperated[0].trim().equals("") && !seperated[1].trim().equals("") && seperated[0].length() > 0 && seperated[1].length() > 0) {
                    isFromGroup = true;
                    if (nameConfig) {
                        title = " in " + seperated[0] + " from " + seperated[1] + " ";
                    } else {
                        title = " in " + seperated[0] + " ";
                    }
                } else if (seperated.length > 2) {
                    return false;
                } else {
                    // With "@" the order is reversed: "Bob@Family" yields Family as the group and
                    // Bob as the sender. Here the in and from words come from string resources
                    // instead of literals.
                    seperated = string.split("@");
                    if (seperated.length == 2 && isDigitOrLetter(seperated[0].trim(), seperated[1].trim()) && !seperated[0].trim().equals("") && !seperated[1].trim().equals("") && seperated[0].length() > 0 && seperated[1].length() > 0) {
                        isFromGroup = true;
                        if (nameConfig) {
                            title = " " + getString(R.string.in) + " " + seperated[1] + " " + getString(R.string.from) + " " + seperated[0] + " ";
                        } else {
                            title = " " + getString(R.string.in) + " " + seperated[1] + " ";
                        }
                    }
                    else if (seperated.length > 2) {
                        return false;
                    }
                }
            }

            // Only the itsFromMail package takes the full mail body, and only when
            // getFullBodyForMails finds one.
            if (itsFromMail(pack)) {
                String mailBody = getFullBodyForMails(notification);
                if (mailBody != null) {
                    content = mailBody;
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // android.title.big replaces the title, including a group title rewritten above.
                if (notification.extras.containsKey("android.title.big")) {
                    title = notification.extras.getCharSequence("android.title.big", title).toString();
                }
            }
        } else {
            // Below API 21 the first extracted text is the title and the second is the content,
            // falling back to the ticker text. A null ticker becomes "null" through String.valueOf
            // and is rejected. With no extracted text, the content also serves as the title.
            List<String> rawData = null;
            try {
                rawData = getText(notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rawData == null) return false;
            if (rawData.size() > 1)
                content = rawData.get(1);
            if (content == null)
                content = String.valueOf(notification.tickerText);
            if (rawData.size() == 0)
                rawData.add(content);
            if (content == null || content.equals("null")) return false;
            title = rawData.get(0);
        }
        // The blacklist is checked against the title after rewriting, so group titles are checked
        // in their in/from form.
        if (BlackListManager.getInstance().isContactBlackListed(title)) return false;

        if (content == null || content.equals("null")) {
            content = "";
        }

        // For chat apps, a group message is spoken as new_message followed by the group title and
        // the content. A single sender is spoken with new_message, from, the title and the content
        // when read_sender_name is on. When it is off, the name is left out and title stays unset.
        if (!pack.equals("com.google.android.gm")) {
            if (isFromGroup) {
                messageData.isFromGroup = true;
                messageData.title = title;
                messageData.fullText = getString(R.string.new_message) + title + ", " + content;
                messageData.body = content;
            } else {
                messageData.body = content;
                if (nameConfig) {
                    messageData.title = title;
                    messageData.fullText = getString(R.string.new_message) + " " + getString(R.string.from) + " " + title + ", " + content;
                } else {
                    messageData.fullText = getString(R.string.new_message) + " , " + content;
                }
            }

            if (Utilities.isNullOrEmpty(messageData.fullText)) return false;
            if (nameConfig && Utilities.isNullOrEmpty(messageData.title)) return false;
        } else {
            // For the mail package, the first line of content is taken as the subject and stored
            // in body; fullText names only the sender and that subject.
            if (!itsFromMail(pack)) return false;

            String mailText = "";
            String mailTitle = "";
            String[] contentLines = content.split("\n");
            mailTitle = contentLines[0];
            for (int i = 1;i < contentLines.length;i++){
                if (i == contentLines.length){
                    mailText = mailText + contentLines[i];
                }else{
                    mailText = mailText + contentLines[i] + "\n";
                }
            }
            messageData.title = title;
            messageData.body = mailTitle;
            if (nameConfig) {
                messageData.fullText = "new email from " + title + ", title: " + mailTitle;
            } else {
                messageData.fullText = "new email , title: " + mailTitle;
            }
        }

        // ok is true unless read_sender_name is on with an empty title, or fullText is empty.
        if (!(nameConfig && Utilities.isNullOrEmpty(messageData.title))) {
            ok = true;

            if (Utilities.isNullOrEmpty(messageData.fullText)) {
                ok = false;
            }
        }

        if (ok) {
            // Colons become spaces, runs of spaces collapse to one, blanks at both ends including
            // non-breaking spaces are removed, and the result is lower-cased.
            if (messageData.title != null) {
                messageData.title = messageData.title.replaceAll(":", " ");
                messageData.title = messageData.title.replaceAll("[ ]{2,}", " ");
                messageData.title = trimAdvanced(messageData.title);
                messageData.title = messageData.title.toLowerCase();
            }
            if (messageData.fullText != null) {
                messageData.fullText = messageData.fullText.toLowerCase();
            }
            if (messageData.body != null) {
                messageData.body = messageData.body.toLowerCase();
            }
        }
        return ok;
    }

    private String trimAdvanced(String str){
        Objects.requireNonNull(str);
        int len = str.length();
        int st = 0;
        int off = 0;

        int val = str.length();
        char[] val1 = str.toCharArray();
        while (st < len && (val1[off + st] <= ' ' || val1[off + st] == 0xA0)) {
            st++;
        }
        while (st < len && (val1[off + len - 1] <= ' ' || val1[off + len - 1] == 0xA0)) {
            len--;
        }
        return ((st > 0) || (len < val)) ? str.substring(st, len) : str;
    }

    private boolean itsFromMail(String pack) {
        if (pack.equals("com.google.android.gm")) return true;
        return false;
    }

    /**
     * For inbox-style notifications, joins android.textLines from last to first, each followed by
     * a newline; otherwise uses android.bigText. A missing bigText, any other failure, or a result
     * of three characters or fewer gives null, which leaves the normal text in place.
     */
    private String getFullBodyForMails(Notification notification) {
        String ans = "";
        try {
            if (notification.extras.getString("android.template", "").equals("android.app.Notification$InboxStyle")
                    && notification.extras.containsKey("android.textLines")) {
                CharSequence[] textLines = notification.extras.getCharSequenceArray("android.textLines");
                if (textLines == null) return null;
                try {
                    for (int i = textLines.length - 1; i >= 0; i--) {
                        ans += textLines[i] + "\n";
                    }
                } catch (Exception e) {
                }
            } else {
                ans = notification.extras.get("android.bigText").toString();
            }
        } catch (Exception e) {
            ans = null;
        }
        if (ans != null && ans.length() > 3) return ans.trim();
        return null;
    }

    /**
     * Uses the same wait as waitToVoiceCommand, roughly five to six seconds for
     * VoiceControllerService to be ready. Then, on the main thread, it passes title, body,
     * notification and package to waitToListenForApps with an empty reply number and runs
     * callback. On timeout neither happens, so the message is never marked read.
     */
    private void startVoiceController(String pack, StatusBarNotification sbn, String title, String newMessage, Callable<Void> callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    boolean timedOut = false;
                    long start = System.currentTimeMillis() / 1000, timeout = 5;

                    while (VoiceControllerService.instance == null) {
                        sleep(100);
                        if (System.currentTimeMillis() / 1000 - start > timeout) {
                            timedOut = true;
                            break;
                        }
                    }
                    while (!timedOut && !VoiceControllerService.instance.initDone) {
                        sleep(100);
                        if (System.currentTimeMillis() / 1000 - start > timeout) {
                            timedOut = true;
                            break;
                        }
                    }

                    if (!timedOut) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MsgObject obj = new MsgObject();
                                obj.senderName = title;
                                obj.message = newMessage;
                                obj.sbn = sbn;
                                obj.appPackage = pack;
                                obj.replyNumber = "";

                                VoiceControllerService.instance.waitToListenForApps(obj);

                                try {
                                    callback.call();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            thread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when both strings, after removing control and format characters and whitespace, are
     * non-empty and every character cast to byte lies between 33 and 126, the printable ASCII
     * range without space. Punctuation passes as well as digits and letters. For example, "Family"
     * and "Bob" pass, an accented letter fails, and an empty part fails.
     */
    private boolean isDigitOrLetter(String _str1, String _str2) {
        String str1 = "";
        String str2 = "";

        if (_str1 == null){
            str1 = "";
        }else{
            str1 = _str1.replaceAll("\\p{C}", "");
            str1 = str1.replaceAll("\\s+", "");
            str1 = str1.replaceAll(" ", "");
            str1 = str1.trim();
        }

        if (_str2 == null){
            str2 = "";
        }else{
            str2 = _str2.replaceAll("\\p{C}", "");
            str2 = str2.replaceAll("\\s+", "");
            str2 = str2.replaceAll(" ", "");
            str2 = str2.trim();
        }
        if (str1.length() != 0 && str2.length() != 0) {
            StringBuilder _byt1 = new StringBuilder();
            for (char mChar : str1.toCharArray()) {
                System.out.println("char: " + mChar);
                byte ch = (byte) mChar;
                _byt1.append(ch).append(" ");
                if (ch < 33 || ch > 126) {
                    Log.d("Dana ", "return false 1");
                    return false;
                }
            }

            StringBuilder _byt2 = new StringBuilder();
            for (char mChar : str2.toCharArray()) {
                System.out.println("char: " + mChar);
                byte ch = (byte) mChar;
                _byt2.append(ch).append(" ");
                if (ch < 33 || ch > 126) {
                    Log.d("Dana ", "return false 2");
                    return false;
                }
            }
            Log.d("Dana ", "str2 " + _byt2.toString());

            return true;
        }
        Log.d("Dana ", "length = 0;");
        return false;
    }
}
