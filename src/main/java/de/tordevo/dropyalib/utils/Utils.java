/*
 * A static helper that copies one file into another through an 8 KB buffer.
 */
package de.tordevo.dropyalib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Copies the file's bytes; a failure is only logged.
	 */
	public static void copy(File src, File dst) {
		try {
			InputStream in = new FileInputStream(src);
			try {
				// FileOutputStream creates or truncates dst; the nesting closes out before in.
				OutputStream out = new FileOutputStream(dst);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
