/*
 * Chooses one of three localized name strings according to the locale flags in Preferences,
 * falling back to the English text when the preferred one is blank.
 */
package sollerix.lib;

import sollerix.lib.settings.Preferences;

public abstract class LocalizedStringResolver {
	
	protected String trim(String s) {
		return (s == null) ? "" : s.trim();
	}
	
	public String resolve(String nameGr, String nameEn, String nameFr) {
		return resolveWithDefault(nameGr, nameEn, nameFr, "");
	}
	
	/**
	 * All inputs are trimmed first, so null and whitespace-only values count as empty. Greek is
	 * tested before French and German, and any other locale prefers English, then Greek. For
	 * example, a blank English name and a Greek name "X" give "X". The fallback itself can still
	 * be "".
	 */
	public String resolveWithDefault(String nameGr, String nameEn, String nameFr, String defaultName) {
		nameGr = trim(nameGr);
		nameEn = trim(nameEn);
		nameFr = trim(nameFr);
		defaultName = trim(defaultName);
		if (Preferences.isGreekLocale()) {
			if (nameGr.length() != 0)
				return nameGr;
			else 
				return nameEn;
		} else if (Preferences.isFrenchLocale()) {
			if (nameFr.length() != 0)
				return nameFr;
			else
				return nameEn;
		} else if (Preferences.isGermanLocale()) {
			if (defaultName.length() != 0)
				return defaultName;
			else
				return nameEn;
		} else {
			if (nameEn.length() != 0)
				return nameEn;
			else
				return nameGr;
		}		
	}
}
