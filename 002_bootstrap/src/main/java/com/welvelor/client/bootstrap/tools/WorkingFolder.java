package com.welvelor.client.bootstrap.tools;

import com.welvelor.client.bootstrap.os.Platform;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Optional;

/**
 * The program's working folder in the user's home: Equinox's configuration area, the logs, the
 * repository of downloaded bundles and the SWT override folder. It is locked while the program runs.
 */
public class WorkingFolder implements AutoCloseable {

	protected static final String FOLDER_NAME = ".candata";
	protected static final String SWT_FOLDER_NAME = "swt";
	public static final FilenameFilter SWT_JARS = (dir, name) -> name.startsWith("org.eclipse.swt") && name.endsWith(".jar");

	protected File directory;
	protected RandomAccessFile lockFile;
	protected FileLock lock;

	public File getDirectory() {
		if (directory == null) {
			directory = new File(System.getProperty("user.home"), FOLDER_NAME);
			if (!directory.exists()) {
				directory.mkdirs();
				if (Platform.isWindows())
					Platform.hideWindowsDirectory(directory);
			}
			try {
				lockFile = new RandomAccessFile(new File(directory, ".lock"), "rw");
				lock = lockFile.getChannel().tryLock();
			} catch (IOException e) {
				// the folder is used without the lock
			}
		}
		return directory;
	}

	public File getRepository() {
		File repository = new File(getDirectory(), "repository");
		repository.mkdirs();
		return repository;
	}

	//the folder where the login screen puts a downloaded SWT for the next launch
	public boolean hasSWTOverride() {
		return hasSWT(new File(getDirectory(), SWT_FOLDER_NAME));
	}

	//does the folder hold an SWT jar?
	public static boolean hasSWT(File folder) {
		File[] jars = folder.listFiles(SWT_JARS);
		return jars != null && jars.length > 0;
	}

	public Optional<File> getSWTOverride() {
		return hasSWTOverride() ? Optional.of(new File(getDirectory(), SWT_FOLDER_NAME)) : Optional.empty();
	}

	@Override
	public void close() throws IOException {
		if (lock != null && lock.isValid())
			lock.release();
		if (lockFile != null)
			lockFile.close();
	}
}
