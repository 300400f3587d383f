package com.dralefen.util.logger;

import com.dralefen.util.tools.BTVConstants;

/**
 * BTVLoggerOptions.
 * <p/>
 * Options of a BTVLogger. Each setter returns this, so that they chain:
 * <p/>
 * new BTVLoggerOptions().setLogToMemory(false).setLevelToLogAt(BTVLogLevel.WARN);
 * <p/>
 * By default all four outputs are on, the console level is INFO, single
 * instance is off, log files expire after 7 days and source line numbers are
 * not shown.
 */
public class BTVLoggerOptions {
	/**
	 * Logs to System.out and memory at INFO, to no file, with no single
	 * instance.
	 */
	public static final BTVLoggerOptions SYSTEM_OUT_AND_MEMORY_INFO_LOGGER = new BTVLoggerOptions().setLogToCurrentFile(false)
			.setLogToHistoryFile(false);

	/**
	 * All four outputs are on until a setter turns them off.
	 */
	private boolean logToSystemOut = true;
	private boolean logToMemory = true;
	private boolean logToCurrentFile = true;
	private boolean logToHistoryFile = true;
	/**
	 * The least severe level that reaches System.out.
	 */
	private BTVLogLevel levelToLogAt = BTVLogLevel.INFO;
	private boolean singleInstance = false;
	/**
	 * The timeout and port stay at -1 until setSingleInstance sets them. A negative timeout means
	 * waiting forever.
	 */
	private int singleInstanceTimeout = -1;
	private int singleInstancePort = -1;
	private boolean showSourceLineNumbers = false;
	private int logExpireDays = 7;

	public boolean isLogToSystemOut() {
		return logToSystemOut;
	}

	/**
	 * Setters change this object in place, so chaining from SYSTEM_OUT_AND_MEMORY_INFO_LOGGER
	 * alters that shared constant for every user.
	 */
	public BTVLoggerOptions setLogToSystemOut(boolean logToSystemOut) {
		this.logToSystemOut = logToSystemOut;
		return this;
	}

	public boolean isLogToMemory() {
		return logToMemory;
	}

	public BTVLoggerOptions setLogToMemory(boolean logToMemory) {
		this.logToMemory = logToMemory;
		return this;
	}

	public boolean isLogToCurrentFile() {
		return logToCurrentFile;
	}

	public BTVLoggerOptions setLogToCurrentFile(boolean logToCurrentFile) {
		this.logToCurrentFile = logToCurrentFile;
		return this;
	}

	public boolean isLogToHistoryFile() {
		return logToHistoryFile;
	}

	public BTVLoggerOptions setLogToHistoryFile(boolean logToHistoryFile) {
		this.logToHistoryFile = logToHistoryFile;
		return this;
	}

	public BTVLogLevel getLevelToLogAt() {
		return levelToLogAt;
	}

	/**
	 * Only the System.out output is filtered by this level. Memory and file outputs keep every
	 * level.
	 */
	public BTVLoggerOptions setLevelToLogAt(BTVLogLevel levelToLogAt) {
		this.levelToLogAt = levelToLogAt;
		return this;
	}

	/**
	 * @param enabled
	 *            whether a logger waits until no other instance holds the port
	 * @param timeoutInSeconds
	 *            the longest wait, negative to wait forever
	 * @param port
	 *            the loopback port that the running instance holds
	 */
	public BTVLoggerOptions setSingleInstance(boolean enabled, int timeoutInSeconds, int port) {
		this.singleInstance = enabled;
		this.singleInstanceTimeout = timeoutInSeconds;
		this.singleInstancePort = port;
		return this;
	}

	public boolean isSingleInstance() {
		return singleInstance;
	}

	public int getSingleInstanceTimeout() {
		return singleInstanceTimeout;
	}

	public int getSingleInstanceport() {
		return singleInstancePort;
	}

	/**
	 * Logs to System.out only: memory, current and history files are off.
	 */
	public BTVLoggerOptions setOnlyLogToSystemOut() {
		// Turns System.out on as well, so calling this after setLogToSystemOut(false) leaves only
		// System.out enabled.
		return setLogToSystemOut(true).setLogToMemory(false).setLogToCurrentFile(false).setLogToHistoryFile(false);
	}

	public boolean shouldShowSourceLineNumbers() {
		return showSourceLineNumbers;
	}

	public BTVLoggerOptions setShowSourceLineNumbers(boolean showSourceLineNumbers) {
		this.showSourceLineNumbers = showSourceLineNumbers;
		return this;
	}

	public int getLogExpireDays() {
		return logExpireDays;
	}

	/**
	 * Age in days after which log files are deleted by cleanOldLogs() and on close().
	 */
	public BTVLoggerOptions setLogExpireDays(int logExpireDays) {
		this.logExpireDays = logExpireDays;
		return this;
	}

	@Override
	public String toString() {
		// One "name = value" pair per line, joined with the system line separator and with no
		// trailing separator.
		return "logToSystemOut = " + logToSystemOut + BTVConstants.LINE_BRK + "logToMemory = " + logToMemory + BTVConstants.LINE_BRK
				+ "logToCurrentFile = " + logToCurrentFile + BTVConstants.LINE_BRK + "logToHistoryFile = " + logToHistoryFile
				+ BTVConstants.LINE_BRK + "levelToLogAt = " + levelToLogAt + BTVConstants.LINE_BRK + "singleInstance = "
				+ singleInstance + BTVConstants.LINE_BRK + "singleInstanceTimeout = " + singleInstanceTimeout + BTVConstants.LINE_BRK
				+ "singleInstancePort = " + singleInstancePort + BTVConstants.LINE_BRK + "showSourceLineNumbers = "
				+ showSourceLineNumbers + BTVConstants.LINE_BRK + "logExpireDays = " + logExpireDays;
	}
}
