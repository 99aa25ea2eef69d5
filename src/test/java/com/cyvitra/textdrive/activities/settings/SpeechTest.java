/*
 * Tests the Speech settings screen against a text-to-speech engine whose voices are added before
 * each test. The language list is built from the engine's available languages, and picking one
 * sets it on the engine. The speed setting appears as the rate in the engine's parameters. A
 * custom shadow registered through @Config makes the available languages follow the added voices.
 */
package com.cyvitra.textdrive.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.preference.ListPreference;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@Config(shadows = SpeechTest.EngineLanguages.class)
public class SpeechTest extends SettingsScreenTest {

    /**
     * The device's TTS engine: its languages are those of its voices, as on Android.
     */
    @Implements(TextToSpeech.class)
    public static class EngineLanguages extends ShadowTextToSpeech {
        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            // Collects each voice's locale into a set, so two voices with one locale yield one
            // language.
            Set<Locale> languages = new HashSet<>();
            for (Voice voice : getVoices()) {
                languages.add(voice.getLocale());
            }
            return languages;
        }
    }

    private final Locale dutch = new Locale("nl", "NL");

    @Before
    public void engineHasVoices() {
        for (Locale locale : new Locale[]{dutch, Locale.US}) {
            // The language tag serves as the voice name, the two 300s are quality and latency, and
            // false means no network connection is required.
            ShadowTextToSpeech.addVoice(new Voice(locale.toLanguageTag(), locale, 300, 300, false, new HashSet<>()));
        }
    }

    @Test
    public void languageListComesFromEngineAndPickingOneSetsIt() {
        Speech speech = open(2);
        ListPreference language = speech.findPreference("language");
        // The entries appear as each locale's own display name, English first, so the value "1"
        // below picks Dutch.
        assertEquals("[English (United States), Nederlands (Nederland)]", Arrays.toString(language.getEntries()));
        language.setValue("1");
        idle();
        assertEquals(dutch, shadowOf(TextDriveApplication.ttsManager.tts).getCurrentLanguage());
        // The stored tag is lower case, with an underscore between language and country.
        assertEquals("nl_nl", TextDriveApplication.preferences.getString("tts_local_language", ""));
        assertEquals(speech.getString(R.string.tts_changed_popup), popupText());
    }

    @Test
    public void speedSettingSetsSpeechRate() throws InterruptedException {
        Speech speech = open(2);
        TextToSpeech tts = TextDriveApplication.ttsManager.tts;
        // Reports successful initialisation to the app's listener before anything is spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ((ListPreference) speech.findPreference("tts_speed")).setValue("0");
        TextDriveApplication.ttsManager.speakOut("Hello");
        // The spoken text may not be set by the time speakOut returns, so the loop polls up to 50
        // times at 100 ms each, about 5 seconds in all.
        for (int i = 0; i < 50 && shadowOf(tts).getLastSpokenText() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Hello", shadowOf(tts).getLastSpokenText());
        // The rate is read by reflection from the engine's private mParams bundle. Speed value "0"
        // is expected to give a rate of 65.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(65, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }
}
