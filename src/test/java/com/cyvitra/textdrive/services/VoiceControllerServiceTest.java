/*
 * Robolectric tests of voice control. TextDriveService hands messages to VoiceControllerService,
 * which shows an overlay, speaks prompts through the shadow TTS engine, and steps through listen,
 * reply, dictation, try again and send as recognizer results are fed in. SMS answers go out
 * through SmsManager, and app answers through the notification's RemoteInput reply broadcast.
 * Queued messages show on a Cancel all button, and cancelling all, a missing overlay permission or
 * a speech timeout ends with the service stopping itself. Because the hand-over runs on its own
 * thread, the helpers mix looper idling with real sleeps and poll against deadlines.
 */
package com.cyvitra.textdrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.activities.TextDriveMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Voice control (job 9): messages handed over by TextDriveService, answered by spoken words
 * through the overlay, the recognizer and TTS standing in for the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceControllerServiceTest {

    private static final String WHATSAPP = "com.whatsapp";
    private static final String MESSENGER = "com.facebook.orca", MESSENGER_LITE = "com.facebook.mlite";
    private static final String SMS_APP = "com.android.messaging";
    private static final String REPLY_ACTION = "test.REPLY";

    private Application app;
    private TextDriveService textDrive;
    private ServiceController<VoiceControllerService> voice;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state, the recognizer field included, is cleared so that no service instance or
        // recognizer is left over from an earlier test.
        VoiceControllerService.instance = null;
        VoiceControllerService.mSpeechRecognizer = null;
        TextDriveService.instance = null;
        MainActivityFragment.isTextDriveActive = false;
        MainActivityFragment.oldUnixTime = 0;
        ShadowSettings.setCanDrawOverlays(true);
        // Cleared so that the null checks on sent SMS see only this test's sends.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The device's TTS engine reports it is ready.
        shadowOf(TextDriveApplication.ttsManager.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Each of the four packages is enabled and set to voice control with its _vc flag.
        for (String pack : new String[]{WHATSAPP, SMS_APP, MESSENGER, MESSENGER_LITE}) {
            TextDriveApplication.preferences.edit().putBoolean(pack + "_enabled", true)
                    .putBoolean(pack + "_vc", true).commit();
        }
    }

    /** Taps Activate and starts TextDriveService from the intent the tap sent. */
    private void activate() {
        TextDriveMain main = Robolectric.buildActivity(TextDriveMain.class).setup().get();
        main.findViewById(R.id.ActivateBtn).performClick();
        textDrive = Robolectric.buildService(TextDriveService.class, nextStarted(TextDriveService.class))
                .create().startCommand(0, 1).get();
    }

    /**
     * Throws away start requests for other services until one for the given class turns up;
     * returns null when none is left, and the discarded requests are lost.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Android creates the voice controller from the first start TextDriveService sent it. */
    private void startVoiceController() {
        // Only the first message builds the service; later messages reach the same running
        // instance, which is what the queueing tests depend on.
        if (voice == null) {
            voice = Robolectric.buildService(VoiceControllerService.class, nextStarted(VoiceControllerService.class))
                    .create().startCommand(0, 1);
        }
    }

    private void sms(String phone, String text) {
        // Calls TextDriveService directly instead of sending an SMS broadcast.
        textDrive.smsReceived(phone, text);
        startVoiceController();
        handOver();
    }

    private void whatsapp(String sender, String text) throws Exception {
        notification(WHATSAPP, sender, text);
    }

    private void notification(String pack, String sender, String text) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_HIGH));
        // Request code 1 is reused, so every notification shares one reply PendingIntent;
        // lastAppReply finds its sends by action.
        PendingIntent reply = PendingIntent.getBroadcast(app, 1, new Intent(REPLY_ACTION), PendingIntent.FLAG_MUTABLE);
        Notification n = new Notification.Builder(app, "c").setSmallIcon(R.drawable.iconswhatsapp)
                .setContentTitle(sender).setContentText(text).setWhen(System.currentTimeMillis() + 1000)
                .addAction(new Notification.Action.Builder(null, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("reply_text").build()).build())
                .build();
        // Handed straight to the listener callback as if posted by the given package.
        textDrive.onNotificationPosted(new StatusBarNotification(pack, pack, 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        startVoiceController();
        handOver();
    }

    /** Lets TextDriveService's hand-over thread post the message and the overlay take it. */
    private void handOver() {
        // A condition that never holds makes waitFor run for the full 700 ms: at most about 14
        // rounds of 100 ms looper time and a 50 ms sleep, then its closing 500 ms idle.
        waitFor(() -> false, 700);
    }

    private void waitFor(BooleanSupplier done, long millis) {
        // Polls done until it holds or millis of wall time pass, advancing the looper 100 ms and
        // sleeping 50 ms each round so background threads can run. It does not report which of the
        // two ended it, so callers check again, and it always ends with another 500 ms of looper
        // time.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void say(String... hypotheses) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(hypotheses)));
        // Delivers the hypotheses to the recognizer listener as results, then lets 1 s of looper
        // time pass for the service to respond.
        shadowOf(VoiceControllerService.mSpeechRecognizer).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> spoken() {
        return shadowOf(TextDriveApplication.ttsManager.tts).getSpokenTextList();
    }

    private boolean saidSoon(String text) {
        // Substring match over everything spoken so far, giving up after 3 s.
        waitFor(() -> spoken().stream().anyMatch(s -> s.contains(text)), 3000);
        return spoken().stream().anyMatch(s -> s.contains(text));
    }

    private View overlay() {
        // Searches every window view for the one that holds listenerRoot; null when none is
        // attached.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews()) {
            if (view.findViewById(R.id.listenerRoot) != null) return view;
        }
        return null;
    }

    private String text(int id) {
        // Throws when no overlay is attached.
        return ((TextView) overlay().findViewById(id)).getText().toString();
    }

    private boolean stoppedSoon() {
        waitFor(() -> shadowOf(voice.get()).isStoppedBySelf(), 3000);
        return shadowOf(voice.get()).isStoppedBySelf();
    }

    @Test
    public void smsIsAnsweredByVoiceAndSentBySms() {
        activate();
        sms("+15551234", "are you coming");
        // The overlay is fully opaque.
        assertEquals(1f, overlay().findViewById(R.id.listenerRoot).getAlpha(), 0f);
        assertEquals("Text message", text(R.id.smsType));
        assertTrue(saidSoon("Message from unknown contact , to listen, say listen"));
        // listen reads the message, reply starts dictation, the dictated words are repeated back
        // for confirmation, and send dispatches them.
        say("listen");
        assertTrue(saidSoon("are you coming"));
        say("reply");
        say("I am on my way");
        assertTrue(saidSoon("I think you said I am on my way"));
        say("send");
        assertEquals("+15551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("I am on my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(saidSoon("Message sent."));
        // After sending, the service stops itself.
        assertTrue(stoppedSoon());
    }

    private CharSequence lastAppReply() {
        // Scans broadcasts from newest to oldest for the reply action and returns its RemoteInput
        // text; null when no app reply was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (REPLY_ACTION.equals(sent.get(i).getAction())) {
                return RemoteInput.getResultsFromIntent(sent.get(i)).getCharSequence("reply_text");
            }
        }
        return null;
    }

    @Test
    public void appMessageTryAgainThenSentThroughItsReplyAction() throws Exception {
        activate();
        whatsapp("Ann", "where are you");
        // The sender is shown in lower case.
        assertEquals("ann", text(R.id.senderName));
        assertTrue(saidSoon("Whatsapp Text message from ann , to listen, say listen"));
        say("listen");
        say("reply");
        say("at home");
        // After dictation, the left button offers Send.
        assertEquals("Send", text(R.id.left_btn));
        // try again throws away "at home", and the next words replace it.
        say("try again");
        say("at the office");
        say("send");
        assertEquals("at the office", lastAppReply().toString());
        // An app message is not answered by SMS.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertTrue(saidSoon("Message sent."));
    }

    @Test
    public void cancelledAppMessageGivesWayToQueuedSmsAnsweredBySms() throws Exception {
        activate();
        whatsapp("Ann", "call me");
        // The SMS arrives while the app message is still open, so it waits in the queue and the
        // top button counts it.
        sms("+15551234", "are you coming");
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.top_btn).getVisibility());
        assertEquals("Cancel all(1)", text(R.id.top_btn));
        // cancel drops only the current message, and the queued SMS takes its place.
        say("cancel");
        // Waits up to 3 s for the queued SMS's unknown sender to appear.
        waitFor(() -> text(R.id.senderName).equals("unknown contact"), 3000);
        assertEquals("Text message", text(R.id.smsType));
        say("listen");
        say("reply");
        say("soon");
        say("send");
        assertEquals("+15551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The cancelled app message got no reply.
        assertNull(lastAppReply());
    }

    @Test
    public void withoutOverlayPermissionToastAndStop() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped for one that records exceptions from any thread, so a
        // crash after the overlay is refused shows up in the list instead of being missed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ShadowSettings.setCanDrawOverlays(false);
            activate();
            sms("+15551234", "are you coming");
            assertEquals(app.getString(R.string.premission_error_wm), ShadowToast.getTextOfLatestToast());
            assertTrue(stoppedSoon());
            voice.destroy();
            // Destroying the service clears the static instance.
            assertNull(VoiceControllerService.instance);
            assertNull(overlay());
            // Gives late background work time to throw before the crash list is checked.
            Thread.sleep(500);
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
    }

    @Test
    public void queuedMessagesCountOnCancelAllWhichDropsThem() {
        activate();
        sms("+15550001", "one");
        sms("+15550002", "two");
        sms("+15550003", "three");
        // Three SMS: one is shown and two wait.
        assertEquals("Cancel all(2)", text(R.id.top_btn));
        int said = spoken().size();
        // A tap on Cancel all drops the queue and stops the service.
        overlay().findViewById(R.id.top_btn).performClick();
        assertTrue(stoppedSoon());
        // Another second passes with no new speech, so the dropped messages are never announced.
        waitFor(() -> false, 1000);
        assertEquals(said, spoken().size());
        assertEquals(View.INVISIBLE, overlay().findViewById(R.id.top_btn).getVisibility());
    }

    @Test
    public void noMatchRetriesOnceThenTimeoutCountsDownAndCloses() throws Exception {
        ShadowChoreographer.setPaused(true);
        activate();
        sms("+15551234", "are you coming");
        // A first no-match error prompts again instead of closing.
        shadowOf(VoiceControllerService.mSpeechRecognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Say listen or cancel", text(R.id.message_text));
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.left_btn).getVisibility());
        // A speech timeout shows the sorry message and a visible countdown timer.
        shadowOf(VoiceControllerService.mSpeechRecognizer).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals("Sorry, I can't hear you.", text(R.id.message_text));
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.timer).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        // One second into the countdown the service still runs; after five more seconds it has
        // stopped.
        assertFalse(shadowOf(voice.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(stoppedSoon());
        assertTrue(saidSoon("Sorry, I can't hear you."));
    }

    /** Messenger and Messenger Lite group messages whose text has no colon are announced in turn. */
    @Test
    public void messengerGroupMessagesWithoutColonAreAnnounced() throws Exception {
        activate();
        // The text has no colon, but the announcement must still name bob from the group title.
        notification(MESSENGER, "Family: Bob", "see you soon");
        assertTrue(saidSoon("from bob"));
        notification(MESSENGER_LITE, "Friends: Ann", "on my way");
        // The second message waits behind the first.
        assertEquals("Cancel all(1)", text(R.id.top_btn));
        say("cancel");
        assertTrue(saidSoon("from ann"));
    }
}
