/*
 * Checks LoggingHelper's file handling on the real folder in the user's home directory, with each
 * test starting from an emptied folder and fresh static state.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LoggingHelperTest {

	/**
	 * Same path as LoggingHelper's private folder; SessionTest resolves log files from it.
	 */
	public static final Path folder = Paths.get(System.getProperty("user.home"), ".capella-logging");

	/** Empties the plug-in's folder and its state, as on a first run. */
	@BeforeEach
	public void reset() {
		File[] files = folder.toFile().listFiles();
		// listFiles gives null when the folder doesn't exist yet, which the loop condition covers;
		// only entries directly in the folder are deleted.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		LoggingHelper.logStr = "";
		LoggingHelper.config = new Configuration();
	}

	@Test
	public void saveLogAppendsTheBufferToTheMembersFileAndEmptiesIt() throws IOException {
		LoggingHelper.config.studentID = "42";
		LoggingHelper.logStr = "first\n";
		LoggingHelper.saveLog();
		assertEquals("", LoggingHelper.logStr);
		LoggingHelper.logStr = "second\n";
		// A second save appends to the file instead of replacing it.
		LoggingHelper.saveLog();
		assertEquals("first\nsecond\n", Files.readString(folder.resolve("log_42.txt")));
	}

	@Test
	public void configurationIsKeptWithoutAFileAndComesBackUnchanged() {
		Configuration current = LoggingHelper.config;
		// reset removed config.ser, so the load fails and the same object stays in place.
		assertFalse(LoggingHelper.deserializeConfig());
		assertSame(current, LoggingHelper.config);

		current.studentID = "1234";
		current.studentIDChecked = true;
		LoggingHelper.serializeConfig();
		LoggingHelper.config = new Configuration();
		assertTrue(LoggingHelper.deserializeConfig());
		assertEquals("1234", LoggingHelper.config.studentID);
		assertTrue(LoggingHelper.config.studentIDChecked);
	}
}
