package com.dralefen.util.tools;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * BTVTools.
 * <p/>
 * Static helpers used by the BTV utilities.
 */
public class BTVTools {
	/**
	 * Returns the folder that a class was loaded from: the folder holding its
	 * jar, or the class folder itself.
	 * 
	 * @param klass
	 *            Class whose code source is looked up, ie: BTVLogger.class
	 * @return the base directory of the application
	 */
	public static File getBaseDir(Class klass) {
		File codeSource = FileUtils.toFile(klass.getProtectionDomain().getCodeSource().getLocation());
		// A jar's location is a file, so its folder is returned. A class folder is returned as it
		// is.
		return codeSource.isFile() ? codeSource.getParentFile() : codeSource;
	}

	/**
	 * @param s
	 *            the string to check
	 * @return true when s is not null and not blank
	 */
	public static boolean valid(String s) {
		// A whitespace-only string counts as not valid.
		return s != null && !s.trim().isEmpty();
	}

	/**
	 * To fixed length: pads s with spaces, or cuts it, to exactly length
	 * characters. A null s is taken as empty.
	 * 
	 * @param s
	 *            the string to fit
	 * @param length
	 *            the length of the result
	 * @return s at exactly length characters
	 */
	public static String tfl(String s, int length) {
		String value = s == null ? "" : s;
		// tfl("INFO", 6) gives "INFO  " and tfl("NOTICE!", 6) gives "NOTICE". A negative length
		// makes substring throw.
		if (value.length() >= length)
			return value.substring(0, length);
		return value + " ".repeat(length - value.length());
	}

	/**
	 * @param x
	 *            the exception object
	 * @return the whole stack trace as printStackTrace() prints it
	 */
	public static String getStacktraceFromException(Exception x) {
		StringWriter stacktrace = new StringWriter();
		// StringWriter holds the whole trace in memory, so nothing needs closing.
		x.printStackTrace(new PrintWriter(stacktrace));
		return stacktrace.toString();
	}

	/**
	 * @param items
	 *            the items to list
	 * @return a new ArrayList holding the items in order
	 */
	public static ArrayList<String> toArrayList(String[] items) {
		// Copied because Arrays.asList returns a fixed-size list. A null array throws.
		return new ArrayList<String>(Arrays.asList(items));
	}
}
