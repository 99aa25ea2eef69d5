/*
 * Collects static helpers used across the app: hex, SHA-1 and MD5 hashing, a local-time clock,
 * preference-backed state and screen-orientation lookups, service and view queries, bitmap
 * scaling, phone-number checks and a reusable toast. Most methods stand alone.
 * getScreenOrientation and rememberScreenOrientation share the last_orientation preference.
 * showAToast and the cooldown timestamps keep mutable static state shared by all callers.
 */
package com.cyvitra.textdrive.misc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvitra.textdrive.TextDriveApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Utilities
{
    public enum CameFromActivate {DEFAULT, SENSOR, BLUETOOTH, WIDGET}
    /**
     * Uppercase digits indexed by nibble value 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static final int NO_SCREEN_ORIENTATION_SET = 999;

    public static final String RESPONSE_ADV_MSG = "\n[ https://download.example/app ]";
    /**
     * 7 × 86400 = 604800 seconds.
     */
    public static final int TRIAL_TIME_IN_SECONDS = 7 * 86400;
    public static final int SAME_MESSAGE_READ_COOLDOWN_MS = 3 * 1000; //3s
    public static final String TD_NOTIFICATION_CHANNEL = "textdrive_ch";

    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so both nibble indexes
            // stay within 0 to 15; -1 gives "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String sha1Hash(String toHash)
    {
        String hash = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // UTF-8 bytes are hashed, and the 20-byte digest becomes 40 uppercase hex characters.
            // Either checked exception leaves the result null.
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();
            hash = bytesToHex(bytes);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return hash;
    }

    public static long getDeviceTimeUnix()
    {
        // Adds the default zone's offset at this instant to the UTC epoch milliseconds. The result
        // is local wall-clock time in milliseconds, not a true epoch value; in UTC+2 it is
        // 7,200,000 ms ahead.
        TimeZone timezone = Calendar.getInstance().getTimeZone();
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        long mills = cal.getTime().getTime();
        int offset = timezone.getOffset(mills);
        return mills + offset;
    }

    public static String md5(final String s)
    {
        final String MD5 = "MD5";
        try
        {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            // getBytes() uses the platform default charset, unlike sha1Hash, which fixes UTF-8.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                // Lowercase hex, left-padded: byte 0x0A gives "a", padded to "0a", so a successful
                // result is 32 characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return "md5failed";
    }

    public static boolean isNullOrEmpty(String str)
    {
        if (str == null || str.isEmpty()) return true;
        return false;
    }

    public static boolean isTextDriveActive()
    {
        // A missing value reads as "notactive" and gives false; any other stored string counts as
        // active.
        return !TextDriveApplication.preferences.getString("rememberState", "notactive").equals("notactive");
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            // Matches by fully qualified class name against each running service the system
            // reports.
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    public static void print(String msg)
    {
    }

    public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight)
    {
        if (image == null) return null;
        int width = image.getWidth();
        int height = image.getHeight();
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the output is about maxWidth by maxHeight and the
        // aspect ratio is not kept. For example, 200×100 into 100×100 uses scales 0.5 and 1.0.
        matrix.postScale((float) maxWidth / width, (float) maxHeight / height);
        Bitmap b1 = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled, so callers must not use it after this call.
        image.recycle();
        return b1;
    }

    public static boolean validCellPhone(String number)
    {
        number = number.trim();
        return PhoneNumberUtils.isGlobalPhoneNumber(number);
    }

    public static boolean isNumeric(String strNum)
    {
        // isDigitsOnly returns true for an empty string, so "" counts as numeric.
        return TextUtils.isDigitsOnly(strNum);
    }

    public static final boolean debug = false;
    public static long unixTimeSecondsLastInterstitial = 0;
    public static long unixTimeSecondsLastDrivingSensor = 0;
    public static final int INTERSTITIAL_COOLDOWN_IN_SECONDS = 3;
    /**
     * 3 × 10000 = 30000 seconds.
     */
    public static final int DRIVINGSENSOR_COOLDOWN_IN_SECONDS = INTERSTITIAL_COOLDOWN_IN_SECONDS * 10000;

    private static Toast toast;

    public static void showAToast(String text, Context cxt)
    {
        try
        {
            // throws while no toast exists yet
            toast.getView().isShown();
            // Reusing one toast replaces the shown text instead of queueing another toast.
            toast.setText(text);
        }
        catch (Exception e)
        {
            toast = Toast.makeText(cxt, text, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Stores 2 for landscape and 1 for portrait or square, the codes getScreenOrientation returns
     * while lock_screen is set.
     */
    public static void rememberScreenOrientation(Activity act)
    {
        if (Build.VERSION.SDK_INT >= 18)
        {
            Display getOrient = act.getWindowManager().getDefaultDisplay();
            int orientation = Configuration.ORIENTATION_PORTRAIT;
            if (getOrient.getWidth() != getOrient.getHeight() && getOrient.getWidth() >= getOrient.getHeight())
            {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
            TextDriveApplication.preferences.edit().putInt("last_orientation", orientation).apply();
        }
    }

    public static int getScreenOrientation(Activity act)
    {
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if (Build.VERSION.SDK_INT >= 18)
        {
            // With lock_screen set, the stored value is returned without measuring, so the
            // orientation stays as last remembered.
            if (TextDriveApplication.preferences.getBoolean("lock_screen", false)) return TextDriveApplication.preferences.getInt("last_orientation", Configuration.ORIENTATION_PORTRAIT);
            Display getOrient = act.getWindowManager().getDefaultDisplay();
            orientation = Configuration.ORIENTATION_UNDEFINED;
            // Example: a 1080×1920 display is portrait, 1920×1080 is landscape and equal sides are
            // square. The result is stored for later locked calls.
            if (getOrient.getWidth() == getOrient.getHeight())
            {
                orientation = Configuration.ORIENTATION_SQUARE;
            }
            else
            {
                if (getOrient.getWidth() < getOrient.getHeight())
                {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                }
                else
                {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
            TextDriveApplication.preferences.edit().putInt("last_orientation", orientation).apply();
            return orientation;
        }
        else
            orientation = TextDriveApplication.preferences.getInt("last_orientation", Configuration.ORIENTATION_PORTRAIT);

        return orientation;
    }

    public static List<View> getAllChildren(View v)
    {
        // A non-group view is returned as a one-item list, which ends the recursion.
        if (!(v instanceof ViewGroup))
        {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }
        ArrayList<View> result = new ArrayList<View>();
        ViewGroup vg = (ViewGroup) v;
        // Only leaf views are collected, depth first in child order. Group views themselves,
        // including v, are left out, and an empty group yields an empty list.
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View child = vg.getChildAt(i);
            List<View> viewArrayList = new ArrayList<View>();
            viewArrayList.addAll(getAllChildren(child));
            result.addAll(viewArrayList);
        }
        return result;
    }
}
