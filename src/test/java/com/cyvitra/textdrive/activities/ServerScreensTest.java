package com.cyvitra.textdrive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.misc.Networking;
import com.cyvitra.textdrive.misc.Utilities;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.cyvitra.textdrive.TextDriveApplication.preferences;

/**
 * Jobs 19 (RegisterActivity) and 20 (Support), opened from the launcher's options menu, against the
 * server stand-in (stubs/server/StandInServer.java) that each test starts on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Path data;
    private TextDriveMain main;

    @Before
    public void startServerAndApp() throws Exception {
        data = folder.getRoot().toPath();
        // The stand-in is in the unnamed package, so it is reached by reflection.
        server = (HttpServer) Class.forName("StandInServer").getMethod("start", int.class, Path.class).invoke(null, 0, data);
        preferences.edit().putString("server_host", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        Networking.getInstance(null).isDone = true;
        main = Robolectric.buildActivity(TextDriveMain.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private <T extends Activity> T open(int menuItem, Class<T> screen) {
        shadowOf(main).clickMenuItem(menuItem);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Lets Volley's threads answer and the main looper deliver, until a popup showing text is up. */
    private static View awaitPopup(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup.isShowing()
                    && ((TextView) popup.getContentView().findViewById(R.id.textTextView)).getText().toString().contains(text)) {
                return popup.getContentView();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no popup showing \"" + text + "\"");
    }

    private static void click(View view) {
        ShadowView.clickOn(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void register(RegisterActivity reg, String user, String password, String reply) throws Exception {
        type(reg, R.id.editTextUser, user);
        type(reg, R.id.editTextPassword, password);
        click(reg.findViewById(R.id.registerBtn));
        click(awaitPopup(reply).findViewById(R.id.ib_close));
    }

    private String accounts() throws Exception {
        Path file = data.resolve("accounts.txt");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    @Test
    public void registerStoresAccountLogOutClearsItAndRegisterAgainLogsIn() throws Exception {
        RegisterActivity reg = open(7, RegisterActivity.class);
        type(reg, R.id.editTextPassword, "secret");
        click(reg.findViewById(R.id.registerBtn));
        assertTrue("an empty field sends nothing", Networking.getInstance(reg).isDone);

        register(reg, "alice", "secret", "Account registered.");
        String hash = Utilities.sha1Hash("alice") + Utilities.sha1Hash("secret");
        assertEquals(hash.toLowerCase() + "\n", accounts());
        assertEquals(hash, preferences.getString("pwd", ""));
        assertEquals("alice", preferences.getString("userplain", ""));
        assertTrue(preferences.getBoolean("sync", false));
        assertEquals(View.GONE, reg.findViewById(R.id.registerBtn).getVisibility());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.logoutBtn).getVisibility());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.deleteBtn).getVisibility());

        click(reg.findViewById(R.id.logoutBtn));
        assertEquals("", preferences.getString("pwd", "x") + preferences.getString("userplain", "x"));
        assertFalse(preferences.getBoolean("sync", true));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.registerBtn).getVisibility());

        register(reg, "alice", "secret", "Logged in.");
        assertEquals(hash, preferences.getString("pwd", ""));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.logoutBtn).getVisibility());
    }

    @Test
    public void deleteAsksFirstThenDeletesOnServerAndLocally() throws Exception {
        RegisterActivity reg = open(7, RegisterActivity.class);
        register(reg, "bob", "pw", "Account registered.");

        click(reg.findViewById(R.id.deleteBtn));
        click(awaitPopup(reg.getString(R.string.are_you_sure_text)).findViewById(R.id.second_button));
        assertFalse(accounts().isEmpty());
        assertTrue(preferences.getBoolean("sync", false));

        click(reg.findViewById(R.id.deleteBtn));
        click(awaitPopup(reg.getString(R.string.are_you_sure_text)).findViewById(R.id.first_button));
        click(awaitPopup("Account deleted.").findViewById(R.id.ib_close));
        assertEquals("", accounts());
        assertEquals("", preferences.getString("pwd", "x"));
        assertFalse(preferences.getBoolean("sync", true));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.registerBtn).getVisibility());
        assertEquals(View.GONE, reg.findViewById(R.id.deleteBtn).getVisibility());
    }

    private static View sendButton(Support support) {
        ViewGroup form = support.findViewById(android.R.id.content);
        form = (ViewGroup) form.getChildAt(0);
        return form.getChildAt(form.getChildCount() - 1);
    }

    private static Support fill(Support support, String name, String email, String message) {
        type(support, R.id.nameEditText, name);
        type(support, R.id.emailEditText, email);
        type(support, R.id.messageEditText, message);
        return support;
    }

    @Test
    public void supportStoresMessageShowsReplyAndOkClosesScreen() throws Exception {
        Support support = fill(open(8, Support.class), "Carol", "carol@example.com", "Hello there");
        click(sendButton(support));
        View reply = awaitPopup("Thank you, your message was sent.");
        String stored = Files.readString(data.resolve("messages.txt"));
        assertTrue(stored, stored.contains("\tCarol\tcarol@example.com\t_nl_Hello there_nl__nl_\t"));
        assertFalse(support.isFinishing());
        click(reply.findViewById(R.id.ib_close));
        assertTrue(support.isFinishing());
    }

    @Test
    public void supportEmptyFieldInvalidEmailPendingSendAndServerDown() throws Exception {
        Support support = fill(open(8, Support.class), "Dan", "", "Hi");
        click(sendButton(support));
        assertEquals(support.getString(R.string.please_fill_all_the_fields), ShadowToast.getTextOfLatestToast());

        fill(support, "Dan", "dan-at-example", "Hi");
        click(sendButton(support));
        click(awaitPopup("a valid email").findViewById(R.id.ib_close));
        assertFalse(support.isFinishing());
        assertTrue(sendButton(support).isEnabled() && support.findViewById(R.id.emailEditText).isEnabled());
        assertFalse(Files.exists(data.resolve("messages.txt")));

        // Sent, then left with the back key before the reply: a new form can't send while it is pending.
        fill(support, "Dan", "dan@example.com", "Hi");
        click(sendButton(support));
        support.onBackPressed();
        Support again = fill(open(8, Support.class), "Dan", "dan@example.com", "Hi again");
        click(sendButton(again));
        assertEquals(support.getString(R.string.please_wait_before_sending_again), ShadowToast.getTextOfLatestToast());
        click(awaitPopup("Thank you").findViewById(R.id.ib_close));

        server.stop(0);
        again = fill(open(8, Support.class), "Dan", "dan@example.com", "Anyone?");
        click(sendButton(again));
        View failed = awaitPopup(again.getString(R.string.failed_popup_message));
        assertEquals(again.getString(R.string.try_again), ((TextView) failed.findViewById(R.id.first_button)).getText().toString());
        click(failed.findViewById(R.id.second_button));
        assertTrue(again.isFinishing());
    }
}
