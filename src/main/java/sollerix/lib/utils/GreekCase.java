/*
 * Upper-cases with the given or default locale, then decomposes to NFD so accents become separate
 * combining marks. It drops the marks that follow a Greek base letter and recomposes with NFC, so
 * marks kept on other letters join their letter again.
 */
package sollerix.lib.utils;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Upper-casing as done for Greek text: capitals carry no accents (tonos, dialytika)
 */
public class GreekCase {

	public static String toUpperGreek(String value) {
		return toUpperGreek(Locale.getDefault(), value);
	}

	/**
	 * Upper-cases the value and drops the accents of the Greek letters; other letters keep
	 * theirs.
	 */
	public static String toUpperGreek(Locale locale, String value) {
		if (value == null) {
			return null;
		}
		// Example: "ά" upper-cases to "Ά", and NFD splits it into Α plus a combining acute, which
		// is skipped, leaving "Α". "é" becomes "É", then E plus acute; that mark is kept, and NFC
		// turns it back into "É".
		String decomposed = Normalizer.normalize(value.toUpperCase(locale), Normalizer.Form.NFD);
		StringBuilder builder = new StringBuilder(decomposed.length());
		// base is the last non-mark character, so every mark stacked on one letter (dialytika with
		// tonos) is judged by that letter. It starts at 0, outside the Greek ranges, so a leading
		// mark is kept.
		char base = 0;
		for (int i = 0; i < decomposed.length(); i++) {
			char ch = decomposed.charAt(i);
			if (Character.getType(ch) == Character.NON_SPACING_MARK) {
				if (isGreek(base)) {
					continue;
				}
			} else {
				base = ch;
			}
			builder.append(ch);
		}
		return Normalizer.normalize(builder.toString(), Normalizer.Form.NFC);
	}

	private static boolean isGreek(char ch) {
		// These are the Greek and Coptic block and the Greek Extended block.
		return (ch >= '\u0370' && ch <= '\u03FF') || (ch >= '\u1F00' && ch <= '\u1FFF');
	}
}
