package com.dralefen.util.logger;

import com.dralefen.util.tools.BTVConstants;
import com.dralefen.util.tools.BTVTools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.Message;

import org.apache.commons.io.FileUtils;
import org.codemonkey.simplejavamail.Email;
import org.codemonkey.simplejavamail.MailException;
import org.codemonkey.simplejavamail.Mailer;
import org.codemonkey.simplejavamail.TransportStrategy;

/**
 * BTVLogger.
 * <p/>
 * Simple logger which manages 3 types of logs...
 * <p/>
 * <OL> <LI>Current log files which get blown away and rewritten each time the
 * program is run: "LEVEL.log" WHERE: LEVEL will be DEBUG, INFO, NOTICE, WARN,
 * ERROR <LI>Historical log files in the "logs" directory which get appended to
 * and are cycled each day: "yyyy.MM.dd_LEVEL.log" <LI>In-memory log history
 * per level</OL>
 * <p/>
 * Usage:
 * <p/>
 * 1. create logger
 * <p/>
 * BTVLogger logger = new BTVLogger(MyApp.class, new BTVLoggerOptions());
 * <p/>
 * <p/>
 * 2. log messages
 * <p/>
 * logger.DEBUG("This will be logged as is, with no stack trace.");
 * logger.ERROR("This will log the exception's stack trace.", exception);
 */

public class BTVLogger {
	// [START] MAIN METHOD FOR STANDALONE TESTING
	/**
	 * For standalone testing
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		BTVConstants.Logger = new BTVLogger(
				BTVLogger.class, new BTVLoggerOptions().setLogToMemory(true).setLogToSystemOut(true).setLogToCurrentFile(true)
						.setLogToHistoryFile(true).setSingleInstance(false, -1, -1).setLevelToLogAt(BTVLogLevel.INFO));
		System.out.println("Enter stuff to be logged. Console Log Level is: " + BTVConstants.Logger.getOptions().getLevelToLogAt());
		Scanner s = new Scanner(System.in);
		while (s.hasNextLine()) {
			String line = s.nextLine();
			if (line.equalsIgnoreCase("stop"))
				break;
			BTVLogLevel level;
			// A line of the form "LEVEL|text" chooses the level by name. An unknown name makes
			// valueOf throw. Without a "|" a random level is used.
			if (line.contains("|")) {
				String[] parts = line.split(Pattern.quote("|"));
				level = BTVLogLevel.valueOf(parts[0].trim().toUpperCase());
			} else
				level = BTVLogLevel.values()[(new Random()).nextInt(BTVLogLevel.values().length)];
			// The line is logged before a "reset" check, so the word reset appears in the logs
			// from before the reset.
			BTVConstants.Logger.log(level, line, null);
			if (line.equalsIgnoreCase("reset"))
				BTVConstants.Logger.reset();
		}
		s.close();
		BTVConstants.Logger.close();
	}

	// [END] MAIN METHOD FOR STANDALONE TESTING
	private final static SimpleDateFormat sdfLogFileName = new SimpleDateFormat("yyyy.MM.dd");
	/**
	 * 12-hour clock with an AM/PM marker.
	 */
	private final static SimpleDateFormat sdfLogFileToTheSecond = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
	private static Map<BTVLogLevel, List<String>> logHistories = new EnumMap<BTVLogLevel, List<String>>(BTVLogLevel.class);
	private static Set<BTVLogLevel> logSeverityTracker = new HashSet<BTVLogLevel>(5);
	private File BASE_DIR;
	private Map<BTVLogLevel, FileWriter> currentLogWriters = new EnumMap<BTVLogLevel, FileWriter>(BTVLogLevel.class);
	private Map<BTVLogLevel, FileWriter> historicalLogWriters = new EnumMap<BTVLogLevel, FileWriter>(BTVLogLevel.class);
	private Map<BTVLogLevel, File> historicalLogFiles = new EnumMap<BTVLogLevel, File>(BTVLogLevel.class);
	private Map<BTVLogLevel, File> currentLogFiles = new EnumMap<BTVLogLevel, File>(BTVLogLevel.class);
	/**
	 * 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	private long ONE_DAY = 1000 * 60 * 60 * 24;
	private String today;
	protected Class caller;
	protected BTVLoggerOptions options;
	protected boolean originalLogToHistory;
	protected boolean originalLogToCurrent;
	protected String loggerName; // used for prefixing current and historical
									// log file names.

	protected static boolean displayInitInfo = true;

	public static synchronized BTVLogger getDummyLogger() {
		// displayInitInfo is static and read by the constructor. The method is synchronized so the
		// silent flag is in force only for this construction and is always set back.
		displayInitInfo = false;
		BTVLogger l = new BTVLogger(BTVLogger.class, BTVLoggerOptions.SYSTEM_OUT_AND_MEMORY_INFO_LOGGER);
		displayInitInfo = true;
		return l;
	}

	/**
	 * Constructor for BTVLogger
	 * 
	 * @param klass
	 *            Class which will be logging, ie: BTVLogger.class
	 * @param loggerOptions
	 *            BTVLoggerOptions Options for the log.
	 */
	public BTVLogger(final Class klass, BTVLoggerOptions loggerOptions) {
		this(klass, loggerOptions, BTVTools.getBaseDir(klass), null);
	}

	/**
	 * Full Constructor for BTVLogger, see also: new BTVLogger(Class,
	 * BTVLoggerOptions)
	 * 
	 * @param klass
	 *            Class which will be logging, ie: BTVLogger.class
	 * @param loggerOptions
	 *            BTVLoggerOptions Options for the log.
	 * @param baseDir
	 *            Base directory of the applicaiton
	 * @param loggerName
	 *            descriptive name of logger used as a prefix for current and
	 *            history logs
	 */
	public BTVLogger(final Class klass, BTVLoggerOptions loggerOptions, File baseDir, String loggerName) {
		if (baseDir == null)
			baseDir = BTVTools.getBaseDir(klass);
		// A valid name becomes a prefix followed by an underscore, otherwise no prefix. For
		// example, "app" gives "app_INFO.log".
		this.loggerName = BTVTools.valid(loggerName) ? loggerName + "_" : "";
		this.BASE_DIR = baseDir;
		this.caller = klass;
		if (this.caller == null)
			throw new IllegalArgumentException("Calling Class provided can not be null.");
		this.options = loggerOptions;
		if (this.options == null)
			throw new IllegalArgumentException("BTVLoggerOptions provided can not be null.");
		// Captured before the log directory is created, so these hold what the caller asked for
		// even if history logging gets disabled below. reset() restores from them.
		originalLogToHistory = options.isLogToHistoryFile(); // used for reset()
		originalLogToCurrent = options.isLogToCurrentFile(); // used for reset()
		// Blocks construction until no other instance holds the port or the timeout passes. The
		// bound socket is kept open until close(false).
		if (options.isSingleInstance()) {
			SingleInstance si = new SingleInstance(options.getSingleInstanceTimeout(), options.getSingleInstanceport());
			si.waitUntilSingleInstance();
		} else if (displayInitInfo)
			System.out.println("EnsureSingleInstance is disabled, singleInstancePort = " + options.getSingleInstanceport());
		today = sdfLogFileName.format(new Date());
		System.out.println("Base Log Directory is: " + BASE_DIR);
		File logDir = new File(BASE_DIR, "logs");
		if (!logDir.isDirectory()) {
			try {
				FileUtils.forceMkdir(logDir);
			} catch (IOException x) {
				options.setLogToHistoryFile(false); // disable history file
				System.out.println("ERROR: Will not log to history directory. Failed to create log history directory at: "
						+ logDir.getAbsolutePath() + ", " + x);
			}
		}
		init();
		if (displayInitInfo) {
			INFO("Logger has been initialized. Base log directory is: " + BASE_DIR);
			INFO("JVM runtime info: " + BTVConstants.LINE_BRK + ManagementFactory.getRuntimeMXBean().getName() + BTVConstants.LINE_BRK
					+ "Version: " + System.getProperty("java.version"));
			DEBUG("Logger options are: " + BTVConstants.LINE_BRK + this.options.toString());
		}
	}

	/**
	 * Opens current and historical log files if enabled.
	 */
	private void init() {
		try {
			for (BTVLogLevel level : BTVLogLevel.values()) {
				final String strLevel = level.toString();
				if (options.isLogToCurrentFile()) {
					File currentLogFile = new File(BASE_DIR.getAbsolutePath() + BTVConstants.SEP + loggerName + strLevel + ".log");
					currentLogFiles.put(level, currentLogFile);
					// Opened with append false, so each run or reset truncates the current log
					// files.
					FileWriter currentLogWriter = new FileWriter(currentLogFile, false);
					currentLogWriters.put(level, currentLogWriter);
				}
				if (options.isLogToHistoryFile()) {
					String historical = today + "_" + strLevel + ".log";
					File logDir = new File(BASE_DIR.getAbsolutePath(), "logs");
					File historicalLogFile = new File(logDir + BTVConstants.SEP + loggerName + historical);
					historicalLogFiles.put(level, historicalLogFile);
					// Opened with append true, so runs on the same day add to one history file.
					FileWriter historicalLogWriter = new FileWriter(historicalLogFile, true);
					historicalLogWriters.put(level, historicalLogWriter);
				}
				// logHistories is static, so this replaces the in-memory history for that level in
				// every logger in the JVM, not just this one.
				if (options.isLogToMemory())
					logHistories.put(level, new ArrayList<String>());
				logSeverityTracker = new HashSet<BTVLogLevel>(5);
			}
		} catch (Exception x) {
			options.setOnlyLogToSystemOut(); // log to system out since we were
												// not able to initialize logs.
			System.out.println("Failed to initialize logs!");
			x.printStackTrace();
		}
	}

	/**
	 * Logs a DEBUG message. A DEBUG message includes the timestamp, level and
	 * message.
	 * 
	 * @param message
	 *            contains information about the logged event such as runtime
	 *            state, checkpoints, and other informative information.
	 */
	public final void DEBUG(final String message) {
		log(BTVLogLevel.DEBUG, message, null);
	}

	/**
	 * Logs an INFO message. An INFO message includes the timestamp, level and
	 * message.
	 * 
	 * @param message
	 *            contains information about the logged event such as errors and
	 *            their resolutions, status updates, etc.
	 */
	public final void INFO(final String message) {
		log(BTVLogLevel.INFO, message, null);
	}

	/**
	 * Logs a NOTICE message. A NOTICE message includes the timestamp, level
	 * and message.
	 * 
	 * @param message
	 *            contains information about the logged event such as an illegal
	 *            configuration parameter being used, program beginning execution,
	 *            etc
	 */
	public final void NOTICE(final String message) {
		log(BTVLogLevel.NOTICE, message, null);
	}

	/**
	 * Logs a WARN message. A WARNING message includes the timestamp, level and
	 * message.
	 * 
	 * @param message
	 *            contains information about the logged event such as an illegal or
	 *            misconfiguration parameter being ignored or falling back to
	 *            another setting
	 */
	public final void WARN(final String message) {
		log(BTVLogLevel.WARN, message, null);
	}

	/**
	 * Logs an ERROR message. An ERROR message includes the timestamp, level
	 * and message.
	 * 
	 * @param message
	 *            contains information about the logged event such as a
	 *            communication error, critical erorr, or a non-recoverable
	 *            function failure
	 */
	public final void ERROR(final String message) {
		log(BTVLogLevel.ERROR, message, null);
	}

	/**
	 * Logs a **DEBUG** message and an exception. A DEBUG message includes the
	 * timestamp, level and message.
	 * 
	 * @param message
	 *            contains information about the logged event such as runtime
	 *            state, checkpoints, and other informative information.
	 * @param x
	 *            the exception object
	 * @see #DEBUG(String)
	 */
	public final void DEBUG(final String message, final Exception x) {
		log(BTVLogLevel.DEBUG, message, x);
	}

	/**
	 * Logs a ***INFO** message and an exception. An INFO message includes the
	 * timestamp, level and message.
	 * 
	 * @param message
	 *            contains information about the logged event such as errors and
	 *            their resolutions, status updates, etc.
	 * @param x
	 *            the exception object
	 * @see #INFO(String)
	 */
	public final void INFO(final String message, final Exception x) {
		log(BTVLogLevel.INFO, message, x);
	}

	/**
	 * Logs a **NOTICE** message. A NOTICE message includes the timestamp,
	 * level and message.
	 * 
	 * @param message
	 *            contains information about the logged event such as an illegal
	 *            configuration parameter being used, program beginning execution,
	 *            etc
	 * @param x
	 *            the exception object
	 * @see #NOTICE(String)
	 */
	public final void NOTICE(final String message, final Exception x) {
		log(BTVLogLevel.NOTICE, message, x);
	}

	/**
	 * Logs a **WARN** message. A WARNING message includes the timestamp, level
	 * and message.
	 * 
	 * @param message
	 *            contains information about the logged event such as an illegal or
	 *            misconfiguration parameter being ignored or falling back to
	 *            another setting
	 * @param x
	 *            the exception object
	 * @see #WARN(String)
	 */
	public final void WARN(final String message, final Exception x) {
		log(BTVLogLevel.WARN, message, x);
	}

	/**
	 * Logs a **ERROR** message. An ERROR message includes the timestamp, level
	 * and message.
	 * 
	 * @param message
	 *            contains such as a communication error, critical erorr, or a
	 *            non-recoverable function failure
	 * @param x
	 *            the exception object
	 * @see #ERROR(String)
	 */
	public final void ERROR(final String message, final Exception x) {
		log(BTVLogLevel.ERROR, message, x);
	}

	final String thisClassName = this.getClass().getName();

	public synchronized void log(final BTVLogLevel logLevelOfThisMessage, final String message, final Exception x) {
		String strLevel = logLevelOfThisMessage.getPaddedName();
		final Date now = new Date();
		final String newToday = sdfLogFileName.format(now);

		StringBuilder logLine = new StringBuilder();
		logLine.append(sdfLogFileToTheSecond.format(now)).append(" ");
		String stacktrace = null;
		if (getOptions().shouldShowSourceLineNumbers()) {
			StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
			if (stackTraces.length > 1) {
				// Starts at index 1 to skip the getStackTrace frame itself, then skips this
				// logger's own frames so the first frame outside it, the real caller, is reported.
				for (int i = 1; i < stackTraces.length; i++) {
					StackTraceElement stackTraceElement = stackTraces[i];
					String className = stackTraceElement.getClassName();
					if (!className.equals(thisClassName)) {
						stacktrace = stackTraceElement.toString();
						break;
					}
				}
			}
			logLine.append(BTVTools.tfl(stacktrace, 70)).append(" ");
		}
		logLine.append(strLevel).append(" ");

		// Length of the timestamp, optional source location and level, measured before the message
		// is appended. It sizes the continuation indent below.
		int headerLength = logLine.length();
		logLine.append(message);
		if (x != null)
			logLine.append(BTVConstants.LINE_BRK).append(BTVTools.getStacktraceFromException(x));

		String line = logLine.toString();

		// Every newline in the message or stack trace gets an indent after it, sized from the
		// header length plus four, so continuation lines sit under the message text. With a
		// 30-character header the indent is sized for 34.
		if (line.contains("\n")) {
			int indentLength = headerLength + 4;
			String indent = BTVTools.tfl("    ", indentLength);
			line = line.replace("\n", "\n" + indent);
		}

		if (options.isLogToSystemOut() && logLevelOfThisMessage.isMoreSevereOrEqualTo(options.getLevelToLogAt()))
			System.out.println(line);

		// Records every level ever logged, before the isClosed and option checks. emailIf relies
		// on this to decide whether a message at or above its threshold has been seen.
		if (!logSeverityTracker.contains(logLevelOfThisMessage))
			logSeverityTracker.add(logLevelOfThisMessage);

		// Once closed, messages still reach System.out and the severity tracker but no longer
		// reach memory or any file.
		if (!isClosed) {
			/*
			 * Based on the fact that there are 3 distinct buckets to store logs:
			 * 
			 * 1) LogHistory (per this level) 2) Current Log file (per this level)
			 * 3) Historical log file (per this level)
			 * 
			 * A log at this LEVEL should also be logged to every bucket where this
			 * level has a granularity >= to the bucket's level.
			 */
			for (BTVLogLevel logFileLevel : BTVLogLevel.getListStartingWithMostSevere()) {
				if (logLevelOfThisMessage.isMoreGranularThan(logFileLevel))
					continue;
				if (options.isLogToMemory()) {
					List<String> logLines = logHistories.get(logFileLevel);
					if (logLines == null) {
						logLines = new ArrayList<String>();
						logHistories.put(logFileLevel, logLines);
					}
					logLines.add(line);
				}
				if (options.isLogToCurrentFile())
					try {
						FileWriter currentLog = currentLogWriters.get(logFileLevel);
						currentLog.write(line + BTVConstants.LINE_BRK);
						currentLog.flush();
					} catch (Exception curLogX) {
						System.err.println("Failed to log to current log: " + line);
						curLogX.printStackTrace();
					}
				if (options.isLogToHistoryFile())
					try {
						FileWriter historicalLog = historicalLogWriters.get(logFileLevel);
						String fileName = loggerName + newToday + "_" + logFileLevel + ".log";
						// Day rollover, checked against this level's own history file, since the
						// first message of a new day need not reach every level. The old history
						// writer is closed before the new date's file is opened in append mode,
						// so at most one history writer per level stays open.
						if (!fileName.equals(historicalLogFiles.get(logFileLevel).getName())) {
							System.out.println("Cycling " + logFileLevel + " logfile because day has changed. Previous="
									+ historicalLogFiles.get(logFileLevel).getName() + ", new=" + fileName);
							File logDir = new File(BASE_DIR.getAbsolutePath() + BTVConstants.SEP + "logs");
							if (historicalLog != null)
								try {
									historicalLog.close();
								} catch (Exception dontCare) {
								}
							historicalLogFiles.put(logFileLevel, new File(logDir, fileName));
							historicalLog = new FileWriter(historicalLogFiles.get(logFileLevel), true);
							historicalLogWriters.put(logFileLevel, historicalLog);
						}
						historicalLog.write(line + BTVConstants.LINE_BRK);
						historicalLog.flush();
					} catch (Exception histLogX) {
						System.err.println("Failed to log to historical log: " + line);
						histLogX.printStackTrace();
					}
			}
		}
		// The day of the last message names the history files that init() opens on a reset.
		today = newToday;
	}

	public synchronized void cleanOldLogs() {
		try {
			// History writers are closed before expiration and reopened on the same files in
			// append mode afterwards.
			for (FileWriter fw : historicalLogWriters.values()) {
				try {
					if (fw != null)
						fw.close();
				} catch (Exception ignored) {
				}
			}
			logFileExpiration();
			for (Map.Entry<BTVLogLevel, File> entry : historicalLogFiles.entrySet()) {
				File historicalLogFile = entry.getValue();
				BTVLogLevel logLevel = entry.getKey();
				FileWriter historicalLogWriter = new FileWriter(historicalLogFile, true);
				historicalLogWriters.put(logLevel, historicalLogWriter);
			}
		} catch (Exception x) {
			ERROR("Failed to cleanOldLogs: " + x, x);
		}

	}

	private void logFileExpiration() {
		/*
		 * Disable history-file logging while log files are being deleted.
		 */
		options.setLogToHistoryFile(false);
		File logDir = new File(BASE_DIR.getAbsolutePath() + BTVConstants.SEP + "logs");
		File[] logFiles = logDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && f.getName().toLowerCase().endsWith(".log");
			}
		});
		// With an expiry of 7 days the cutoff is now minus 604,800,000 ms. Files last modified
		// before then are deleted.
		final long cutoff = System.currentTimeMillis() - (ONE_DAY * options.getLogExpireDays());

		INFO("Deleting logfiles older than " + options.getLogExpireDays() + " days (" + sdfLogFileToTheSecond.format(new Date(cutoff))
				+ ")");
		int numberDeleted = 0;
		int numberChecked = 0;
		for (File logFile : logFiles) {
			numberChecked++;
			long lastModified = logFile.lastModified();
			// Whole days by integer division, for the messages only. A file 36 hours old reports 1
			// day.
			long daysOld = (System.currentTimeMillis() - lastModified) / ONE_DAY;
			if (lastModified < cutoff) {
				INFO("Deleting this log file, it is " + daysOld + " days old: " + logFile);
				if (logFile.delete()) {
					numberDeleted++;
					INFO("Successfully deleted.");
				} else
					WARN("Failed to delete, will try again next time.");
			} else
				DEBUG("Not expired, only " + daysOld + " days old (" + sdfLogFileToTheSecond.format(new Date(lastModified))
						+ "): " + logFile);
		}
		INFO("Checked " + numberChecked + " log files for expiration, deleted " + numberDeleted + " log files more than "
				+ options.getLogExpireDays() + " days old.");
		/*
		 * Restore options back to their original values
		 */
		options.setLogToHistoryFile(originalLogToHistory);
	}

	/**
	 * closes open buffers and resources. also deletes old logs
	 */
	public void close() {
		close(false);
	}

	private boolean isClosed = false;

	/**
	 * * closes open buffers and resources. also deletes old logs
	 * 
	 * @param isResetting
	 *            indicates if logger is being reset or if it is actually being
	 *            closed.
	 */
	public synchronized void close(boolean isResetting) {
		if (historicalLogWriters != null)
			for (FileWriter his_fw : historicalLogWriters.values()) {
				try {
					his_fw.close();
				} catch (Exception ignored) {
				}
			}

		// The expiration pass logs its own INFO and WARN lines. With history writing off, those
		// lines cannot touch history files that were just closed or are being deleted.
		options.setLogToHistoryFile(false); // prevent log message during log
											// deletion
		try {
			logFileExpiration();
		} catch (Exception x) {
			WARN("Failed to deleted old log files", x);
		}
		// Current-file writers are closed only after expiration, so the expiration messages still
		// reach the current log files.
		if (currentLogWriters != null)
			for (FileWriter cur_fw : currentLogWriters.values()) {
				try {
					cur_fw.close();
				} catch (Exception ignored) {
				}
			}

		options.setLogToCurrentFile(false); // prevent log message
		// A reset keeps the single-instance port bound and leaves isClosed false. Only a real
		// close releases the port and stops file logging for good.
		if (!isResetting) {
			try {
				if (singleInstanceSocket != null)
					singleInstanceSocket.close();
			} catch (Exception x) {
				System.err.println("Failed to close single instance socket!");
				x.printStackTrace();
			} finally {
				isClosed = true;
			}
		}
	}

	/**
	 * resets the logger and reopens the log
	 */
	public synchronized void reset() {
		// Close in resetting mode, restore the file options from construction, then reopen. The
		// current files are truncated again by init().
		close(true);
		options.setLogToCurrentFile(originalLogToCurrent);
		options.setLogToHistoryFile(originalLogToHistory);
		init();
		INFO("Logger has been initialized after a reset");
	}

	public void setLogLevel(BTVLogLevel level) {
		options.setLevelToLogAt(level);
	}

	public BTVLoggerOptions getOptions() {
		return options;
	}

	public void emailIf(BTVLogLevel thresholdLevel, BTVLogLevel levelToSendInEmail, String smtpServer, int smtpPort, boolean usesSSL,
			String username, String password, String from, String to, String subj) {
		emailIf(thresholdLevel, levelToSendInEmail, smtpServer, smtpPort, usesSSL, username, password, from,
				BTVTools.toArrayList(new String[] { to }), subj);
	}

	public void emailIf(BTVLogLevel thresholdLevel, BTVLogLevel levelToSendInEmail, String smtpServer, int smtpPort, boolean useSSL,
			String username, String password, String from, Collection<String> toAddresses, String subj) {

		try {

			// An e-mail is sent only if some level at least as severe as the threshold has been
			// logged since the last init or reset.
			boolean shouldEmail = false;
			for (BTVLogLevel levelLogged : logSeverityTracker)
				if (levelLogged.isMoreSevereOrEqualTo(thresholdLevel)) {
					shouldEmail = true;
					break;
				}

			if (!shouldEmail) {
				DEBUG("No notificaiton e-mail needs to be sent for threshold log level: " + thresholdLevel);
				return;
			}

			NOTICE("Sending notification e-mail using SMTP server: " + smtpServer + " because a level of " + thresholdLevel
					+ " (or more severe) was found in current log.");


			StringBuilder msg = new StringBuilder("An error has occurred, see " + levelToSendInEmail +
					" log below.").append(BTVConstants.LINE_BRK).append(BTVConstants.LINE_BRK);
			// The body comes from the in-memory history when enabled. Otherwise the level's
			// current log file is read from disk, and that file holds only this run's lines.
			if (options.isLogToMemory()) {
				List<String> logLines = logHistories.get(levelToSendInEmail);
				if (logLines != null)
					for (String line : logLines)
						msg.append(line).append(BTVConstants.LINE_BRK);
			} else if (options.isLogToCurrentFile()) {
				File f = currentLogFiles.get(levelToSendInEmail);
				msg.append(FileUtils.readFileToString(f));
			} else {
				WARN("Logs not available because not configured to log to memory or current files");
				msg.append("[LOG NOT AVAIlABLE]");
			}
			try {
				INFO("Attempting to send e-mail " + BTVConstants.LINE_BRK + "from: " + from + BTVConstants.LINE_BRK + "to:   "
						+ toAddresses + BTVConstants.LINE_BRK + "subj: " + subj);
				Email email = new Email();
				email.setFromAddress(from, from);
				email.setSubject(subj);
				email.setText(msg.toString());
				for (String to : toAddresses)
					email.addRecipient(to, to, Message.RecipientType.TO);
				// useSSL chooses SMTP_SSL, otherwise plain SMTP. The from address is also used as
				// the sender's display name.
				Mailer mailer = new Mailer(smtpServer, smtpPort, username, password, useSSL ? TransportStrategy.SMTP_SSL
						: TransportStrategy.SMTP_PLAIN);
				mailer.sendMail(email);
				NOTICE("Successfully sent e-mail notification to: " + toAddresses);
			} catch (MailException mex) {
				// A send failure is logged at ERROR, which also marks ERROR in the severity
				// tracker.
				ERROR("Failed to send e-mail notification to: " + toAddresses, mex);
			}
		} catch (Exception x) {
			log(BTVLogLevel.ERROR, "General failure while sending e-mail notification: " + x, x);
		}
	}

	private ServerSocket singleInstanceSocket = null;

	private class SingleInstance {
		int portToBindTo;
		int timeoutInSeconds;

		public SingleInstance(int timeoutInSeconds, int portToBindTo) {
			this.portToBindTo = portToBindTo;
			this.timeoutInSeconds = timeoutInSeconds;
		}

		public void waitUntilSingleInstance() {
			System.out.println("Ensuring single instance by checking binding on port " + portToBindTo + "...");
			long start = System.currentTimeMillis();
			boolean waitNotify = false;
			while (true) {
				long timeWaited = System.currentTimeMillis() - start;
				// A negative timeout waits forever. A timeout of 0 returns on the first pass,
				// before any bind is tried.
				if (timeoutInSeconds >= 0 && (timeWaited) >= (timeoutInSeconds * 1000)) {
					System.out.println("Timed out (" + timeoutInSeconds
							+ " seconds) while waiting for other instnaces to finish. Will run now.");
					return;
				}
				// Polls once per second. The "another instance" notice is printed only on the
				// first failed attempt.
				if (isSingleInstance())
					return;
				try {
					if (!waitNotify) {
						System.out.println("Another instance of this program is currently running. "
								+ (timeoutInSeconds < 0 ? "Will wait until it is finished before proceeding..." : "Will wait a max of "
										+ timeoutInSeconds + " seconds for it to finish before proceeding..."));
						waitNotify = true;
					}
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}

			}
		}

		public boolean isSingleInstance() {
			try {
				// Binding on the loopback address succeeds only when no other process holds the
				// port, and holding the socket keeps later instances waiting.
				InetAddress localhost = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
				singleInstanceSocket = new ServerSocket(portToBindTo, 10, localhost);
				System.out.println("Single instance = true");
				return true;
			} catch (UnknownHostException x) {
				System.out.println("UnknownHostException checking if single instance. Will allow program to run.");
				x.printStackTrace();
				return true;
			} catch (IOException x) {
				return false;
			}
		}
	}
}
