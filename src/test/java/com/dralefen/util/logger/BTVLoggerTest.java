/*
 * Tests BTVLogger by what it writes. Each test builds a logger on a JUnit temporary folder, logs
 * through it, and then reads two kinds of file: the current files in the folder root, and the
 * dated history files under logs/. Helpers capture System.out, feed System.in, backdate files and
 * time constructor calls. The rollover test reaches the logger's static sdfLogFileName format by
 * reflection. It puts the format's time zone back in finally, because every logger in the JVM
 * shares that format.
 */
package com.dralefen.util.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dralefen.util.tools.BTVTools;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Tests of BTVLogger's jobs, each logger on a temporary base folder.
 */
public class BTVLoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Taken once, in the default time zone; the history paths read below assume the logger names
	 * its files with this same yyyy.MM.dd pattern.
	 */
	private final String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());

	private BTVLogger logger(BTVLoggerOptions options, String name) {
		return new BTVLogger(getClass(), options, tmp.getRoot(), name);
	}

	private String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(tmp.getRoot(), path), StandardCharsets.UTF_8);
	}

	private String history(String level) throws Exception {
		return read("logs/" + today + "_" + level + ".log");
	}

	/**
	 * The stream flushes on every write, and the real System.out comes back in finally even when
	 * the job throws, so later tests still print to the console.
	 */
	private static String systemOut(Runnable job) {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			job.run();
		} finally {
			System.setOut(original);
		}
		return out.toString();
	}

	@Test
	public void mainLogsTypedLinesAtTheirLevel() throws Exception {
		InputStream in = System.in;
		// Two LEVEL|text lines and then stop. The ERROR bucket must hold only the ERROR line,
		// while the INFO bucket holds both. These files sit in BTVLogger's base folder, not in the
		// temporary one.
		System.setIn(new ByteArrayInputStream("INFO|one\nERROR|two\nstop\n".getBytes()));
		try {
			BTVLogger.main(new String[0]);
		} finally {
			System.setIn(in);
		}
		File base = BTVTools.getBaseDir(BTVLogger.class);
		String error = FileUtils.readFileToString(new File(base, "ERROR.log"), StandardCharsets.UTF_8);
		String info = FileUtils.readFileToString(new File(base, "INFO.log"), StandardCharsets.UTF_8);
		assertTrue(error.contains("ERROR|two") && !error.contains("INFO|one"));
		assertTrue(info.contains("ERROR|two") && info.contains("INFO|one"));
	}

	@Test
	public void eachBucketHoldsItsLevelAndTheMoreSevereOnes() throws Exception {
		// Both runs use the name app, so each current file should keep only the second run while
		// the history file gathers both runs.
		for (String run : new String[] { "first", "second" }) {
			BTVLogger logger = logger(new BTVLoggerOptions(), "app");
			for (BTVLogLevel level : BTVLogLevel.values())
				logger.log(level, run + "-" + level, null);
			if (run.equals("first"))
				logger.ERROR("boom", new IllegalStateException("bad"));
			logger.close();
		}
		for (BTVLogLevel bucket : BTVLogLevel.values()) {
			String current = read("app_" + bucket + ".log");
			String history = read("logs/app_" + today + "_" + bucket + ".log");
			for (BTVLogLevel level : BTVLogLevel.values()) {
				// A bucket takes its own level and the more severe ones: for bucket WARN (ordinal
				// 3), only WARN and ERROR, at ordinals 3 and 4, belong.
				boolean belongs = level.isMoreSevereOrEqualTo(bucket);
				assertFalse(current.contains("first-" + level));
				assertEquals(belongs, current.contains("second-" + level));
				assertEquals(belongs, history.contains("first-" + level));
				assertEquals(belongs, history.contains("second-" + level));
			}
		}
		// (?s) lets .* cross line breaks; each stack trace line must be indented by 34 spaces
		// under the message.
		assertTrue(read("logs/app_" + today + "_ERROR.log")
				.matches("(?s).*boom\n {34}java.lang.IllegalStateException: bad\n {34}\tat .*"));
	}

	@Test
	public void consoleLevelOnlyFiltersSystemOut() throws Exception {
		BTVLogger logger = logger(new BTVLoggerOptions().setShowSourceLineNumbers(true), null);
		// WARN filters System.out only, so quiet must still reach INFO.log. With source line
		// numbers on, the console line must name this test class.
		logger.setLogLevel(BTVLogLevel.WARN);
		String out = systemOut(() -> {
			logger.INFO("quiet");
			logger.WARN("loud");
		});
		logger.close();
		assertFalse(out.contains("quiet"));
		assertTrue(out.contains(getClass().getName()) && out.contains("loud"));
		assertTrue(read("INFO.log").contains("quiet"));
	}

	@Test
	public void resetEmptiesTheCurrentFilesOnly() throws Exception {
		BTVLogger logger = logger(new BTVLoggerOptions(), null);
		logger.INFO("before");
		logger.reset();
		logger.INFO("after");
		logger.close();
		assertTrue(read("INFO.log").contains("after") && !read("INFO.log").contains("before"));
		assertTrue(history("INFO").contains("before") && history("INFO").contains("after"));
	}

	@Test
	public void dayRolloverMovesEveryLevelToTheNewDaysFile() throws Exception {
		// field.get(null) works because the field is static, so this one object formats every
		// logger's history file names.
		Field field = BTVLogger.class.getDeclaredField("sdfLogFileName");
		field.setAccessible(true);
		SimpleDateFormat dayFormat = (SimpleDateFormat) field.get(null);
		TimeZone zone = dayFormat.getTimeZone();
		try {
			dayFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT+12"));
			BTVLogger logger = logger(new BTVLoggerOptions(), null);
			// The history files are named from this format, so moving it 26 hours ahead passes midnight.
			dayFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT-14"));
			String nextDay = dayFormat.format(new Date());
			String out = systemOut(() -> {
				logger.DEBUG("first");
				logger.ERROR("second");
				logger.cleanOldLogs();
				logger.ERROR("third");
				logger.close();
			});
			String error = read("logs/" + nextDay + "_ERROR.log");
			assertTrue(error.contains("second") && error.contains("third"));
			// Splitting on the text and taking one away counts its occurrences; across the three
			// log calls, cleanOldLogs and close, ERROR must be cycled exactly once.
			assertEquals(1, out.split("Cycling ERROR").length - 1);
		} finally {
			dayFormat.setTimeZone(zone);
		}
	}

	private File aged(String name, int days) throws Exception {
		File f = tmp.newFile("logs/" + name);
		// The long literal keeps the product in long; 4 days gives 345,600,000 ms.
		assertTrue(f.setLastModified(System.currentTimeMillis() - days * 86400000L));
		return f;
	}

	@Test
	public void expiredLogFilesAreDeleted() throws Exception {
		BTVLogger logger = logger(new BTVLoggerOptions().setLogExpireDays(3), null);
		// With expiry at 3 days, a file 4 days old is deleted and one 2 days old survives.
		File old = aged("old.log", 4);
		File recent = aged("recent.log", 2);
		logger.cleanOldLogs();
		assertFalse(old.exists());
		assertTrue(recent.exists());
		logger.INFO("after cleaning");
		assertTrue(history("INFO").contains("after cleaning"));
		// Made after cleanOldLogs, so its removal shows that close also deletes expired files.
		File older = aged("older.log", 4);
		logger.close();
		assertFalse(older.exists());
		assertTrue(recent.exists());
	}

	private BTVLogger timedLogger(int port, boolean waits) {
		long start = System.currentTimeMillis();
		BTVLogger logger = logger(new BTVLoggerOptions().setSingleInstance(true, 1, port), null);
		long waited = System.currentTimeMillis() - start;
		// With a 1-second timeout, a waiting constructor must take from 900 ms up to 5 s; one that
		// doesn't wait must return in under 900 ms.
		assertEquals(waits, waited >= 900 && waited < 5000);
		return logger;
	}

	@Test
	public void secondInstanceWaitsForTheFirst() throws Exception {
		int port;
		// Port 0 picks a free loopback port; the socket closes at once so the loggers can take
		// that port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		BTVLogger first = timedLogger(port, false);
		// While first holds the port, this logger waits out the timeout; once first is closed, the
		// next one starts without waiting.
		timedLogger(port, true).close();
		first.close();
		timedLogger(port, false).close();
	}

	private void email(BTVLogger logger, int port) {
		// The test expects mail only after ERROR has been logged, with a body holding the logged
		// lines from INFO up.
		logger.emailIf(BTVLogLevel.ERROR, BTVLogLevel.INFO, "localhost", port, false, null, null, "log@localhost",
				"ops@localhost", "Failure");
	}

	@Test
	public void emailIsSentOnceTheThresholdIsLogged() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		int port = smtp.getSmtp().getPort();
		BTVLogger quiet = logger(new BTVLoggerOptions(), "quiet");
		quiet.WARN("nothing broke");
		email(quiet, port);
		assertEquals(0, smtp.getReceivedMessages().length);
		BTVLogger memory = logger(new BTVLoggerOptions(), "memory");
		memory.INFO("kept in memory");
		memory.ERROR("broke");
		email(memory, port);
		BTVLogger file = logger(new BTVLoggerOptions().setLogToMemory(false), "file");
		file.INFO("kept in a file");
		file.ERROR("broke");
		email(file, port);
		MimeMessage[] mails = smtp.getReceivedMessages();
		smtp.stop();
		assertEquals(2, mails.length);
		// The padded name is INFO plus two spaces, making six characters, followed by a separating
		// space.
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("INFO   kept in memory"));
		assertTrue(GreenMailUtil.getBody(mails[1]).contains("INFO   kept in a file"));
		// The server is stopped by now, so sending fails and the failure is logged to
		// file_ERROR.log.
		email(file, port);
		assertTrue(read("file_ERROR.log").contains("Failed to send e-mail notification"));
	}

	@Test
	public void dummyLoggerIsSilentAboutItself() {
		String out = systemOut(() -> {
			BTVLogger dummy = BTVLogger.getDummyLogger();
			dummy.INFO("dummy info");
			dummy.DEBUG("dummy debug");
		});
		assertTrue(out.contains("dummy info"));
		// The dummy logger prints INFO but not DEBUG and stays silent about its own start, while a
		// normal logger announces it.
		assertFalse(out.contains("dummy debug") || out.contains("Logger has been initialized"));
		assertTrue(systemOut(() -> logger(new BTVLoggerOptions(), null).close()).contains("Logger has been initialized"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullOptionsAreRefused() {
		// Null options are refused with IllegalArgumentException.
		new BTVLogger(getClass(), null, tmp.getRoot(), null);
	}
}
