package com.ibm.ccl.help.p2connector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Packs a bundle folder as a jar and unpacks a jar into a folder.
 */
public class JarHandler {

	/**
	 * Writes the folder to the stream as a jar, its manifest first; the stream is left open.
	 * 
	 * @return the number of bytes written
	 */
	public static int writeNewJarOut(File dir, OutputStream out) throws IOException {
		final int[] count = new int[1];
		JarOutputStream jar = new JarOutputStream(new FilterOutputStream(out) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				count[0] += len;
			}

			public void write(int b) throws IOException {
				out.write(b);
				count[0]++;
			}
		});
		File manifest = new File(dir, JarFile.MANIFEST_NAME);
		if (manifest.isFile()) {
			addEntry(jar, manifest, JarFile.MANIFEST_NAME);
		}
		addFolder(jar, dir, "", manifest); //$NON-NLS-1$
		jar.finish();
		jar.flush();
		return count[0];
	}

	private static void addFolder(JarOutputStream jar, File dir, String prefix, File skip) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				addFolder(jar, file, prefix + file.getName() + '/', skip);
			} else if (!file.equals(skip)) {
				addEntry(jar, file, prefix + file.getName());
			}
		}
	}

	private static void addEntry(JarOutputStream jar, File file, String name) throws IOException {
		jar.putNextEntry(new JarEntry(name));
		try (InputStream in = new FileInputStream(file)) {
			in.transferTo(jar);
		}
		jar.closeEntry();
	}

	/**
	 * Unpacks the jar into the folder, creating it when missing.
	 */
	public static void extractJar(File jarFile, File dir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(jarFile))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					in.transferTo(out);
				}
			}
		}
	}
}
