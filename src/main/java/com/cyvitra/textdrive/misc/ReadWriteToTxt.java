/*
 * Keeps a history of notification texts in the app-private file notifHistory.txt as one string,
 * with entries joined by "!~". The constructor loads the file into fileData and into
 * allNotifHistory, a list of trimmed entries. It also stores their number in the
 * notification_history_counter preference. writeToFile, removeFromFile and clearFile then change
 * the file and fileData, and where they apply the list and the counter, together. The constructor
 * must finish before other methods run, since allNotifHistory stays null until then.
 */
package com.cyvitra.textdrive.misc;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.cyvitra.textdrive.TextDriveApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ReadWriteToTxt
{
    /**
     * Number of newest entries that removeFromFile keeps, counted against the stored counter;
     * older ones are dropped whenever any entry is removed.
     */
    final int countForOldNotification = 50;
    /**
     * In-memory copy of the whole file, separators included. writeToFile writes this plus the new
     * entry as the full file, so it must match the file or entries are lost.
     */
    String fileData = "";
    /**
     * Trimmed entries used for duplicate checks; null until the constructor has read the file.
     */
    ArrayList<String> allNotifHistory = null;
    private Context context = null;
    private String fileName = null;

    public ReadWriteToTxt(Context context)
    {
        this.context = context;
        this.fileName = "notifHistory.txt";
        File file = context.getFileStreamPath("notifHistory.txt");
        try
        {
            // Creating an empty file first lets readFromFile open it on the first run instead of
            // failing with FileNotFoundException.
            if (!file.exists()) file.createNewFile();
            fileData = readFromFile();
            int entryCount = 0;
            // Example: "a!~b!~" splits into "a" and "b", because split drops trailing empty
            // strings. An empty middle piece from "a!~!~b" is skipped below and not counted.
            String spl[] = fileData.split("!~");
            allNotifHistory = new ArrayList<>();
            for (int x=0; x<spl.length; x++)
            {
                if (!spl[x].equals(""))
                {
                    entryCount++;
                    allNotifHistory.add(spl[x].trim());
                }
            }
            // The counter is reset to the number of entries the file actually holds each time an
            // instance is made.
            TextDriveApplication.preferences.edit().putInt("notification_history_counter", entryCount).apply();
        }
        catch (FileNotFoundException e)
        {
            Log.e("login activity", "File not found: " + e.toString());
        }
        catch (IOException e)
        {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
    }

    /**
     * The history is wiped only on API 23 and up, and only when exactly one notification of this
     * app is active; older versions never clear here.
     */
    public void CheckIfToClear()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            StatusBarNotification[] notifications = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
            if (notifications.length == 1)
            {
                try
                {
                    clearFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean writeToFile(String data, boolean addToArChive)
    {
        try
        {
            // Duplicates are found by trimmed comparison, so "hi " is rejected after "hi".
            // Exceptions below are logged or ignored and true is still returned, so true only
            // means the entry was neither a duplicate nor empty.
            if (isExist(data)) return false;
            if (data.equals("")) return false;
            String total = "";
            // Example: fileData "a" and data "b" give "a!~b". An empty fileData avoids a leading
            // separator.
            if (fileData.equals("")) total = data;
            else
                total = fileData + "!~" + data;
            // MODE_PRIVATE replaces the file, so the full joined history is written each time, not
            // just the new entry.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, context.MODE_PRIVATE));
            outputStreamWriter.write(total);
            outputStreamWriter.close();
            fileData = total;
            // With false, only the file and fileData change. removeFromFile relies on this to
            // rewrite the file without touching the list or the counter.
            if (addToArChive)
            {
                TextDriveApplication.preferences.edit().putInt("notification_history_counter", TextDriveApplication.preferences.getInt("notification_history_counter", 0) + 1).apply();
                allNotifHistory.add(data.trim());
            }
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        catch (Exception ex) {}
        return true;
    }

    public boolean isExist(String data)
    {
        for (int x=0; x<allNotifHistory.size(); x++)
        {
            if (allNotifHistory.get(x).trim().equals(data.trim())) return true;
        }
        return false;
    }

    public String readFromFile()
    {
        try
        {
            InputStream inputStream = context.openFileInput(fileName);
            if (inputStream != null)
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line breaks, so a multi-line entry comes back joined into one
                // line.
                while ((receiveString = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                // Besides returning the text, this overwrites fileData. On a read error the
                // previous fileData is returned unchanged.
                fileData = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.e("login activity", "File not found: " + e.toString());
        }
        catch (IOException e)
        {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return fileData;
    }

    /**
     * Empties the list, fileData and the counter preference and truncates the file.
     */
    public void clearFile() throws IOException
    {
        try
        {
            allNotifHistory.clear();
            fileData = "";
            TextDriveApplication.preferences.edit().putInt("notification_history_counter", 0).apply();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, context.MODE_PRIVATE));
            outputStreamWriter.write("");
            outputStreamWriter.close();
        }
        catch (Exception ex) {}
    }

    public void removeFromFile(String data)
    {
        if (isExist(data))
        {
            allNotifHistory.remove(data.trim());
            // The file is re-read so the rebuild works from its current contents rather than from
            // a possibly stale fileData.
            fileData = readFromFile();
            int entryCount = TextDriveApplication.preferences.getInt("notification_history_counter", 0);
            String spl[] = fileData.split("!~");
            int newCount = 0;
            String total = "";
            for (int x=0; x<spl.length; x++)
            {
                // keep only the newest entries beyond the old-notification limit
                int firstKeptIndex = entryCount - countForOldNotification;
                // Example: counter 60 gives firstKeptIndex = 10, so indexes 0 to 9 are dropped and
                // the newest 50 stay. With counter 50 or less, it is 0 or less and every entry is
                // kept.
                if(x >= firstKeptIndex || firstKeptIndex <= 0)
                {
                    // Example: "a!~b!~c" minus "b" gives total "a!~c!~". The trailing separator
                    // leaves an empty piece on later splits, and those pieces are skipped.
                    if (!spl[x].equals(data) && !spl[x].equals(""))
                    {
                        newCount++;
                        total += spl[x] + "!~";
                    }
                }
            }

            TextDriveApplication.preferences.edit().putInt("notification_history_counter", newCount).apply();
            // Cleared so that writeToFile writes total as the whole file instead of appending it
            // to the old text.
            fileData = "";
            // false keeps the counter at newCount rather than adding one. writeToFile skips an empty
            // total, so removing the last entry empties the file through clearFile.
            if (!total.equals("")) writeToFile(total, false);
            else
                try
                {
                    clearFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
    }
}
