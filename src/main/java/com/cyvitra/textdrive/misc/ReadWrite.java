/*
 * Saves a PreferenceState to a private app file and loads it back, using Java serialization. write
 * names the file after the snapshot's current_preset, so a snapshot of preset "2" goes to "2.srl",
 * and read takes the preset name to find that same file. I/O and format errors are caught and
 * printed, and read then returns null.
 */
package com.cyvitra.textdrive.misc;

import android.content.Context;

import com.cyvitra.textdrive.activities.TextDriveMain;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class ReadWrite {

    /**
     * If this is null when read runs, read replaces it with the live main activity and keeps that
     * for later calls.
     */
    private Context ctx;

    public ReadWrite(Context context){
        ctx = context;
    }

    /**
     * Replaces any existing file for that preset; a failure is printed and never reaches the
     * caller.
     */
    public void write(PreferenceState preferenceState) {
        String filename = preferenceState.current_preset+".srl";
        try {
            FileOutputStream fileOutputStream = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(preferenceState);
            objectOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the file is missing or unreadable, when it holds something other than a
     * PreferenceState, or when there is neither a context nor a live main activity.
     */
    public PreferenceState read(String preset) {
        String filename = preset+".srl";
        PreferenceState preferenceState = null;
        FileInputStream fileInputStream = null;
        try {
            if(ctx!=null) {
                fileInputStream = ctx.openFileInput(filename);
            } else {
                if (TextDriveMain.Instance==null)
                    return null;
                ctx = TextDriveMain.Instance;
                fileInputStream = ctx.openFileInput(filename);
            }

            if(fileInputStream == null) return null;

            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            Object object = objectInputStream.readObject();
            objectInputStream.close();
            if(object!=null) {
                if (object instanceof PreferenceState)
                    preferenceState = (PreferenceState) object;
            }
        } catch (StreamCorruptedException e){
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e){
            e.printStackTrace();
        } finally {
            // Also closes the file when reading it failed part-way.
            try { if (fileInputStream != null) fileInputStream.close(); } catch (IOException e) {}
        }
        return preferenceState;
    }
}
