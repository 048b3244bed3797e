/*
 * Stand-in for the maker's help library: only what the p2 connector calls.
 */
package com.ibm.ut.help.common.prefs;

/**
 * The help system's settings; debug output is on when the system property
 * "com.ibm.ut.help.debug" is "true".
 */
public class Preferences {
	public static boolean isDebug() {
		return Boolean.getBoolean("com.ibm.ut.help.debug");
	}
}
