package com.dralefen.util.logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.dralefen.util.tools.BTVTools;

/**
 * BTVLogLevel.
 * <p/>
 * The levels of BTVLogger, from the most granular to the most severe: DEBUG,
 * INFO, NOTICE, WARN, ERROR.
 */
public enum BTVLogLevel {
	/**
	 * The declaration order is the severity order, and every comparison below uses ordinal(), so a
	 * new level must go in at its severity position.
	 */
	DEBUG, INFO, NOTICE, WARN, ERROR;

	/**
	 * Length of the longest level name, NOTICE.
	 */
	private static final int LONGEST_NAME_LENGTH = 6;

	/**
	 * @return the name padded with spaces to the longest name's length, so that
	 *         the message text lines up
	 */
	public String getPaddedName() {
		// Pads to 6 characters, so "INFO" becomes "INFO  " and "NOTICE" stays as it is.
		return BTVTools.tfl(name(), LONGEST_NAME_LENGTH);
	}

	/**
	 * @param level
	 *            the level to compare with
	 * @return true when this level is as severe as level or more severe
	 */
	public boolean isMoreSevereOrEqualTo(BTVLogLevel level) {
		return ordinal() >= level.ordinal();
	}

	/**
	 * @param level
	 *            the level to compare with
	 * @return true when this level is less severe than level
	 */
	public boolean isMoreGranularThan(BTVLogLevel level) {
		return ordinal() < level.ordinal();
	}

	/**
	 * @return the levels from ERROR down to DEBUG
	 */
	public static List<BTVLogLevel> getListStartingWithMostSevere() {
		// Copied into an ArrayList so the caller gets a list it can resize.
		List<BTVLogLevel> levels = new ArrayList<BTVLogLevel>(Arrays.asList(values()));
		Collections.reverse(levels);
		return levels;
	}
}
