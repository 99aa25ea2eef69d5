/*
 * Times how long the user stays on each screen named in Activities, in whole seconds.
 * enteredActivity stamps the start and the screen; leftActivity measures the span, clears the
 * stamp and, only when the span is above zero and under twelve hours, fills a Bundle with it and
 * the screen name.
 */
package com.cyvitra.textdrive.managers;

import android.os.Bundle;

/**
 *
 * Class responsible of handling the Analytics.
 *
 */
public class AnalyticsManager {


    public enum Activities {

        MAIN,
        HOW_TO_USE,
        ABOUT,
        GENERAL,
        APP_MANAGER,
        SPEECH,
        CALLS,
        REPLY,
        SUPPORT,
        PREMIUM
    }



    private static final AnalyticsManager ourInstance = new AnalyticsManager();
    private final int twelveHoursInSeconds = 60*60*12;
    private long timeStart = 0;
    private static Activities currentActivity = Activities.MAIN;

    private AnalyticsManager() {



    }

    public static AnalyticsManager getInstance()
    {
        return ourInstance;
    }

    public void enteredActivity(Activities activity)
    {
        timeStart = System.currentTimeMillis()/1000;
        currentActivity = activity;
    }
    public void restoreActivity()
    {
        enteredActivity(currentActivity);
    }

    public void leftActivity()
    {


        long timeNow = System.currentTimeMillis()/1000;

        long difference =  timeNow - timeStart;
        // With timeStart at 0, a further call without enteredActivity measures against the epoch,
        // far past 43200 seconds, so nothing is recorded.
        timeStart = 0;


        if ( difference > 0 && difference < twelveHoursInSeconds) {
            Bundle params = new Bundle();
            params.putInt("timeSpent", (int) difference);
            params.putString("activity", currentActivity.toString());

        }

    }

    public void closedApplication()
    {
        long timeNow = System.currentTimeMillis()/1000;
        long difference =  timeNow - timeStart;


        if ( difference > 0 && difference < twelveHoursInSeconds) {
            Bundle bundle = new Bundle();
            bundle.putInt("timeSpent", (int) difference);
            bundle.putString("activity", currentActivity.toString());

        }

        // Called after the check above so leftActivity sees the same start time before clearing
        // it.
        leftActivity();

    }

    public void sharePressed()
    {

    }


}
