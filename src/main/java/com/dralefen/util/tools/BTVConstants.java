package com.dralefen.util.tools;

import java.io.File;

import com.dralefen.util.logger.BTVLogger;

/**
 * BTVConstants.
 * <p/>
 * Values shared by the BTV utilities.
 */
public class BTVConstants {
	/**
	 * The program's logger, set by BTVLogger.main().
	 */
	public static BTVLogger Logger;
	/**
	 * The system's line separator.
	 */
	public static final String LINE_BRK = System.lineSeparator();
	/**
	 * The system's file name separator.
	 */
	public static final String SEP = File.separator;
}
