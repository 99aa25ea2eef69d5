/*
 * Robolectric tests of TextDriveService while TextDrive is active: notifications from enabled
 * messaging packages and incoming SMS are read aloud through the shadow TTS engine and answered
 * according to the reply preferences. setUp registers a contacts provider that knows two numbers,
 * sets the app preferences, blacklists one contact and registers a receiver that collects reply
 * broadcasts. It then taps Activate on the main screen and builds TextDriveService from the start
 * request that the tap made. Notifications reach the service through onNotificationPosted and
 * carry a RemoteInput reply action whose filled-in text is read back. SMS arrive as hand-built
 * 3GPP PDUs in an SMS_RECEIVED broadcast, and their answers are read from the shadow SmsManager.
 * The last test builds SupportedAppsManager with no default SMS package.
 */
package com.cyvitra.textdrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cyvitra.textdrive.ActivationTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.BlackListManager;
import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.managers.SupportedAppsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jobs 5 to 8: while active, messaging-app notifications and SMS are read aloud and answered.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private static final String WHATSAPP = "com.whatsapp";
    private static final String REPLY_ACTION = "test.REPLY";
    private static final String LINK = "\n[ https://shortlink.example/app ]";
    private static final String DANA = "+15551230001", EVE = "+15551230002", STRANGER = "+15559990000";

    private Application app;
    private TextDriveService service;
    private ShadowTextToSpeech tts;
    /**
     * Time stored at activation; notifications dated before it are expected to be ignored.
     */
    private long activation;
    /**
     * Raised on each post, so every reply PendingIntent gets its own request code.
     */
    private int notificationId;
    /**
     * Reply broadcasts caught by the receiver registered in setUp, in arrival order.
     */
    private final List<Intent> replies = new ArrayList<>();
    /**
     * Style used for the next post; null gives a plain notification.
     */
    private Notification.Style style;

    /** The phone's contacts, as ContactsContract.PhoneLookup answers. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only DISPLAY_NAME; the looked-up number is the last URI segment, and
            // any number other than DANA or EVE gives an empty cursor, which is how an unknown
            // sender looks.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            String number = uri.getLastPathSegment();
            if (DANA.equals(number)) cursor.addRow(new Object[]{"Dana"});
            if (EVE.equals(number)) cursor.addRow(new Object[]{"Eve"});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivityFragment.isTextDriveActive = false;
        MainActivityFragment.oldUnixTime = 0;
        // Service singletons are cleared so that an instance from an earlier test cannot be used.
        TextDriveService.instance = null;
        VoiceControllerService.instance = null;
        // what the user granted at the first run's permission request
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // the user's choices: WhatsApp on, Slack on but not read aloud, Eve blacklisted
        TextDriveApplication.preferences.edit().putBoolean(WHATSAPP + "_enabled", true).putBoolean("com.google.android.gm_enabled", true)
                .putBoolean("com.Slack_enabled", true).putBoolean("com.Slack_read", false).commit();
        // Blacklisted by display name, which is the name the provider returns for EVE.
        BlackListManager.getInstance().setBlackListContact("Eve");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(REPLY_ACTION));

        TextDriveMain main = Robolectric.buildActivity(TextDriveMain.class).setup().get();
        // The tap makes the start request for TextDriveService that the service is built from
        // below.
        main.findViewById(R.id.ActivateBtn).performClick();
        activation = TextDriveApplication.preferences.getLong("last_activation_time", 0);
        service = Robolectric.buildService(TextDriveService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        tts = shadowOf(TextDriveApplication.ttsManager.tts);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
    }

    private Set<String> spoken() {
        Set<String> texts = new HashSet<>();
        // Runs of whitespace collapse to one space and the set drops repeats, so exact counts must
        // use getSpokenTextList instead.
        for (String text : tts.getSpokenTextList()) texts.add(text.replaceAll("\\s+", " ").trim());
        return texts;
    }

    /** Posts a messaging app's notification with a reply action as the system would; returns the reply sent, or null. */
    private String post(String pack, String title, String text, long when, int flags) {
        // A fresh request code for each post keeps these PendingIntents apart, since an equal
        // intent under the same code maps to the same one; FLAG_MUTABLE lets the service fill in
        // the reply text.
        PendingIntent replyIntent = PendingIntent.getBroadcast(app, ++notificationId, new Intent(REPLY_ACTION), PendingIntent.FLAG_MUTABLE);
        Notification.Action reply = new Notification.Action.Builder((Icon) null, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("key_text_reply").setLabel("Reply").build()).build();
        Notification notification = new Notification.Builder(app, "messages").setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(title).setContentText(text).setWhen(when).addAction(reply).setStyle(style).build();
        // Extra flags such as FLAG_ONGOING_EVENT are ORed in after the notification is built.
        notification.flags |= flags;
        // The size before posting tells whether this post caused a reply broadcast.
        int before = replies.size();
        // Handed straight to the service's listener callback, with the package as both package and
        // op package.
        service.onNotificationPosted(new StatusBarNotification(pack, pack, notificationId, null, 10001, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // Idling delivers any reply broadcast to the collecting receiver before the count is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        if (replies.size() == before) return null;
        Bundle results = RemoteInput.getResultsFromIntent(replies.get(replies.size() - 1));
        // The reply is read from the newest collected intent, under the RemoteInput key the action
        // declared.
        return results.getCharSequence("key_text_reply").toString();
    }

    private String post(String title, String text) {
        // Shorthand for a plain WHATSAPP message stamped with the current time.
        return post(WHATSAPP, title, text, System.currentTimeMillis(), 0);
    }

    @Test
    public void notificationsAreReadAloudUnlessFiltered() throws Exception {
        long now = System.currentTimeMillis();
        // The same message from Ann is posted again at the end and must be spoken only once.
        post("Ann", "Are you coming?");
        // A title of the form "group: sender" is expected to be read as a group message, and so is
        // "sender@group" below.
        post("Family: Bob", "Dinner at 8");
        post("Ann@Family", "Bring cake");
        // The email package, posted with a big-text style, is expected to be announced as an email
        // with its title.
        style = new Notification.BigTextStyle().bigText("Invoice ready\nPlease pay by Friday");
        post("com.google.android.gm", "Bob", "Invoice ready", now, 0);
        style = null;
        // dropped
        post("com.skype.raider", "Ann", "app not enabled", now, 0);
        post("com.example.chat", "Ann", "app not supported", now, 0);
        post("com.Slack", "Ann", "app not read aloud", now, 0);
        post(WHATSAPP, "Ann", "ongoing", now, Notification.FLAG_ONGOING_EVENT);
        post(WHATSAPP, "Ann", "local only", now, Notification.FLAG_LOCAL_ONLY);
        // Dated 60 s before the stored activation time.
        post(WHATSAPP, "Ann", "before activation", activation - 60000, 0);
        post("Eve", "blacklisted");
        // A sender of "You" is taken as the user's own message in the group.
        post("Family: You", "own message");
        post("Ann", "Are you coming?");

        // The expected texts are in lower case, as the service speaks them.
        waitFor(() -> spoken().contains("new message from ann, are you coming?")
                && spoken().contains("new message in family from bob , dinner at 8")
                && spoken().contains("new message in family from ann , bring cake")
                && spoken().contains("new email from bob, title: invoice ready"));
        // The pause gives any dropped notification time to be spoken, so its absence below really
        // shows it was dropped.
        Thread.sleep(500);
        for (String dropped : new String[]{"app not", "ongoing", "local only", "before activation", "blacklisted", "own message"}) {
            assertFalse(dropped, spoken().stream().anyMatch(text -> text.contains(dropped)));
        }
        // Counted on the raw list, because spoken() would merge the repeats.
        assertEquals(1, tts.getSpokenTextList().stream().filter(text -> text.endsWith("are you coming?")).count());
    }

    @Test
    public void autoReplyFollowsTheReplySettings() {
        // answered, not read aloud
        TextDriveApplication.preferences.edit().putBoolean(WHATSAPP + "_read", false).putString("message", "Driving, later").commit();
        // Reading is off for this package, but it still gets the custom reply, with LINK appended;
        // the premium case at the end has no LINK.
        assertEquals("Driving, later" + LINK, post("Ann", "hi"));
        // The same sender is not answered a second time.
        assertNull(post("Ann", "once per sender"));
        // A phone-number title counts as a non-contact and gets no reply under the settings so
        // far.
        assertNull(post("+1 555 0100", "not a contact"));
        assertEquals("Driving, later" + LINK, post("Family: Bob", "group"));

        TextDriveApplication.preferences.edit().putBoolean("send_reply_groups", false).putBoolean("one_message", false)
                .putString("message_sms", "In the car").putBoolean("reply_to_all", true).commit();
        // With send_reply_groups off, groups get no reply; reply_to_all on means the number below
        // is answered, with the message_sms text from here on.
        assertNull(post("Family: Cleo", "group, no replies"));
        assertEquals("In the car" + LINK, post("+1 555 0100", "reply to all"));

        TextDriveApplication.preferences.edit().putBoolean("reply_to_all", false).putBoolean("reply_to_contacts", false)
                .putBoolean("reply_to_not_contacts", true).commit();
        // With only non-contacts selected, a named sender gets nothing while a new number is
        // answered.
        assertNull(post("Carl", "a contact"));
        assertEquals("In the car" + LINK, post("+1 555 0101", "not a contact"));

        TextDriveApplication.preferences.edit().putBoolean("reply_to_contacts", true).putBoolean("reset_timer_on", true)
                .putInt("reset_time", 0).commit();
        // A reset timer of 0 lets Ann, who was answered earlier, be answered again.
        assertEquals("In the car" + LINK, post("Ann", "again after the timer"));

        PremiumManager.getInstance().setPremiumOn();
        // With premium on, the reply carries no LINK suffix.
        assertEquals("In the car", post("Dora", "premium reply"));
    }

    private static byte[] pdu(String from, String text) {
        // Builds one 3GPP SMS-DELIVER PDU: an empty SMSC field, the first octet, the sender
        // address, protocol and data-coding octets, seven fixed octets, then the text packed as
        // 7-bit characters.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty sender gives a zero-length address with no digit octets; the no-sender test
        // relies on this.
        String digits = from.replace("+", "");
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not octets.
        out.write(digits.length());
        // The type-of-address octet is chosen by whether the number starts with +.
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits go two to an octet with each pair swapped, padded with F when the count is odd:
        // "15551230001" becomes "15551230001F" and is written as 0x51, 0x55, 0x21, 0x03, 0x00,
        // 0xF1.
        if (digits.length() % 2 == 1) digits += "F";
        for (int i = 0; i < digits.length(); i += 2) out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        out.write(0x00); // protocol
        out.write(0x00); // GSM 7-bit
        out.write(new byte[]{0x62, 0x21, 0x71, 0x30, 0x40, 0x00, 0x00}, 0, 7);
        // The user-data length is the character count, one septet per character.
        out.write(text.length());
        // acc holds the bits not yet written and bits holds their count; each character adds 7
        // bits above them, and every full byte is written low byte first. For "On", 0x4F gives 7
        // bits and no output, then 0x6E makes acc 0x374F with 14 bits, so 0x4F is written and 0x37
        // stays with 6 bits.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) out.write(acc & 0xff);
        }
        // Leftover bits fill a last partial octet; "On" ends with 0x37.
        if (bits > 0) out.write(acc);
        return out.toByteArray();
    }

    /** One SMS; a long text comes as several parts in one broadcast. */
    private void receiveSms(String from, String... parts) {
        // Each part becomes its own PDU in the pdus array of a single broadcast, and the service
        // is expected to join them in order.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(from, parts[i]);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
        // Runs the SMS receiver before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsIsReadAloudSavedAndAnswered() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The default reply is the string resource with LINK after it.
        String autoReply = app.getString(R.string.hello_im_driving_message) + LINK;
        receiveSms(DANA, "On my way");
        waitFor(() -> spoken().contains("On my way"));
        // The sender line and the body are spoken as separate texts.
        assertTrue(spoken().contains("Message from Dana:"));
        assertEquals("Message from: Dana: On my way", TextDriveApplication.preferences.getString("lastMessage", ""));
        // The first SMS from a contact is answered to the sender's number.
        assertEquals(DANA, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(autoReply, sms.getLastSentTextMessageParams().getText());

        // Cleared so that the null check below covers only the next two messages.
        sms.clearLastSentTextMessageParams();
        receiveSms(DANA, "Second one");
        receiveSms(STRANGER, "Call me");
        waitFor(() -> spoken().contains("Second one") && spoken().contains("Call me"));
        assertTrue(spoken().contains("Message from " + app.getString(R.string.inknown_cotact) + ":"));
        assertNull(sms.getLastSentTextMessageParams()); // once per number; not to strangers

        receiveSms(EVE, "Blacklisted");
        // The blacklisted sender's SMS is still answered, and waiting for that send shows the
        // message has been handled.
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        // A long pause, so reading aloud would have had time to happen before its absence is
        // checked.
        Thread.sleep(4500);
        assertFalse(spoken().contains("Blacklisted"));
    }

    @Test
    public void longSmsInPartsIsReadAndSavedWhole() throws Exception {
        // Two parts in one broadcast must be read and saved as one text.
        receiveSms(DANA, "Running late, ", "see you at eight");
        waitFor(() -> spoken().contains("Running late, see you at eight"));
        assertEquals("Message from: Dana: Running late, see you at eight", TextDriveApplication.preferences.getString("lastMessage", ""));
    }

    @Test
    public void smsWithoutSenderGoesToVoiceControl() throws Exception {
        // With voice control on for this package, an SMS with no sender is expected to go to
        // VoiceControllerService; overlay drawing is allowed as well.
        TextDriveApplication.preferences.edit().putBoolean("com.android.messaging_vc", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        receiveSms("", "No number");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Built from the start request TextDriveService made, because Robolectric only records
        // started services and does not create them.
        Robolectric.buildService(VoiceControllerService.class, shadowOf(app).getNextStartedService()).create();
        waitFor(() -> spoken().stream().anyMatch(text -> text.contains(app.getString(R.string.inknown_cotact))));
    }

    @Test
    public void messagingAppsAreFoundOnAPhoneWithoutSmsApp() {
        String smsBefore = SupportedAppsManager.sms;
        // No default SMS package is set.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        try {
            SupportedAppsManager apps = new SupportedAppsManager();
            apps.initSuppportedAppsDB(app);
            assertEquals("WhatsApp", apps.getSupportedAppByPackage(WHATSAPP).appName);
            assertTrue(apps.isPackageEnable(WHATSAPP));
        } finally {
            // SupportedAppsManager.sms is static and shared with later tests, so its earlier value
            // is put back.
            SupportedAppsManager.sms = smsBefore;
        }
    }
}
