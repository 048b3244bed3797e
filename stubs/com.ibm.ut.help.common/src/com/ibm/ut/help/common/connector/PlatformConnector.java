/*
 * Stand-in for the maker's help library: only what the p2 connector calls.
 */
package com.ibm.ut.help.common.connector;

/**
 * How the help system is deployed; it runs as a web application (WAR) when the system property
 * "com.ibm.ut.help.war" is "true".
 */
public class PlatformConnector {
	public static boolean isWAR() {
		return Boolean.getBoolean("com.ibm.ut.help.war");
	}
}
