package com.welvelor.client.bootstrap.os;

import java.awt.Toolkit;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Map;

public class Platform {

	private static String OS_NAME = System.getProperty("os.name");

	public static boolean isWindows = OS_NAME.equals("win32") || OS_NAME.toLowerCase().contains("windows");
	public static boolean isGTK = OS_NAME.equals("gtk");
	public static boolean isOSX = OS_NAME.equals("carbon") 
			|| OS_NAME.equals("cocoa")
			|| System.getProperty("os.name").contains("OS X");

	protected static float DEFAULT_DPI = 96.0f;

	public static boolean isWindows() {
		return isWindows;
	}

	public static void initializeToolkit() {
		if (isOSX) {
			Toolkit.getDefaultToolkit();
		}
	}

	/**
	 * Marks the given directory as hidden using the Windows attrib command
	 * @param directory - Application's directory
	 */
	public static void hideWindowsDirectory(File directory) {
		try {
			Process proc = Runtime.getRuntime().exec(
					new String[] { "attrib", "+h", directory.getAbsolutePath() });
			// Blocks until attrib exits; any failure, including a missing command, leaves the
			// folder visible.
			proc.waitFor();
			return;
		} catch (Throwable t) {
			// fail - don't hide folder
		}
	}

	/**
	 * Returns true on OS X when the process was not started on the first thread
	 */
	public static boolean needsOSXExecutor(Map<String, String> environment) {
		if (!isOSX)
			return false;

		// The runtime name is normally "pid@host", so the part before "@" is the process id.
		String pid = ManagementFactory.getRuntimeMXBean().getName()
				.split("@")[0];

		String onFirstThread = environment.get("JAVA_STARTED_ON_FIRST_THREAD_"
				+ pid);

		// A missing variable counts as not started on the first thread, so OS X then needs the
		// executor.
		return !"1".equals(onFirstThread);
	}
}
