package com.ibm.ccl.help.p2connector;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The plug-in's translatable strings, from messages.properties and its locale variants.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.ccl.help.p2connector.messages"; //$NON-NLS-1$

	public static String getString(String key) {
		return getString(key, Locale.getDefault());
	}

	/**
	 * @return the string for the key in the locale, or the key between '!' when there is none
	 */
	public static String getString(String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, locale, Messages.class.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getStringFormat(String key, Object arg, Locale locale) {
		return MessageFormat.format(getString(key, locale), arg);
	}
}
