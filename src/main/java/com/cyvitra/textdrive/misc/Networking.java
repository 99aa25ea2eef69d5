/*
 * Sends GET requests through one shared Volley queue. When asked, it reports the result in popups
 * whose buttons route to the caller's callbacks. One instance serves the whole app, and
 * getInstance swaps in the activity used by later popups, strings and a newly built queue. isDone
 * is cleared when a request starts and set again when the user answers a popup, or right away when
 * no feedback is shown, so callers can poll whether the exchange is finished. A failed request can
 * be retried from its popup with the same arguments.
 */
package com.cyvitra.textdrive.misc;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.managers.GenericPopup;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class Networking {

    /**
     * Static and replaced on every getInstance call, so callbacks of a request already in flight
     * use whichever activity was passed last.
     */
    private static Activity activity;
    private GenericPopup successPopup;
    private GenericPopup failedPopup;
    private String lastHandler;
    private RequestQueue requestQueue;
    public boolean isDone = true;

    private static final Networking ourInstance = new Networking();

    public static Networking getInstance(Activity activity) {
        Networking.activity = activity;
        return ourInstance;
    }

    private Networking() {
    }

    /**
     * The lock is held only while the request is built and queued; Volley runs the listeners
     * later, after the lock is released.
     */
    public synchronized void sendRequest(String handler, final Callable<Void> specialErrorReceived,
                                         final Callable<Void> onResponseReceived, final Callable<Void> sentCallbackYes,
                                         final Callable<Void> errorCallbackYes, final Callable<Void> errorCallbackNo, final boolean showFeedback) {
        // Only spaces are escaped, so "a b" becomes "a%20b". The escaped form is kept for retries,
        // and replacing again does nothing because no spaces remain.
        // The "server_host" setting (scheme and host, e.g. "http://127.0.0.1:8080") replaces the
        // named address's scheme and host; unset, "$0" keeps the address as named.
        lastHandler = handler.replace(" ", "%20").replaceFirst("^https?://[^/]+",
                TextDriveApplication.preferences.getString("server_host", "$0"));
        isDone = false;
        // One request queue, made on the first call, serves every request.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity);
        // The listeners below close over this call's arguments, so each request keeps its own
        // callbacks while sharing the instance's popup fields and isDone.
        StringRequest sr = new StringRequest(Request.Method.GET, lastHandler, new Response.Listener<String>() {
            public void onResponse(final String response) {
                try {
                    // onResponseReceived runs for every response before any popup, even without
                    // feedback, and an exception from it is only printed.
                    onResponseReceived.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(showFeedback) {
                    successPopup = GenericPopup.getSingleButtonPopup(activity, "TextDrive", response, activity.getString(R.string.ok_btn), new Callable<Void>() {
                        public Void call() throws Exception {
                            isDone = true;
                            // The choice is made when OK is pressed, by case-insensitive substring
                            // checks on the body. A response such as "Please enter A Valid Email"
                            // lowercases to contain "a valid email" and goes to
                            // specialErrorReceived; "stop messing" or "flood protection" go to
                            // errorCallbackNo; anything else counts as sent.
                            if (response.toLowerCase().contains("a valid email")) {
                                specialErrorReceived.call();
                            } else if (response.toLowerCase().contains("stop messing") || response.toLowerCase().contains("flood protection")) {
                                errorCallbackNo.call();
                            } else {
                                try {
                                    sentCallbackYes.call();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return null;
                        }
                    });

                    successPopup.setActivity(activity);
                    successPopup.open();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Without feedback a failed request shows nothing and runs no callback.
                if(showFeedback) {
                    failedPopup = GenericPopup.getTwoButtonsPopup(activity, "TextDrive",
                            activity.getString(R.string.failed_popup_message),
                            activity.getString(R.string.try_again),
                            new Callable<Void>() {
                        public Void call() throws Exception {
                            // The retry resends this request's own address with the same callbacks;
                            // the retried request keeps isDone false until its feedback.
                            isDone = true;
                            sendRequest(handler, specialErrorReceived, onResponseReceived, sentCallbackYes,
                                    errorCallbackYes, errorCallbackNo, showFeedback);
                            try {
                                errorCallbackYes.call();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }, activity.getString(R.string.cancel_btn),
                            new Callable<Void>() {
                        public Void call() throws Exception {
                            isDone = true;
                            try {
                                errorCallbackNo.call();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });
                    failedPopup.setActivity(activity);
                    failedPopup.open();
                }
            }
        }){
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("Field", "Value");
                return params;
            }
        };
        // Without feedback isDone is set back right after queueing, before the server answers, so
        // it then only means the request was queued.
        if(!showFeedback) isDone = true;
        requestQueue.add(sr);
    }
}
