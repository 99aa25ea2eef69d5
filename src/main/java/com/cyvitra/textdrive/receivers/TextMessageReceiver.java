/*
 * Receives incoming SMS broadcasts while the rememberState preference is exactly "active". It
 * decodes the PDUs from the extras on a worker thread, joins their bodies and passes the sender
 * and text to the running TextDriveService instance. Nothing is forwarded when that instance is
 * null.
 */
package com.cyvitra.textdrive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.misc.Utilities;
import com.cyvitra.textdrive.services.TextDriveService;

public class TextMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // This check is stricter than Utilities.isTextDriveActive, which accepts any value other
        // than "notactive".
        if (TextDriveApplication.preferences.getString("rememberState", "notactive").equals("active"))
        {
            Utilities.print("onReceive");
            smsReceived(intent.getExtras());
        }
    }

    private void smsReceived(Bundle bundle)
    {
        if (bundle != null)
        {
            Utilities.print("!= null");
            final Object[] pdus = (Object[]) bundle.get("pdus");
            // One slot per PDU, filled later by the worker thread.
            final SmsMessage messages[] = new SmsMessage[pdus.length];
            loopContent(bundle, messages, pdus);
        }
    }

    private void loopContent(Bundle myBundle, final SmsMessage[] messages, final Object[] pdus)
    {
        // Parsing runs off the receiver thread with a one-second pause before each part, so three
        // parts take at least three seconds. The parts' bodies are joined and forwarded once.
        Thread loopC = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String body = "";
                for (int i = 0; i < messages.length; i++)
                {
                    Utilities.print("loopContent");
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception ex)
                    {
                        Utilities.print(ex.toString());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // From API 23, the bundle's format extra tells createFromPdu how to decode
                        // each PDU.
                        String format = myBundle.getString("format");
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    }
                    else
                    {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    // Parts that fail to decode or have no body are skipped, so body can end up
                    // empty.
                    if (messages[i] != null && messages[i].getMessageBody() != null) body += messages[i].getMessageBody();
                }
                // The sender is taken from the first part only.
                if (messages.length > 0) sendReply(messages[0], body);
            }
        });
        loopC.start();
    }

    private void sendReply(SmsMessage message, String body)
    {
        // There are three cases. A sender that passes isGlobalPhoneNumber is forwarded even with
        // an empty body. Any other non-empty sender, such as an alphanumeric one, needs a
        // non-empty body. With no sender, a non-empty body is forwarded with a null address;
        // otherwise nothing is sent.
        if ((message != null) && message.getOriginatingAddress() != null && !message.getOriginatingAddress().isEmpty() && PhoneNumberUtils.isGlobalPhoneNumber(message.getOriginatingAddress()))
        {
            Utilities.print("sendReply 1");
            if (TextDriveService.instance != null) TextDriveService.instance.smsReceived(message.getOriginatingAddress(), body);
        }
        else if ((message != null) && body != null && !body.isEmpty() && message.getOriginatingAddress() != null && !message.getOriginatingAddress().isEmpty())
        {
            Utilities.print("sendReply 2");
            if (TextDriveService.instance != null) TextDriveService.instance.smsReceived(message.getOriginatingAddress(), body);
        }
        else if ((message != null) && body != null && !body.isEmpty())
        {
            if (TextDriveService.instance != null) TextDriveService.instance.smsReceived(null, body);
        }
    }
}
