/*
 * Wraps an Android TextToSpeech engine. The Context constructor starts the engine with this object
 * as its init listener, onInit sets the language from preferences, and speakOut queues text only
 * after initialization has finished. initDone is shared between the engine callback and the worker
 * threads that speakOut starts, which poll it every 100 ms. reset shuts the engine down and builds
 * a new one, clearing initDone so pending speakers wait again. The language lookup reads the
 * engine of TextDriveApplication.ttsManager rather than this object's own, so that shared instance
 * must exist.
 */
package com.cyvitra.textdrive.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.cyvitra.textdrive.TextDriveApplication;
import com.cyvitra.textdrive.misc.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class TTSManager implements TextToSpeech.OnInitListener {

    public TextToSpeech tts = null;
    private Context context;
    /**
     * volatile so the polling threads see the value written in onInit.
     */
    private volatile Boolean initDone = false;

    /**
     * Leaves tts and context null; only the Context constructor starts an engine.
     */
    public TTSManager(){

    }

    public TTSManager(Context context){
        this.context = context;
        tts = new TextToSpeech(context, this);
        Utilities.print("created TTS");
    }

    public void reset(){
        initDone = false;
        tts.shutdown();
        tts = new TextToSpeech(context, this);
    }

    public void speakOut(final String msg) {

        Utilities.print("speakOut");

        // Each call gets its own thread, so threads that are waiting together all resume when
        // initDone flips, and the order in which they queue their text is not fixed.
        new Thread(new Runnable() {
            @Override
            public void run() {

                while(!initDone){
                    try{
                        Thread.sleep(100);
                    } catch(Exception e){
                        Utilities.print(e.toString());
                    }
                }

                speakWaiter(msg);
            }
        }).start();
    }

    private void speakWaiter(String text){
        Utilities.print("speakWaiter");

        // Any index other than 0 or 1 gives 1.5, and a non-numeric value throws
        // NumberFormatException on the worker thread.
        int speedIndex = Integer.parseInt(TextDriveApplication.preferences.getString("tts_speed", "1")); // "0 0.65, 1 1, 2 1.5
        if(speedIndex == 0)
            tts.setSpeechRate(0.65f);
        else if(speedIndex == 1)
            tts.setSpeechRate(1.0f);
        else
            tts.setSpeechRate(1.5f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // QUEUE_ADD appends behind any speech in progress instead of cutting it off; the
            // four-argument form needs API 21, with "tdtts" as the utterance id.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "tdtts");
        } else{
            tts.speak(text,TextToSpeech.QUEUE_ADD,null);
        }

    }

    @Override
    public void onInit(int status) {

        Utilities.print("onInit");
        // initDone is set to true at the end whatever the outcome, so waiting threads go on to
        // speak even after a failed init.
        initDone = false;
        if(status == TextToSpeech.SUCCESS) {

            Locale locale = getTTSLangFromPref();
            int result = tts.setLanguage(locale);
            if(result == TextToSpeech.LANG_MISSING_DATA) {

                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                // Needed because startActivity is called from a Context that may not be an
                // Activity.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installIntent);
            } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                checkLanguageWaiter();
            }

        } else {
            String err = String.valueOf(status);
            Utilities.print("TTS Init failed! " + err);
        }

        Utilities.print("onInit Done");
        initDone = true;
    }

    private void checkLanguageWaiter(){

    }

    public Locale getTTSLangFromPref(){
        try{

            // "NULL" marks a language that was never chosen; the first read stores the device
            // default in lowercase, for example "en_us", and returns it.
            String localeString = TextDriveApplication.preferences.getString("tts_local_language", "NULL");
            if(localeString.equals("NULL")){
                // Fill in data
                TextDriveApplication.preferences.edit().putString("tts_local_language", Locale.getDefault().toString().toLowerCase()).apply();
                return Locale.getDefault();

            } else{

                ArrayList<Locale> allLangLocale = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    allLangLocale = new ArrayList<>(TextDriveApplication.ttsManager.getOrderedLocaleList());
                } else{
                    allLangLocale.add(TextDriveApplication.ttsManager.tts.getLanguage());
                }
                // Try and find match
                for(int i=0; i<allLangLocale.size(); i++){
                    Locale lang = allLangLocale.get(i);
                    // A one-element list whose locale prints as empty falls back to the device
                    // default.
                    if(allLangLocale.size() == 1){
                        if(lang.toString().toLowerCase().equals("")){
                            return Locale.getDefault();
                        }
                    }
                    // Matches case-insensitively on Locale.toString, so a stored "en_us" matches
                    // en_US; with no match, or after an exception, the method returns null.
                    if(lang.toString().toLowerCase().equals(localeString.toLowerCase())){
                        return lang;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<Locale> getOrderedLocaleList(){

        try {
            ArrayList<Locale> toRet = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Set<Locale> set = tts.getAvailableLanguages();
                // Returns null below API 21 or when the engine reports no languages; otherwise it
                // returns the languages sorted with LocaleComparator.
                if(set.size() > 0){
                    toRet = new ArrayList<>(set);
                    Collections.sort(toRet, new LocaleComparator());
                }
            }
            return toRet;
        } catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
