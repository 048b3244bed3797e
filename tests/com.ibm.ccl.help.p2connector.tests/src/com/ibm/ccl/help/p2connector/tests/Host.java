/*
 * Copies the first built host product found under the products folder into a new temporary
 * directory. It then starts that copy through the Equinox launcher jar as a separate Java process
 * running P2App, so a test can check which files the command-line runs leave under the copy's
 * root. The constructor fills root, which both p2App and has resolve their paths against.
 */
package com.ibm.ccl.help.p2connector.tests;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A copy of the built host installation, started as a user starts it.
 */
class Host {
	final File root;

	Host() throws IOException {
		File products = new File("../../host/target/products/com.ibm.ccl.help.p2connector.host/linux/gtk");
		// Takes whichever entry listFiles returns first, so the folder is expected to hold one
		// product. An empty folder makes the index throw, and a missing folder gives a null array.
		Path built = products.listFiles()[0].toPath();
		root = Files.createTempDirectory("host").toFile();
		try (Stream<Path> files = Files.walk(built)) {
			// Files.walk yields each directory before its contents, so parent folders exist before
			// their files are copied. The start folder itself maps to an empty relative path,
			// which REPLACE_EXISTING lets it copy onto the already created temporary root.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, root.toPath().resolve(built.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Runs P2App with the arguments and waits for it to end.
	 */
	void p2App(String... args) throws Exception {
		// The launcher jar's name carries a version suffix, so it is found by prefix within the
		// copy's plugins folder.
		File launcher = new File(root, "plugins").listFiles((dir, name) -> name.startsWith("org.eclipse.equinox.launcher_"))[0];
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-jar",
				launcher.getPath(), "-nosplash", "-consoleLog", "-application", "com.ibm.ccl.help.p2connector.P2App"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(root).inheritIO().start();
		// Fails the run if it lasts more than 120 seconds or exits with a non-zero status.
		if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0)
			throw new IllegalStateException("P2App failed: " + command);
	}

	boolean has(String path) {
		return new File(root, path).exists();
	}
}
