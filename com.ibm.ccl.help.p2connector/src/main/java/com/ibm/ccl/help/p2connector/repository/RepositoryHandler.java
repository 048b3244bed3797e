package com.ibm.ccl.help.p2connector.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the files of a published repository.
 */
public class RepositoryHandler {

	/**
	 * Copies the file to the stream as it is; the stream is left open.
	 * 
	 * @return the number of bytes written
	 */
	public static int writeFile(File file, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return (int) in.transferTo(out);
		}
	}
}
