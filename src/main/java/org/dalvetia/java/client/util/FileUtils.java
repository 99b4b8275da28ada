package org.dalvetia.java.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {

	/**
	 * Copies everything from input to output, then closes both, also when the copy fails.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		try {
			IOUtils.copy(input, output);
		}finally {
			try {
				input.close();
			}finally {
				output.close();
			}
		}
	}
}
