/*
 * Support-contact screen whose send action checks that name, email and message are filled and then
 * sends them, plus device details, as query parameters of one GET request. sendButtonClicked
 * rejects empty fields, openDataTakenPopup hides the keyboard and calls send, and send builds the
 * request only when the Networking singleton reports isDone. Text is stripped of '#' and '%', and
 * line breaks travel as the "_nl_" marker. sendingModeOn and sendingModeOff lock and unlock the
 * form around the request. Locale comes from the "app_lang_tag" preference, and an optional extra
 * sets the orientation.
 */
package com.cyvitra.textdrive.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.LanguageManager;
import com.cyvitra.textdrive.misc.Networking;
import com.cyvitra.textdrive.misc.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ALL")
public class Support extends AppCompatActivity {

    EditText nameEditText;
    EditText emailEditText;
    EditText messageEditText;
    private ProgressBar progressBar;
    private View btnView;
    private final String nl = "_nl_";
    private Toast toast;

    public void resetFields() {

    }

    public final static Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", Pattern.CASE_INSENSITIVE);

    /**
     * A full match is required, and case is ignored; the last part must be a dot followed by at
     * least two letters, so a domain without a dot is rejected.
     */
    public static boolean validate(String emailStr) {

        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView below; "en" is used when no tag is stored.
        LanguageManager.getInstance().updateLocaleResources(this, TextDriveApplication.preferences.getString("app_lang_tag","en"));
        try {
            Bundle extras = getIntent().getExtras();
            // Hint 0 forces landscape and 1 forces portrait, while the default or any other value
            // leaves orientation unchanged; with no extras, getExtras returns null and the
            // resulting exception is caught so the screen still opens.
            int orientationHint = extras.getInt("screenOrientation", Utilities.NO_SCREEN_ORIENTATION_SET);
            switch (orientationHint) {
                case 0:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 1:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setContentView(R.layout.activity_support);

        progressBar = (ProgressBar) findViewById(R.id.progressBarSupport);

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        messageEditText = (EditText) findViewById(R.id.messageEditText);
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android SDK: " + sdkVersion + " (" + release + ")";
    }

    private String getExtra() {
        String deviceName = "Device " + getDeviceName() + nl;
        String androidV = getAndroidVersion() + nl;
        // Stays empty if the package lookup fails, so the extra text then has only the device and
        // Android lines.
        String appVersion = "";
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            appVersion = getString(R.string.version) + " " + version + " " + getString(R.string.build) + " " + info.versionCode;
            appVersion = appVersion + nl;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion + deviceName + androidV;
    }

    public void sendButtonClicked(View btnView) {

        this.btnView = btnView;

        if (isFieldsEmpty()) {
            showAToast(getString(R.string.please_fill_all_the_fields));
        } else {

            openDataTakenPopup(btnView);
        }
    }

    private void send() {

        // isDone on the shared Networking instance gates sending, so a tap while it is false only
        // shows a wait toast.
        if (Networking.getInstance(this).isDone) {

            sendingModeOn();

            String nameEdit = nameEditText.getText().toString().trim();
            String emailEdit = emailEditText.getText().toString().trim();
            String messageEdit = messageEditText.getText().toString().trim();
            String extraEdit = getExtra();

            // Every '#' and '%' is removed from all four texts before they are encoded.
            nameEdit = nameEdit.replaceAll("[#%]", "");
            emailEdit = emailEdit.replaceAll("[#%]", "");
            messageEdit = messageEdit.replaceAll("[#%]", "");
            extraEdit = extraEdit.replaceAll("[#%]", "");

            // '&' becomes the localized "and" string in name, message and extra, but not in the
            // email.
            nameEdit = nameEdit.replace("&", getString(R.string.and));

            messageEdit = messageEdit.replace("&", getString(R.string.and));
            extraEdit = extraEdit.replace("&", getString(R.string.and));

            // Line breaks in the message become the nl marker, and the content gets one marker
            // before and two after; for example "hi\nthere" is sent as "_nl_hi_nl_there_nl__nl_"
            // before encoding.
            String api = "http://203.0.113.10/mail/" + "textdrive"
                    + "/mailer.php?name=" + Uri.encode(nameEdit)
                    + "&email=" + Uri.encode(emailEdit)
                    + "&content=" + Uri.encode(nl + messageEdit.replace("\n", nl) + nl + nl)
                    + "&extra=" + Uri.encode(nl + extraEdit);

            final Activity activity = this;

            // Five callbacks follow the URL in this order: unlock the form; unlock and then
            // disable the form; finish; lock the form; finish and disable the form.
            Networking.getInstance(activity).sendRequest(api, () -> {

                sendingModeOff();
                return null;
            },

                    () -> {

                        sendingModeOff();
                        btnView.setEnabled(false);
                        nameEditText.setEnabled(false);
                        emailEditText.setEnabled(false);
                        messageEditText.setEnabled(false);

                        return null;
                    },

                    () -> {
                        finish();
                        return null;
                    },

                    () -> {

                        sendingModeOn();
                        return null;
                    },

                    () -> {

                        finish();
                        sendingModeOff();
                        btnView.setEnabled(false);
                        nameEditText.setEnabled(false);
                        emailEditText.setEnabled(false);
                        messageEditText.setEnabled(false);

                        return null;
                    },

                    true);
        } else {
            showAToast(getString(R.string.please_wait_before_sending_again));
        }
    }

    /**
     * Locks the form and shows progress; sendingModeOff reverses both, making the bar INVISIBLE so
     * it keeps its layout space.
     */
    private void sendingModeOn() {

        progressBar.setVisibility(View.VISIBLE);
        btnView.setEnabled(false);
        nameEditText.setEnabled(false);
        emailEditText.setEnabled(false);
        messageEditText.setEnabled(false);
    }

    private void sendingModeOff() {

        progressBar.setVisibility(View.INVISIBLE);
        btnView.setEnabled(true);
        nameEditText.setEnabled(true);
        emailEditText.setEnabled(true);
        messageEditText.setEnabled(true);
    }

    /**
     * Hides the soft keyboard when a view has focus, then calls send directly.
     */
    private void openDataTakenPopup(View theView) {

        InputMethodManager inputtMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((inputtMgr != null) && (getCurrentFocus() != null))
            inputtMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        send();
    }

    private boolean isFieldsEmpty() {

        // Any field with no characters blocks sending; text of only spaces passes here and is
        // trimmed to empty in send.
        return nameEditText.getText().toString().isEmpty() || emailEditText.getText().toString().isEmpty()
                || messageEditText.getText().toString().isEmpty();
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it: manufacturer "maker"
        // with model "maker X1" gives "Maker X1", and with model "X1" also gives "Maker X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character changes, so "abc" becomes "Abc" and the rest keeps its case.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private void showAToast(String message) {

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
