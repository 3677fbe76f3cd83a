package mk.abix.promotioninmotion.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

import mk.abix.promotioninmotion.adapter.LanguageAdapter;

public class LocaleUtilities {

	/**
	 * Preference "language" 0 selects en_GB and 1 selects mk_MK. Any other value falls back to
	 * en_GB. Sets both the JVM default and the app resources' locale.
	 */
	public static void setDefaultLocale(Context context) {
		final int selectedLanguage = getDefaultLanguage(context);
		Locale locale = new Locale("en", "GB");

		switch (selectedLanguage) {
		case LanguageAdapter.LANGUAGE_ENGLISH:
			locale = new Locale("en", "GB");
			break;
		case LanguageAdapter.LANGUAGE_MACEDONIAN:
			locale = new Locale("mk", "MK");
			break;
		}

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, null);
	}

	private static int getDefaultLanguage(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"language", LanguageAdapter.LANGUAGE_ENGLISH);
	}

}
