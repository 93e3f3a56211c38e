package it.lanvilia.pa.digitalsignature.ds.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Common helpers: log lines, current time, temporary files, array copies and bundles.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Prints a message as the classes' own logMessage methods do: time, [class], [MESSAGE], text.
	 */
	public static void logMessage(String message, String className) {
		System.out.println(getCurrentTime() + " [" + className + "]" + "[MESSAGE] " + message);
	}

	public static String getCurrentTime() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * A new empty temporary file, removed when the JVM ends.
	 */
	public static File getTempFile() throws IOException {
		File tempFile = File.createTempFile("ds_", ".tmp");
		tempFile.deleteOnExit();
		return tempFile;
	}

	public static <T> T[] copyOf(T[] original, int newLength) {
		return Arrays.copyOf(original, newLength);
	}

	/**
	 * Reads the named resource bundle into a Properties object.
	 */
	public static Properties convertResourceBundleToProperties(String bundleName) {
		ResourceBundle bundle = ResourceBundle.getBundle(bundleName);
		Properties properties = new Properties();
		Enumeration<String> keys = bundle.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			properties.setProperty(key, bundle.getString(key));
		}
		return properties;
	}
}
