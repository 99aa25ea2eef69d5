/*
 * Builds four ongoing notifications when the object is created: a general running one, a Bluetooth
 * one, a location one and a parser one. They share the same icon, colour, title, group, channel
 * and tap target and differ only in their text. Only the general notification is posted here,
 * under id 0, through showOldNotification and hideOldNotification; the other three are handed out
 * by getters for callers to post. The constructor creates the "textdrive_ch" channel first, and
 * every builder names that same channel on Android 8 and later.
 */
package com.cyvitra.textdrive.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.activities.TextDriveMain;

public class TDNotificationManager {

    /**
     * Posted directly under id 0; the other three notifications are only returned to callers.
     */
    private Notification notification;
    private NotificationManager mNotifyMgr;
    private Notification parserNotification;
    private Notification locNotification;
    private Notification btNotification;
    private final Context context;

    public TDNotificationManager(Context context){
        this.context = context;
        // initManager runs first so mNotifyMgr and the channel exist before any of these
        // notifications can be posted.
        initManager();
        initNotification();
        initBluetoothNotification();
        initLocationNotification();
        initParserNotification();
    }

    private void initLocationNotification(){

        // The one-argument Builder takes no channel id, so the id is set separately below, and
        // only where channels exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notificon)
                .setColor(context.getResources().getColor(R.color.green))
                .setContentTitle("TextDrive")
                .setGroup("TextDrive")
                .setContentText(context.getString(R.string.init_loc_notification_text));

        // Set channelID for android 8+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Must match the channel id created in initManager.
            builder.setChannelId("textdrive_ch");
        }

        // Open TextDriveMain when the notification is tapped
        Intent resultIntent = new Intent(context.getApplicationContext(), TextDriveMain.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // All four notifications use request code 0 with the same target, so the system hands back
        // one shared PendingIntent, and FLAG_UPDATE_CURRENT only refreshes it.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, TextDriveMain.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification noti = builder.build();
        // NO_CLEAR keeps the notification through a clear-all, and ONGOING_EVENT marks it as
        // ongoing.
        noti.flags |= Notification.FLAG_NO_CLEAR;
        noti.flags |= Notification.FLAG_ONGOING_EVENT;

        this.locNotification = noti;
    }

    private void initBluetoothNotification(){

        // Same as the location notification except for its text resource.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notificon)
                .setColor(context.getResources().getColor(R.color.green))
                .setContentTitle("TextDrive")
                .setGroup("TextDrive")
                .setContentText(context.getString(R.string.init_bt_notification_text));

        // Set channelID for android 8+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId("textdrive_ch");
        }

        // Open TextDriveMain when the notification is tapped
        Intent resultIntent = new Intent(context.getApplicationContext(), TextDriveMain.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, TextDriveMain.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification noti = builder.build();
        noti.flags |= Notification.FLAG_NO_CLEAR;
        noti.flags |= Notification.FLAG_ONGOING_EVENT;

        this.btNotification = noti;
    }

    private void initParserNotification(){

        // The text is "TextDrive " plus a resource string, built like the general notification's
        // text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notificon)
                .setColor(context.getResources().getColor(R.color.green))
                .setContentTitle("TextDrive")
                .setGroup("TextDrive")
                .setContentText("TextDrive " + context.getString(R.string.is_parser_running));

        // Set channelID for android 8+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId("textdrive_ch");
        }

        // Open TextDriveMain when the notification is tapped
        Intent resultIntent = new Intent(context.getApplicationContext(), TextDriveMain.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, TextDriveMain.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification noti = builder.build();
        noti.flags |= Notification.FLAG_NO_CLEAR;
        noti.flags |= Notification.FLAG_ONGOING_EVENT;

        this.parserNotification = noti;
    }

    private void initNotification(){

        // Unlike the other three notifications, this one is posted by this class itself.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notificon)
                .setColor(context.getResources().getColor(R.color.green))
                .setContentTitle("TextDrive")
                .setGroup("TextDrive")
                .setContentText("TextDrive " + context.getString(R.string.is_running));

        // Set channelID for android 8+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId("textdrive_ch");
        }

        // Open TextDriveMain when the notification is tapped
        Intent resultIntent = new Intent(context.getApplicationContext(), TextDriveMain.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, TextDriveMain.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification noti = builder.build();
        noti.flags |= Notification.FLAG_NO_CLEAR;
        noti.flags |= Notification.FLAG_ONGOING_EVENT;

        this.notification = noti;

    }

    private void initManager(){

        mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Create channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            // Default importance would normally play a sound, so the channel's sound is set to
            // null below to keep it silent.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("textdrive_ch", name, importance);
            channel.setDescription(description);

            // Disable notification sound
            channel.setSound(null, null);

            // Runs on every construction; the platform accepts re-creating an existing channel,
            // and only its name and description can change that way.
            mNotifyMgr.createNotificationChannel(channel);
        }

    }

    public void showOldNotification(){
        // The shared id 0 links show and hide, and posting again replaces the earlier one.
        mNotifyMgr.notify(0, notification);
    }
    public void hideOldNotification(){
        mNotifyMgr.cancel(0);
    }

    /**
     * The getters return the same prebuilt objects on every call.
     */
    public Notification getLocNotification(){
        return locNotification;
    }
    public Notification getParserNotification(){
        return parserNotification;
    }
    public Notification getNotification(){
        return notification;
    }
    public Notification getBtNotification(){
        return btNotification;
    }
}
