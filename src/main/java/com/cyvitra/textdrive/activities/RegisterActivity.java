/*
 * Screen for creating or signing into a sync account and for logging out of it or deleting it. The
 * "sync" boolean in the default preferences decides which controls refreshState shows: the
 * register button with editable fields when false, and the logout and delete buttons when true.
 * Credentials become the two sha1Hash results of user name and password concatenated. Lowercased,
 * that string is the query value for the register and delete requests, and it is stored under
 * "pwd" with the plain user name under "userplain". showProgressBar and hideProgressBar lock and
 * unlock every input around a request, and refreshState then restores the layout for the current
 * state.
 */
package com.cyvitra.textdrive.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.GenericPopup;
import com.cyvitra.textdrive.misc.Networking;
import com.cyvitra.textdrive.misc.Utilities;

@SuppressWarnings("ALL")
public class RegisterActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private Button regBtn;
    private Button deleteBtn;
    private Button logoutBtn;
    private EditText passwordField;
    private EditText userNameField;

    private void showProgressBar() {

        progressBar.setVisibility(View.VISIBLE);
        userNameField.setEnabled(false);
        passwordField.setEnabled(false);
        regBtn.setEnabled(false);
        deleteBtn.setEnabled(false);
        logoutBtn.setEnabled(false);
    }

    private void hideProgressBar() {

        progressBar.setVisibility(View.GONE);
        userNameField.setEnabled(true);
        passwordField.setEnabled(true);
        regBtn.setEnabled(true);
        deleteBtn.setEnabled(true);
        logoutBtn.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        String userString = TextDriveApplication.preferences.getString("userplain", "");

        userNameField = (EditText) findViewById(R.id.editTextUser);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        LinearLayout logHolder = (LinearLayout) findViewById(R.id.login_holder);

        String pass = TextDriveApplication.preferences.getString("pwd", "");

        // A non-empty stored hash means an account was saved, so the user name is shown and the
        // password field gets a mask, since only the hash is stored.
        if (!Utilities.isNullOrEmpty(pass)) {

            userNameField.setText(userString);
            passwordField.setText("********");
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBarRegister);

        logoutBtn = (Button) findViewById(R.id.logoutBtn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logout clears only the local keys and sends no request.
                deleteAccountLocal();
                refreshState();
                userNameField.setText("");
                passwordField.setText("");
            }
        });

        deleteBtn = (Button) findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteAcountRemote();
            }
        });

        final Activity activity = this;
        regBtn = (Button) findViewById(R.id.registerBtn);

        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing happens unless both fields are non-empty according to
                // Utilities.isNullOrEmpty.
                if (!Utilities.isNullOrEmpty(userNameField.getText().toString()) && !Utilities.isNullOrEmpty(passwordField.getText().toString())) {

                    showProgressBar();
                    // Hashing each field separately and concatenating gives the same string that
                    // savePassword stores under "pwd" and that the delete request later sends.
                    String hashed = Utilities.sha1Hash(userNameField.getText().toString()) + Utilities.sha1Hash(passwordField.getText().toString());
                    String apiCall = "http://10.0.0.9/reglog.php?x=" + hashed.toLowerCase();
                    String apiCallSync = "http://10.0.0.9/sync.php?x=" + hashed.toLowerCase() + "&t=g";
                    // The four callbacks follow in this order: one that unlocks and then disables
                    // every control and fires the sync request; one that saves the credentials and
                    // switches to the synced layout; one that shows the progress bar; and one that
                    // hides it.
                    Networking.getInstance(activity).sendRequest(apiCall, null,

                            () -> {
                                hideProgressBar();
                                userNameField.setEnabled(false);
                                passwordField.setEnabled(false);
                                regBtn.setEnabled(false);
                                deleteBtn.setEnabled(false);
                                logoutBtn.setEnabled(false);
                                // The sync request passes null for every callback, so no code on
                                // this screen runs for its outcome.
                                Networking.getInstance(activity).sendRequest(apiCallSync, null, null, null, null, null, false);
                                return null;
                            },

                            () -> {
                                // savePassword reads the fields at this point, so they must still
                                // hold the typed user name and password; it then masks the
                                // password field.
                                savePassword();
                                hideProgressBar();
                                refreshState();
                                return null;
                            },

                            () -> {
                                showProgressBar();
                                return null;
                            },

                            () -> {
                                hideProgressBar();
                                return null;
                            },

                            true);
                }
            }
        });

        // hideProgressBar enables every control, and refreshState then disables and hides the ones
        // that don't fit the sync state; in the other order everything would be left enabled.
        hideProgressBar();
        refreshState();
    }

    /**
     * Visibility and enabled state are switched together, so a hidden button can't fire and the
     * fields accept input only while not synced.
     */
    private void refreshState() {

        Button regButton = (Button) findViewById(R.id.registerBtn);
        Button logButton = (Button) findViewById(R.id.logoutBtn);
        Button delButton = (Button) findViewById(R.id.deleteBtn);
        EditText usnField = (EditText) findViewById(R.id.editTextUser);
        EditText psswField = (EditText) findViewById(R.id.editTextPassword);

        boolean isSynced = getSyncStatus();
        if (isSynced) {

            regButton.setVisibility(View.GONE);
            regButton.setEnabled(false);
            usnField.setEnabled(false);
            psswField.setEnabled(false);

            logButton.setVisibility(View.VISIBLE);
            logButton.setEnabled(true);
            delButton.setVisibility(View.VISIBLE);
            delButton.setEnabled(true);
        } else {

            logButton.setVisibility(View.GONE);
            logButton.setEnabled(false);
            usnField.setEnabled(true);
            psswField.setEnabled(true);

            delButton.setVisibility(View.GONE);
            delButton.setEnabled(false);
            regButton.setVisibility(View.VISIBLE);
            regButton.setEnabled(true);
        }
    }

    /**
     * Defaults to false, so a fresh install shows the register layout.
     */
    public boolean getSyncStatus() {
        return TextDriveApplication.preferences.getBoolean("sync", false);
    }

    private void setSyncStatus(boolean status) {
        TextDriveApplication.preferences.edit().putBoolean("sync", status).apply();
    }

    private void savePassword() {

        EditText usnField = (EditText) findViewById(R.id.editTextUser);
        EditText psswField = (EditText) findViewById(R.id.editTextPassword);
        // The value is stored as sha1Hash returns it, without the lowercasing the register URL
        // applies; the delete request lowercases it when reading it back.
        TextDriveApplication.preferences.edit().putString("pwd", Utilities.sha1Hash(usnField.getText().toString()) +
                Utilities.sha1Hash(psswField.getText().toString())).apply();
        TextDriveApplication.preferences.edit().putString("userplain", usnField.getText().toString()).apply();
        TextDriveApplication.preferences.edit().putBoolean("sync", true).apply();

        usnField.setEnabled(false);
        psswField.setEnabled(false);
        passwordField.setText("********");
    }

    /**
     * Clearing "pwd" as well as the sync flag means onCreate no longer pre-fills the fields on the
     * next start.
     */
    private void deleteAccountLocal() {

        setSyncStatus(false);
        TextDriveApplication.preferences.edit().putString("pwd", "").apply();
        TextDriveApplication.preferences.edit().putString("userplain", "").apply();
        TextDriveApplication.preferences.edit().putBoolean("sync", false).apply();
    }

    private void deleteAcountRemote() {

        final RegisterActivity activity = this;
        // The request runs only from the OK callback, while cancel returns null and leaves
        // everything as it is.
        GenericPopup popup = GenericPopup.getTwoButtonsPopup(this, "TextDrive", getString(R.string.are_you_sure_text),getString(R.string.ok_btn), () -> {

            showProgressBar();
            // Uses the stored hash instead of the fields, which are disabled while synced and may
            // show only the mask.
            Networking.getInstance(activity).sendRequest("http://10.0.0.9/delete.php?x=" +
                            TextDriveApplication.preferences.getString("pwd", "").toLowerCase(), null,

                    () -> {
                        hideProgressBar();
                        userNameField.setEnabled(false);
                        passwordField.setEnabled(false);
                        regBtn.setEnabled(false);
                        deleteBtn.setEnabled(false);
                        logoutBtn.setEnabled(false);
                        return null;
                    },

                    () -> {
                        // This callback clears the fields and the local account, and refreshState
                        // switches back to the register layout.
                        EditText usnField = (EditText) findViewById(R.id.editTextUser);
                        EditText psswField = (EditText) findViewById(R.id.editTextPassword);

                        usnField.setText("");
                        psswField.setText("");

                        deleteAccountLocal();
                        refreshState();
                        return null;
                    },

                    () -> {
                        showProgressBar();
                        return null;
                    },

                    () -> {
                        hideProgressBar();
                        return null;
                    },

                    true);

            return null;
        },getString(R.string.cancel_btn),() -> {
            return null;
        }
        );
        popup.setActivity(this);
        popup.open();
    }
}
