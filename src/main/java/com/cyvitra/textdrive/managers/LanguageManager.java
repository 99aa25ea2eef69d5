/*
 * Keeps the app language tag in shared preferences and applies a chosen language to a context's
 * resources. The singleton's constructor runs initLanguage, which seeds "app_lang_tag" from the
 * device language only while no tag is stored; updateLocaleResources applies whatever tag the
 * caller passes.
 */
package com.cyvitra.textdrive.managers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.cyvitra.textdrive.TextDriveApplication;

import java.util.Locale;

public class LanguageManager
{
	private Locale newLocal = null;

	private static LanguageManager instance;

	private LanguageManager()
	{
		initLanguage();
	}

	public static LanguageManager getInstance()
	{
		if (instance == null)
		{
			instance = new LanguageManager();
		}
		return instance;
	}

	public void initLanguage()
	{
		// getDisplayLanguage names the language in the default locale's own language, so a Dutch
		// device gives "Nederlands", lowercased here to "nederlands".
		final String deviceLang = Locale.getDefault().getDisplayLanguage().toLowerCase();
		final String appLang = TextDriveApplication.preferences.getString("app_lang_tag", "null");

		// The literal "null" is the preference default and means no tag yet; an existing tag is
		// never overwritten.
		if (appLang.equals("null")
				&& (deviceLang.equals("nederlands") || deviceLang.equals("dutch") || deviceLang.equals("nl") || deviceLang
						.equals("nl-nl")))
		{
			TextDriveApplication.preferences.edit().putString("app_lang_tag", "nl").apply();
		}
		else
		{
			if (appLang.equals("null"))
			{
				TextDriveApplication.preferences.edit().putString("app_lang_tag", "en").apply();
			}
		}
	}

	public void updateLocaleResources(Context context, String lang)
	{
		newLocal = new Locale(lang);

		Resources resources = context.getResources();

		Configuration config = resources.getConfiguration();
		config.setLocale(newLocal);
		resources.updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
}
