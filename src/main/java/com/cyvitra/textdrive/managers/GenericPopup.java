/*
 * Builds centred popup windows from a layout and wires their buttons to caller Callables. Each
 * static factory inflates a layout, fills title and text, and attaches click handlers that run a
 * callback and then customClose; open shows the result. The isOpen flag tells the two ways a popup
 * closes apart: customClose clears it before dismissing, so the dismiss listener does nothing,
 * while any other dismissal finds it still set and, in three of the four factories, runs the
 * single listener or the second button's listener. Exceptions thrown by callbacks are swallowed.
 */
package com.cyvitra.textdrive.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.activities.TextDriveMain;

import java.util.concurrent.Callable;

public class GenericPopup {

    private View _popupView;
    private PopupWindow _popupWindow;
    /**
     * Static and replaced by every constructor call; it is only read while that constructor runs.
     */
    private static LayoutInflater inflater = null;
    /**
     * Set by setActivity; when present, open anchors to this activity instead of
     * TextDriveMain.Instance.
     */
    Activity _activity = null;
    /**
     * True from open until customClose; the dismiss listeners read it to tell a dismissal from
     * elsewhere apart from a close started by customClose.
     */
    public boolean isOpen = false;
    /**
     * Set on the first open that passes its checks and never cleared, so it covers this popup
     * object's whole lifetime.
     */
    private boolean alreadyShowedOnce = false;


    /**
     * Package-private, so code outside this package gets popups only through the static factories.
     */
    GenericPopup(int layout, Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        continueConstructor(inflater, layout);

    }

    /**
     * The listener runs on a button click and on any other dismissal; since customClose clears
     * isOpen first, it fires once per close either way.
     */
    public static GenericPopup getSingleButtonPopup(Context context, String title, String textToShow, String buttonText, final Callable<Void> listener) {

        final GenericPopup genericPopup = new GenericPopup(R.layout.single_button_popup, context);

        TextView text = genericPopup._popupView.findViewById(R.id.textTextView);
        text.setText(textToShow);

        TextView ti = genericPopup._popupView.findViewById(R.id.titleTextView);
        ti.setText(title);

        Button btn = (Button) genericPopup._popupView.findViewById(R.id.ib_close);
         btn.setOnClickListener(v -> {
             if (listener != null)
                 try {
                     listener.call();
                 } catch (Exception ex) {

                 }
             genericPopup.customClose();
         });

        btn.setText(buttonText);

        // Runs only for dismissals not started by customClose, since only those leave isOpen still
        // true.
        genericPopup._popupWindow.setOnDismissListener(() -> {
            if (genericPopup.isOpen) {

                if (listener != null)
                    try {
                        listener.call();
                    } catch (Exception ex) {

                    }
                genericPopup.customClose();
            }
        });

        return genericPopup;
    }


    /**
     * A dismissal not started by a button counts as choosing the second one: listenerSecond runs
     * and the popup closes.
     */
    public static GenericPopup getTwoButtonsPopup(Context context, String title, String textToShow, String firstText, final Callable<Void> listenerFirst, String secondText, final Callable<Void> listenerSecond) {

        final GenericPopup genericPopup = new GenericPopup(R.layout.two_buttons_popup, context);

        TextView text = genericPopup._popupView.findViewById(R.id.textTextView);
        text.setText(textToShow);

        TextView ti = genericPopup._popupView.findViewById(R.id.titleTextView);
        ti.setText(title);

        Button btn = (Button) genericPopup._popupView.findViewById(R.id.first_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listenerFirst != null)
                    try {
                        listenerFirst.call();
                    } catch (Exception ex) {

                    }
                genericPopup.customClose();
            }
        });
        btn.setText(firstText);

        btn = (Button) genericPopup._popupView.findViewById(R.id.second_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listenerSecond != null)
                    try {
                        listenerSecond.call();
                    } catch (Exception ex) {

                    }
                genericPopup.customClose();
            }
        });
        btn.setText(secondText);

        genericPopup._popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (genericPopup.isOpen) {

                    if (listenerSecond != null)
                        try {
                            listenerSecond.call();
                        } catch (Exception ex) {

                        }
                    genericPopup.customClose();
                }
            }
        });

        return genericPopup;
    }

    /**
     * Works like the two-button popup, but every close, by either button or by dismissal, also
     * reports the checkbox state through customCloseWithCheckbox after the button callback.
     */
    public static GenericPopup getTwoButtonsWithCheckboxPopup(Context context, String title, String textToShow, String firstText, final Callable<Void> listenerFirst, String secondText, final Callable<Void> listenerSecond
            , String textCheckbox, boolean checkedCheckbox ,final Callable<Void> listenerCheckboxTicked, final Callable<Void> listenerCheckboxUnticked) {

        final GenericPopup genericPopup = new GenericPopup(R.layout.two_buttons_with_checkbox_popup, context);

        TextView text = genericPopup._popupView.findViewById(R.id.textTextView);
        text.setText(textToShow);

        TextView ti = genericPopup._popupView.findViewById(R.id.titleTextView);
        ti.setText(title);

        final CheckBox checkbox = (CheckBox) genericPopup._popupView.findViewById(R.id.checkBox);
        checkbox.setText(textCheckbox);
        checkbox.setChecked(checkedCheckbox);

        Button btn = (Button) genericPopup._popupView.findViewById(R.id.first_button);



        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listenerFirst != null)
                    try {
                        listenerFirst.call();

                    } catch (Exception ex) {

                    }
                // isChecked is read at click time, so the box's current state, not
                // checkedCheckbox, decides which checkbox callback runs.
                genericPopup.customCloseWithCheckbox(checkbox.isChecked(), listenerCheckboxTicked,listenerCheckboxUnticked);
            }
        });
        btn.setText(firstText);

        btn = (Button) genericPopup._popupView.findViewById(R.id.second_button);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listenerSecond != null)
                    try {
                        listenerSecond.call();
                    } catch (Exception ex) {

                    }
                genericPopup.customCloseWithCheckbox(checkbox.isChecked(), listenerCheckboxTicked,listenerCheckboxUnticked);
            }
        });
        btn.setText(secondText);

        genericPopup._popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (genericPopup.isOpen) {

                    if (listenerSecond != null)
                        try {
                            listenerSecond.call();
                        } catch (Exception ex) {

                        }
                    genericPopup.customCloseWithCheckbox(checkbox.isChecked(), listenerCheckboxTicked,listenerCheckboxUnticked);
                }
            }
        });

        return genericPopup;
    }


    /**
     * The countdown is posted as soon as the popup is built, not when open is called, so time
     * passes before it is shown; if it is never opened, no dismissal stops it and process_done
     * still runs when time is up. new Handler() binds to the calling thread's Looper, so this must
     * run on a thread that has one, such as the UI thread.
     */
    public static GenericPopup getOneButtonsWithTimerPopup(Context context, String title, String textToShow, String firstText, final Callable<Void> firstCallBack, long timeMillis, Callable<Void> process_done) {

        final GenericPopup genericPopup = new GenericPopup(R.layout.one_button_popup_with_timer, context);

        TextView text = genericPopup._popupView.findViewById(R.id.textTextView);
        text.setText(textToShow);

        TextView ti = genericPopup._popupView.findViewById(R.id.titleTextView);
        ti.setText(title);

        // Single-element array so the Runnable can change the remaining time; a captured local
        // long would have to be effectively final.
        final long[] timeToFinishLeft = {timeMillis};
        TextView timerText = genericPopup._popupView.findViewById(R.id.idTextView);
        final Handler handler  = new Handler();
        // Placeholder shown until the first tick, one second later.
        timerText.setText(context.getString(R.string.time_left) + ":----------------------------");
        // counts down once per second and closes the popup when the time runs out
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Example: timeMillis 3000 gives ticks at 2000, 1000 and 0, shown as 00:00:02,
                // 00:00:01 and 00:00:00; the third tick calls process_done and closes, three
                // seconds after creation.
                timeToFinishLeft[0] -= 1000;
                String h = "", m = "", s = "", d = "";

               // Splits milliseconds by repeated division and subtraction. Example: 90060000 gives
               // 1 day with 3660000 left, then 1 hour with 60000 left, 1 minute with 0 left and 0
               // seconds, shown as 1 day plus 01:01:00.
               int days = (int) (timeToFinishLeft[0] / (1000 * 60 * 60 * 24));
               long newTime = timeToFinishLeft[0] - (days * (1000L * 60 * 60 * 24));
               int hours = (int) (newTime / (1000 * 60 * 60));
               newTime = newTime - (1000L * 60 * 60 * hours);
               int minutes = (int) ((newTime / ((1000 * 60))));
               newTime = newTime - (1000L * 60  * minutes);
               int seconds = (int) (newTime / (1000));


               h = Integer.toString(hours);
               if ( hours < 10 )
                   h = "0" + h;
               m = Integer.toString(minutes);
               if ( minutes < 10 )
                   m = "0" + m;
               s = Integer.toString(seconds);
               if ( seconds < 10 )
                   s = "0" + s;

                d = Integer.toString(days);

                  // Days appear only when at least one whole day remains; below that only hh:mm:ss
                  // is shown, and days are not zero-padded.
                  if ( days > 0 )
                      timerText.setText(context.getString(R.string.time_left) + ": " + d + " " + context.getString(R.string.days) + " ," + h + ":" + m + ":" + s);

                  else
                     timerText.setText(context.getString(R.string.time_left) + ": " + h + ":" + m + ":" + s);



                if (timeToFinishLeft[0] <= 0) {
                    try {
                        // Not reached once the popup was closed by the button or a dismissal:
                        // the dismiss listener removes the posted runnable.
                        process_done.call();
                    } catch (Exception ex) {
                    }
                    genericPopup.customClose();
                } else
                    handler.postDelayed(this, 1000);
            }
        };

        try {
            handler.postDelayed(runnable, 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // A click runs firstCallBack and closes; the resulting dismissal then removes the pending
        // tick.
        Button btn = (Button) genericPopup._popupView.findViewById(R.id.first_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (firstCallBack != null)
                    try {
                        firstCallBack.call();
                    } catch (Exception ex) {

                    }
                genericPopup.customClose();
            }
        });
        btn.setText(firstText);


        // Every dismissal stops the countdown. A dismissal from outside only closes;
        // firstCallBack is not called.
        genericPopup._popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                handler.removeCallbacks(runnable);
                if (genericPopup.isOpen) {
                    genericPopup.customClose();
                }
            }
        });

        return genericPopup;
    }



    /**
     * Sized to its content and focusable, so it takes key input such as Back while shown.
     */
    private void continueConstructor(LayoutInflater inflater, int layout) {
        _popupView = inflater.inflate(layout, null);
        _popupWindow = new PopupWindow(_popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        if ( Build.VERSION.SDK_INT >= 21 )
            _popupWindow.setElevation(5.0f); // setElevation requires API 21

        _popupWindow.setAnimationStyle(R.style.PopupAnimation);
    }

    public void setActivity(Activity activity) {
        _activity = activity;
    }

    /**
     * Shows the popup centred over the content view of _activity if set, else of
     * TextDriveMain.Instance; does nothing if it is already open or neither is available.
     * Exceptions are printed, not thrown.
     */
    public void open() {
        try {
            if (!isOpen && (TextDriveMain.Instance != null || _activity != null)) {
                if (_popupWindow != null) {
                    View parentLayout = _activity != null
                            ? _activity.getWindow().getDecorView().findViewById(android.R.id.content)
                            : TextDriveMain.Instance.getWindow().getDecorView().findViewById(android.R.id.content);
                    if (parentLayout != null) {
                        alreadyShowedOnce = true;
                        isOpen = true;
                        _popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);

                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Clears isOpen before dismissing so the dismiss listener treats this as a programmatic close
     * and does not run the default callback again; a second call does nothing.
     */
    private void customClose() {
        if (isOpen) {
            isOpen = false;
            _popupWindow.dismiss();
        }
    }

    /**
     * The checkbox callback runs only while the popup is open, so a repeated call after closing
     * reports nothing; customClose then dismisses.
     */
    private void customCloseWithCheckbox(boolean isChecked, Callable<Void> listenerCheckboxTicked,Callable<Void> listenerCheckboxUnticked ) {
        if (isOpen) {

            if (isChecked) {
                if (listenerCheckboxTicked != null)
                    try {
                        listenerCheckboxTicked.call();
                    } catch (Exception ex) {
                    }
            }
            else
            {
                if ( listenerCheckboxUnticked != null )
                    try {
                        listenerCheckboxUnticked.call();
                    } catch (Exception ex) {
                    }
            }
        }
            customClose();

    }

    /**
     * True once open has passed its checks on this object, whatever happened after.
     */
    public boolean alreadyShowedOnceAtCurrentSession()
    {
        return alreadyShowedOnce;
    }
}
