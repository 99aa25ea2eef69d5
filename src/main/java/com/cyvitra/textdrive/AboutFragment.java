/*
 * Shows the About screen. onCreateView applies the saved app language (default "en"), may lock the
 * activity's orientation from a "screenOrientation" extra on the launching intent, and inflates
 * the about layout. onStart then fills the version label from the installed package's version name
 * and code. If the package lookup fails, the error is only printed and the label keeps whatever
 * the layout defines.
 */
package com.cyvitra.textdrive;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvitra.textdrive.managers.LanguageManager;
import com.cyvitra.textdrive.misc.Utilities;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before inflation, so the layout is built after the saved language tag has been
        // applied.
        LanguageManager.getInstance().updateLocaleResources(getContext(), TextDriveApplication.preferences.getString("app_lang_tag","en"));

        try {
            // A missing activity, intent or extras throws, and the catch below handles it. Only 0
            // (landscape) and 1 (portrait) change the orientation; any other value, including the
            // unset default, leaves it as it is.
            int orientationHint = getActivity().getIntent().getExtras().getInt("screenOrientation", Utilities.NO_SCREEN_ORIENTATION_SET);
            switch (orientationHint) {
                case 0:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 1:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        View view = inflater.inflate(R.layout.activity_about, container, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looked up through the activity rather than the fragment's own view; by onStart the
        // inflated layout is attached, so the activity can find it.
        TextView versionTextView = (TextView) getActivity().findViewById(R.id.versionTextView);

        String versionName = null;
        int versionCode = 0;

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
            // Joins the version string, the name, the build string and the code with single
            // spaces; for name 3.3.1 and code 1004 that is the version string, "3.3.1", the build
            // string, then "1004".
            versionTextView.setText(getString(R.string.version) + " " + versionName + " " + getString(R.string.build) + " " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
