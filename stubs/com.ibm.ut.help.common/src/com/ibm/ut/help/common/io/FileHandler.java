/*
 * Stand-in for the maker's help library: only what the p2 connector calls.
 */
package com.ibm.ut.help.common.io;

import java.io.File;

/**
 * File helpers for locations as Eclipse writes them.
 */
public class FileHandler {
	private static final String CONFIG_DIR = "@config.dir";

	/**
	 * Turns a location such as "file:/x/y/", "@config.dir/../p2" or a plain path into a file
	 * path; "@config.dir" stands for the configuration area (osgi.configuration.area).
	 */
	public static String resolvePath(String location) {
		if (location.startsWith(CONFIG_DIR)) {
			String configArea = resolvePath(System.getProperty("osgi.configuration.area"));
			location = configArea + File.separator + location.substring(CONFIG_DIR.length());
		} else if (location.startsWith("file:")) {
			location = location.substring("file:".length());
		}
		return new File(location).toPath().normalize().toString();
	}

	/**
	 * Deletes a file or folder now; what can't be deleted now is deleted when the process ends.
	 */
	public static void deleteASAP(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteASAP(child);
			}
		}
		if (file.exists() && !file.delete()) {
			file.deleteOnExit();
		}
	}
}
