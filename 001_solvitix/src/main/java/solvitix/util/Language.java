/*
 * Reads designer texts from one resource bundle that is loaded once for the default locale. A
 * missing key is logged as a warning and the key itself is returned. For texts with parameters, a
 * pattern that MessageFormat rejects is handled the same way. Either way the caller gets a string.
 */
package solvitix.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import palio.application.log.CommonsLogger;

/**
 * Teksty projektanta (paczka solvitix/text/designer); brakujacy klucz zwraca sam klucz.
 */
public class Language {
	private final static String BUNDLE = "solvitix/text/designer";
	/**
	 * Loaded when the class is initialised, for the default locale at that time.
	 */
	private final static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);

	public static String getText(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException ex) {
			warn("bundle-missing", key);
			return key;
		}
	}

	public static String getText(String key, String... parameters) {
		try {
			// Each parameter fills the placeholder with its index, {0} taking the first.
			return MessageFormat.format(bundle.getString(key), (Object[]) parameters);
		} catch (MissingResourceException ex) {
			warn("bundle-missing", key);
		} catch (IllegalArgumentException ex) {
			// A malformed pattern is logged under its own warning kind, and the key is returned as
			// with a missing text.
			warn("bundle-invalid", key);
		}
		return key;
	}

	public static boolean hasText(String key) {
		// Lets callers choose between a type-specific key and a generic key without logging a
		// missing-key warning.
		return bundle.containsKey(key);
	}

	private static void warn(String kind, String key) {
		CommonsLogger.getFeedbackLogger().log(Level.WARNING, kind,
				new String[] {BUNDLE + ':' + key, Locale.getDefault().toString()});
	}
}
