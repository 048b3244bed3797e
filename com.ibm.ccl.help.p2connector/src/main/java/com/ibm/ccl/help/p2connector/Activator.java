/*
 * Keeps the OSGi bundle context from start until stop, so other classes can look up services
 * through getContext. It also writes messages to the platform log, each as a Status with a
 * severity, this plug-in's id and an optional exception.
 */
package com.ibm.ccl.help.p2connector;

import com.ibm.ut.help.common.prefs.Preferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: keeps the bundle context and writes to the platform log.
 */
public class Activator implements BundleActivator {
	public static final String PLUGIN_ID = "com.ibm.ccl.help.p2connector"; //$NON-NLS-1$
	public static final IStatus OK_STATUS = Status.OK_STATUS;
	public static final IStatus CANCEL_STATUS = Status.CANCEL_STATUS;

	/**
	 * Null before start and after stop, so getContext also returns null then.
	 */
	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}

	/**
	 * Logged only when the help system's debug setting is on.
	 */
	public static void logDebug(String message) {
		if (Preferences.isDebug()) {
			// Debug output is logged at INFO severity; no separate debug severity is used.
			log(IStatus.INFO, message, null);
		}
	}

	public static void logWarning(String message) {
		log(IStatus.WARNING, message, null);
	}

	public static void logError(String message) {
		log(IStatus.ERROR, message, null);
	}

	public static void logError(String message, Throwable e) {
		log(IStatus.ERROR, message, e);
	}

	private static void log(int severity, String message, Throwable e) {
		// The log is fetched on each call rather than cached.
		Platform.getLog(Activator.class).log(new Status(severity, PLUGIN_ID, message, e));
	}
}
