package com.cyvitra.textdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.ImageView;

import com.cyvitra.textdrive.activities.TextDriveMain;
import com.cyvitra.textdrive.managers.PremiumManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Job 16: the home-screen widget toggles activation for a premium user and shows it; a free
 * user's widget is locked.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetBtnActivatorTest {

    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivityFragment.isTextDriveActive = false;
        MainActivityFragment.isActive = false;
        MainActivityFragment.oldUnixTime = 0;
        TextDriveMain.Instance = null;
        TextDriveApplication.preferences.edit().putString("rememberState", "notactive").commit();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private void tapWidget() {
        widgets.getViewFor(widgetId).findViewById(R.id.ActivateBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int widgetImage() {
        ImageView button = widgets.getViewFor(widgetId).findViewById(R.id.ActivateBtn);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void premiumWidgetTogglesActivationAndFollowsMainButton() {
        PremiumManager.getInstance().setPremiumOn();
        widgetId = widgets.createWidget(WidgetBtnActivator.class, R.layout.widget_activate_btn);
        assertEquals(R.drawable.widget_unlocked_off, widgetImage());
        TextDriveMain main = Robolectric.buildActivity(TextDriveMain.class).setup().get();

        main.findViewById(R.id.ActivateBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.widget_unlocked_on, widgetImage());

        MainActivityFragment.oldUnixTime = 0;
        tapWidget();
        assertFalse(MainActivityFragment.isActive);
        assertEquals("notactive", TextDriveApplication.preferences.getString("rememberState", null));
        assertEquals(R.drawable.widget_unlocked_off, widgetImage());

        MainActivityFragment.oldUnixTime = 0;
        tapWidget();
        assertTrue(MainActivityFragment.isActive);
        assertEquals(R.drawable.widget_unlocked_on, widgetImage());
    }

    @Test
    public void freeWidgetIsLockedAndTapChangesNothing() {
        PremiumManager.getInstance().setPremiumOff();
        widgetId = widgets.createWidget(WidgetBtnActivator.class, R.layout.widget_activate_btn);
        assertEquals(R.drawable.widget_locked, widgetImage());
        tapWidget();
        assertEquals("notactive", TextDriveApplication.preferences.getString("rememberState", null));
        assertEquals(R.drawable.widget_locked, widgetImage());
    }
}
