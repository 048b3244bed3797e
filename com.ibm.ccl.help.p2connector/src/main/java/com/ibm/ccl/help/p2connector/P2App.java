/*
 * Runs as an Equinox application that reads the platform command line and then installs or removes
 * help categories through P2Agent. The arguments are scanned in one pass, with each flag consuming
 * the argument after it. A single operation is then dispatched with the platform locale and a
 * no-op progress monitor.
 */
package com.ibm.ccl.help.p2connector;

import com.ibm.ccl.help.p2connector.util.URIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * This is just a convenience class to allow this plugin to run a customized
 * installCategories / uninstallCategories operations.
 */
public class P2App implements IApplication {

	/**
	 * This method takes params from the command line to determine if the
	 * application should be doing an install, an uninstall and what repository
	 * it should be doing these operations against. It will do either a default
	 * installCategories or a default uninstallCategories, with a specified
	 * repository.
	 * 
	 * @param context
	 * @throws java.lang.Exception
	 * @return
	 */
	public Object start(IApplicationContext context) throws Exception {
		String[] args = Platform.getCommandLineArgs();
		String op = "installCategories";
		List<String> categories = new ArrayList<String>();
		String repository = null;
		// Flags are matched case-insensitively, and a flag given as the last argument is ignored.
		// If both category flags appear, the later one wins. For example, -uninstallCategories a,b
		// -repo r gives uninstallCategories with categories [a, b].
		for (int a = 0; a < args.length; a++) {
			if (args[a].equalsIgnoreCase("-installCategories")
					&& a < args.length - 1) {
				op = "installCategories";
				a++;
				categories = Arrays.asList(args[a].split(","));
			}
			else if (args[a].equalsIgnoreCase("-uninstallCategories")
					&& a < args.length - 1) {
				op = "uninstallCategories";
				a++;
				categories = Arrays.asList(args[a].split(","));
			}
			else if (args[a].equalsIgnoreCase("-repo") && a < args.length - 1) {
				a++;
				repository = args[a];
			}
		}
		// Nothing runs without -repo. With -repo alone, the default install runs with an empty
		// category list. Removal also requires -repo, even though only the install call passes the
		// repository on.
		if (op.equals("installCategories") && repository != null) {
			P2Agent.installCategories(URIUtil.toURI(repository), categories,
					new NullProgressMonitor(), Locale.forLanguageTag(Platform.getNL().replace('_', '-')));
		} else if (op.equals("uninstallCategories") && repository != null) {
			P2Agent.removeCategories(categories,
					new NullProgressMonitor(), Locale.forLanguageTag(Platform.getNL().replace('_', '-')));
		}

		// EXIT_OK is returned even when no operation ran.
		return IApplication.EXIT_OK;
	}

	/**
	 * Unused.
	 * 
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
	}

}
