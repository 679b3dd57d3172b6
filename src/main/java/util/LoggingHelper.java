package util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Holds the log buffer and the configuration, and writes both to the plug-in's folder in the
 * user's home directory.
 */
public class LoggingHelper {

	public static String logStr = "";

	public static final String separator = ";";

	public static Configuration config = new Configuration();

	private static final Path folder = Paths.get(System.getProperty("user.home"), ".capella-logging");

	private static final Path configFile = folder.resolve("config.ser");

	/** The log file of the current member ID. */
	public static Path logFile() {
		// The ID goes into the file name as it is: "42" gives log_42.txt.
		return folder.resolve("log_" + config.studentID + ".txt");
	}

	/** Appends the buffer to the log file and empties it; on failure the buffer is kept. */
	public static void saveLog() {
		try {
			// Needed before the first write, and does nothing once the folder exists.
			Files.createDirectories(folder);
			// APPEND keeps earlier sessions' text, and CREATE makes the file on the first save.
			Files.writeString(logFile(), logStr, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			logStr = "";
		} catch (IOException e) {
			System.out.println("Failed saving log: " + e);
		}
	}

	/**
	 * Overwrites config.ser with the current configuration; a failure is only printed.
	 */
	public static void serializeConfig() {
		try {
			Files.createDirectories(folder);
			try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(configFile))) {
				out.writeObject(config);
			}
		} catch (IOException e) {
			System.out.println("Failed saving configuration: " + e);
		}
	}

	/** Loads the saved configuration; returns false and keeps the current one if it can't. */
	public static boolean deserializeConfig() {
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(configFile))) {
			// A saved object of another class fails this cast, which the catch turns into false.
			config = (Configuration) in.readObject();
			return true;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			return false;
		}
	}
}
