/*
 * Home-screen widget with one button that toggles activation through ActivatorController.
 * updateAppWidget wires the button to a broadcast back to this provider with a private action tag,
 * and picks the button image from premium status and the stored "rememberState" value. onReceive
 * catches that broadcast and calls deviceConnected or deviceDisconnected depending on the stored
 * state. It then redraws every instance through onUpdate. Non-premium users see a locked image,
 * and their taps do nothing.
 */
package com.cyvitra.textdrive;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cyvitra.textdrive.managers.PremiumManager;
import com.cyvitra.textdrive.misc.ActivatorController;
import com.cyvitra.textdrive.misc.Utilities;

public class WidgetBtnActivator extends AppWidgetProvider {
    private static RemoteViews views;
    private static final String MyOnClick = "myOnClickTag";
    static Context conetxt;
    /**
     * Created lazily on the first premium tap and kept in a static field, so later taps in the
     * same process reuse one controller.
     */
    static ActivatorController activatorControler;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        conetxt = context;
        views = new RemoteViews(context.getPackageName(), R.layout.widget_activate_btn);
        // Every widget instance gets an equivalent pending intent: an explicit intent to this
        // class with the click action and request code 0.
        views.setOnClickPendingIntent(R.id.ActivateBtn,getPendingSelfIntent(context,MyOnClick));

        if (IsWidgetAvailable()) {
            // Only the exact string "active" counts as on; a missing key defaults to "notactive"
            // and shows the off image.
            String theStateIs =  TextDriveApplication.preferences.getString("rememberState", "notactive");
            if (theStateIs.equals("active")) {
                views.setImageViewResource(R.id.ActivateBtn, R.drawable.widget_unlocked_on);
            } else {
                views.setImageViewResource(R.id.ActivateBtn, R.drawable.widget_unlocked_off);
            }
        } else {
            views.setImageViewResource(R.id.ActivateBtn, R.drawable.widget_locked);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    protected static PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, WidgetBtnActivator.class);
        intent.setAction(action);
        conetxt = context;
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static boolean IsWidgetAvailable() {
        return PremiumManager.getInstance().getPremiumStatus();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        conetxt = context;
        // Other broadcasts are handled by super.onReceive, and only the click action runs the
        // toggle.
        if (MyOnClick.equals(intent.getAction())) {
            if (IsWidgetAvailable()) {
                if (activatorControler == null)
                    activatorControler = new ActivatorController();
                views = new RemoteViews(context.getPackageName(), R.layout.widget_activate_btn);
                String theState = TextDriveApplication.preferences.getString("rememberState", "notactive");

                // Anything other than "active", including the default, activates; "active"
                // deactivates.
                if (!theState.equals("active")) {
                    activatorControler.deviceConnected(conetxt, Utilities.CameFromActivate.WIDGET);
                } else {
                    activatorControler.deviceDisconnected(conetxt, Utilities.CameFromActivate.WIDGET);
                }
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                // Redraws all instances of this widget, not just the one tapped, so they all show
                // the same image.
                int[] ids = gm.getAppWidgetIds(new ComponentName(context,this.getClass()));
                onUpdate(context, gm, ids);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
}
