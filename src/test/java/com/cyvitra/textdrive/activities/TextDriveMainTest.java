/*
 * Drives TextDriveMain under Robolectric through its start-up paths and menu screens. A first run
 * launches FeatureWalkthrough for a result and then requests permissions. A denied request is
 * asked again from a popup. A start after a package update shows a What's New popup instead of the
 * walkthrough. Menu clicks open the About, help and store screens in the fragment container. The
 * helpers build and resume the activity, find an attached popup by a view id, and click a menu
 * item and then run the main looper so the fragment transaction has committed before the container
 * is read.
 */
package com.cyvitra.textdrive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvitra.textdrive.HowToUseFragment;
import com.cyvitra.textdrive.MainActivityFragment;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.StoreFragment;
import com.cyvitra.textdrive.TextDriveApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TextDriveMainTest {

    private TextDriveMain start() {
        return Robolectric.buildActivity(TextDriveMain.class).setup().get();
    }

    /** The shown popup window that holds the view id. */
    private View popupWith(Activity activity, int id) {
        // Robolectric's window manager shadow lists each root view added to the window, popups
        // included. findFirst().get() throws when no view holds the id, so a missing popup fails
        // the test right here.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        return windows.getViews().stream().filter(view -> view.findViewById(id) != null).findFirst().get();
    }

    private Fragment openFromMenu(TextDriveMain main, int item) {
        shadowOf(main).clickMenuItem(item);
        // The menu click only queues the fragment transaction. Without running the looper the
        // container lookup would still return the previous fragment, or null.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void firstRunOpensWalkthroughThenAsksForPermissions() {
        TextDriveMain main = start();
        ShadowActivity shadowMain = shadowOf(main);
        // peek leaves the intent in the queue. On a fresh run it is the first activity that
        // TextDriveMain starts for a result.
        Intent walkthrough = shadowMain.peekNextStartedActivityForResult().intent;
        assertEquals(FeatureWalkthrough.class.getName(), walkthrough.getComponent().getClassName());

        FeatureWalkthrough tutorial = Robolectric.buildActivity(FeatureWalkthrough.class, walkthrough).setup().get();
        // Three clicks on the walkthrough's button1 step through its pages, and the third one
        // finishes it, as the next assertion checks.
        for (int page = 0; page < 3; page++) {
            tutorial.findViewById(android.R.id.button1).performClick();
        }
        assertTrue(tutorial.isFinishing());
        // Passes the walkthrough's own result code back to TextDriveMain, which then issues the
        // permission request that is read below.
        shadowMain.receiveResult(walkthrough, shadowOf(tutorial).getResultCode(), null);

        ShadowActivity.PermissionsRequest request = shadowMain.getLastRequestedPermission();
        assertEquals(103, request.requestCode);
        // A new int array is all zeros, which is the value of PackageManager.PERMISSION_GRANTED,
        // so every requested permission reports as granted.
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(103, request.requestedPermissions, granted);
        // Both checks read static state that the granted path sets: the main fragment's loaded
        // flag and the stored flag that the messaging popup was seen.
        assertTrue(MainActivityFragment.activityLoaded);
        assertTrue(TextDriveApplication.preferences.getBoolean("messaging_popup_seen", false));
    }

    @Test
    public void deniedPermissionsWithRationaleAskAgainFromThePopup() {
        TextDriveMain main = start();
        // Returning RESULT_OK straight away skips paging through the walkthrough and leads
        // directly to the first permission request.
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        // With a rationale due for SEND_SMS, an all-denied result shows a popup instead of ending
        // the flow, and the popup's close button triggers a fresh request.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        int[] denied = new int[first.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(103, first.requestedPermissions, denied);

        popupWith(main, R.id.ib_close).findViewById(R.id.ib_close).performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
        // A different request object with the same code proves that the close button asked again,
        // rather than leaving the first request as the last one.
        assertNotSame(first, again);
        assertEquals(103, again.requestCode);
    }

    @Test
    public void afterAnUpdateWhatsNewShowsInsteadOfTheWalkthrough() {
        Context app = RuntimeEnvironment.getApplication();
        // The only change from a first run is a nonzero lastUpdateTime in the package info. With
        // it, no walkthrough is started and the What's New popup appears.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1;
        TextDriveMain main = start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        // The start records 1004 as the last What's New version shown, which is the same number
        // the About screen reports in the next test.
        assertEquals(1004, TextDriveApplication.preferences.getInt("whats_new_version", 0));
        TextView title = popupWith(main, R.id.ib_close).findViewById(R.id.titleTextView);
        assertEquals(main.getString(R.string.whats_new_popup_title), title.getText().toString());
    }

    @Test
    public void aboutShowsVersionAndBuildFromPackageInfo() {
        TextDriveMain main = start();
        openFromMenu(main, 4);
        String version = ((TextView) main.findViewById(R.id.versionTextView)).getText().toString();
        // The text itself is the failure message, so a mismatch shows what the About screen
        // actually printed.
        assertTrue(version, version.contains("3.3.1") && version.contains("1004"));
    }

    @Test
    public void helpAndStoreOpenFromTheMenu() {
        TextDriveMain main = start();
        // Each openFromMenu call replaces the fragment in the container. A non-null getView shows
        // that the fragment got as far as creating its view.
        Fragment help = openFromMenu(main, 5);
        assertTrue(help instanceof HowToUseFragment);
        assertNotNull(help.getView());
        Fragment store = openFromMenu(main, 6);
        assertTrue(store instanceof StoreFragment);
        assertNotNull(store.getView());
    }
}
