package com.cyvitra.textdrive.misc;

import android.service.notification.StatusBarNotification;

/**
 * This class is the object that carries the appPackage, sender, sbn, and message
 */
public class MsgObject {

    public String appPackage;
    public String senderName;
    public String message;
    public StatusBarNotification sbn;
    /**
     * A plain holder: every field is public and starts as null.
     */
    public String replyNumber;
}
