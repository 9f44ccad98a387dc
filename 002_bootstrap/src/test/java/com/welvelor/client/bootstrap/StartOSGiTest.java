/*
 * Tests StartOSGi's launch steps on a framework that is only initialised, so nothing starts until
 * a test raises the start level. Jars written into the relative osgi folder are what provision
 * installs, and a WorkingFolder under a temporary user.home gives the repository and the swt
 * override folder. The tests cover installing, replacing and removing bundles across launches, an
 * SWT jar from the override replacing the osgi folder's, clearing the repository, removing old
 * logs, and forwarding framework log entries to the Candata logger.
 */
package com.welvelor.client.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvelor.client.bootstrap.tools.WorkingFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.log.LogService;

/**
 * The launcher's provisioning of the osgi/ folder (the tests run in target/test-app, so osgi/ is
 * target/test-app/osgi) into an Equinox framework, its SWT override, cache clearing and logging.
 */
public class StartOSGiTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Relative, so resolved against the process's working directory.
	 */
	File osgi = new File("osgi");
	StartOSGi launcher = new StartOSGi();
	WorkingFolder workingFolder;
	Framework framework;

	@Before
	public void setUp() throws Exception {
		System.setProperty("user.home", temp.newFolder("home").getAbsolutePath());
		// Emptied first, because jars left by an earlier test would be installed too.
		for (File f : osgi.exists() ? osgi.listFiles() : new File[0])
			f.delete();
		osgi.mkdirs();
		// Resets the static logger to the named one whose handlers the log test observes.
		StartOSGi.logger = Logger.getLogger("Candata");
		workingFolder = new WorkingFolder();
		initFramework(temp.newFolder("configuration"));
	}

	//a framework on the configuration folder, initialised and handed to the launcher
	void initFramework(File configuration) throws Exception {
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(launcher.getProperties(configuration));
		// init leaves the framework at start level 0, so bundles can be installed without any
		// being started.
		framework.init();
		launcher.ctx = framework.getBundleContext();
	}

	@After
	public void tearDown() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
		// Releases the lock on the working folder's .lock file.
		workingFolder.close();
		System.clearProperty(StartOSGi.CLEAR_CACHE);
	}

	static File bundle(File dir, String name, String version, String... headers) throws IOException {
		// The swt folder may not exist yet.
		dir.mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		// Singleton: only one version of a name can be resolved at a time, which the SWT tests
		// depend on.
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", name + ";singleton:=true");
		manifest.getMainAttributes().putValue("Bundle-Version", version);
		for (String header : headers)
			manifest.getMainAttributes().putValue(header.split(": ")[0], header.split(": ")[1]);
		File jar = new File(dir, name + "-" + version + ".jar");
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}

	Bundle installed(String name) {
		return Arrays.stream(launcher.ctx.getBundles()).filter(b -> name.equals(b.getSymbolicName())).findFirst().orElse(null);
	}

	@Test
	public void eachLaunchInstallsUpdatesAndUninstallsTheFolderBundles() throws Exception {
		File first = bundle(osgi, "app.one", "1.0.0");
		bundle(osgi, "app.two", "1.0.0");
		launcher.provision(workingFolder, new String[0]);
		// Installed at StartOSGi.START_LEVEL and marked to start once that level is reached.
		assertEquals(StartOSGi.START_LEVEL, installed("app.one").adapt(BundleStartLevel.class).getStartLevel());
		assertTrue(installed("app.one").adapt(BundleStartLevel.class).isPersistentlyStarted());
		long firstId = installed("app.one").getBundleId();

		first.delete();
		bundle(osgi, "app.one", "1.1.0");
		new File(osgi, "app.two-1.0.0.jar").delete();
		launcher.provision(workingFolder, new String[0]);
		assertEquals("1.1.0", installed("app.one").getVersion().toString());
		// A new id means the old version was uninstalled and the new one installed, not updated in
		// place.
		assertTrue(installed("app.one").getBundleId() != firstId);
		assertNull(installed("app.two"));

		long updatedId = installed("app.one").getBundleId();
		launcher.provision(workingFolder, new String[0]);
		assertEquals("an unchanged jar is not reinstalled", updatedId, installed("app.one").getBundleId());
	}

	@Test
	public void theNextLaunchResolvesAnotherSWTBeforeTheBundlesOfLevelSixStart() throws Exception {
		// The first launch installs 3.0.0 and a bundle requiring it and starts both; a fresh
		// framework on the same configuration then reads the 4.0.0 override.
		bundle(osgi, StartOSGi.SWT_BUNDLE_NAME, "3.0.0");
		bundle(osgi, "app.one", "1.0.0", "Require-Bundle: " + StartOSGi.SWT_BUNDLE_NAME);
		launcher.provision(workingFolder, new String[0]);
		raiseToLevelSix();
		framework.stop();
		framework.waitForStop(10000);
		// The same folder setUp created, so the bundles installed by the first launch persist into
		// this one.
		initFramework(new File(temp.getRoot(), "configuration"));

		bundle(new File(workingFolder.getDirectory(), "swt"), StartOSGi.SWT_BUNDLE_NAME, "4.0.0");
		launcher.provision(workingFolder, new String[0]);
		raiseToLevelSix();
		assertEquals("4.0.0", installed(StartOSGi.SWT_BUNDLE_NAME).getVersion().toString());
		assertEquals(Bundle.ACTIVE, installed(StartOSGi.SWT_BUNDLE_NAME).getState());
		assertEquals(Bundle.ACTIVE, installed("app.one").getState());
		// No removal-pending bundle means nothing is still wired to the replaced SWT.
		assertTrue(framework.adapt(FrameworkWiring.class).getRemovalPendingBundles().isEmpty());
	}

	void raiseToLevelSix() throws Exception {
		framework.start();
		CountDownLatch raised = new CountDownLatch(1);
		// The listener gets the event once the framework has reached the level; await has no
		// timeout.
		framework.adapt(FrameworkStartLevel.class).setStartLevel(StartOSGi.START_LEVEL, event -> raised.countDown());
		raised.await();
	}

	@Test
	public void anSWTOverrideReplacesTheFolderSWT() throws Exception {
		bundle(osgi, StartOSGi.SWT_BUNDLE_NAME, "3.0.0");
		File properties = temp.newFile("client.properties");
		File swtDir = temp.newFolder("swt");
		// Lines are "key:value"; the swt.dir entry names the folder getSWTOverride returns.
		Files.write(properties.toPath(), ("other:x\nswt.dir:" + swtDir.getAbsolutePath() + "\n").getBytes());
		assertEquals(swtDir, launcher.getSWTOverride(workingFolder, new String[] {properties.getPath()}).get());

		bundle(new File(workingFolder.getDirectory(), "swt"), StartOSGi.SWT_BUNDLE_NAME, "4.0.0");
		launcher.provision(workingFolder, new String[] {properties.getPath()});
		assertEquals("4.0.0", installed(StartOSGi.SWT_BUNDLE_NAME).getVersion().toString());
		// The installed SWT version is also published as a system property.
		assertEquals("4.0.0", System.getProperty(StartOSGi.SWT_VERSION_PROPERTY));
	}

	@Test
	public void clearRepositoryKeepsOnlySWTAndEmptiesTheRepository() throws Exception {
		bundle(osgi, StartOSGi.SWT_BUNDLE_NAME, "3.0.0");
		bundle(osgi, "app.one", "1.0.0");
		launcher.provision(workingFolder, new String[0]);
		new File(workingFolder.getRepository(), "app.jar").createNewFile();

		System.setProperty(StartOSGi.CLEAR_CACHE, StartOSGi.CLEAR_CACHE_REPOSITORY);
		// Returns true; the application bundles and the repository's files are removed, SWT stays,
		// and the property is consumed.
		assertTrue(launcher.doClear(framework, workingFolder));
		assertNull(installed("app.one"));
		assertTrue(installed(StartOSGi.SWT_BUNDLE_NAME) != null);
		assertEquals(0, workingFolder.getRepository().list().length);
		assertNull(System.getProperty(StartOSGi.CLEAR_CACHE));

		System.setProperty(StartOSGi.CLEAR_CACHE, StartOSGi.CLEAR_CACHE_SHUTDOWN);
		// The shutdown option returns false and leaves one bundle, the system bundle, which
		// getBundles always includes.
		assertFalse(launcher.doClear(framework, workingFolder));
		assertEquals(1, launcher.ctx.getBundles().length);
	}

	@Test
	public void oldLogsAreRemovedAndFrameworkEntriesReachTheLogger() throws Exception {
		File logs = new File(workingFolder.getDirectory(), "logs");
		logs.mkdirs();
		File old = new File(logs, "old.log");
		old.createNewFile();
		// 40 days is 3,456,000,000 ms, past the int range, hence the long literal 40L.
		old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		File recent = new File(logs, "recent.log");
		recent.createNewFile();
		StartOSGi.tidyOldLogs(logs);
		assertFalse(old.exists());
		assertTrue(recent.exists());

		List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			// Synchronized because delivery may happen on another thread.
			@Override public void publish(LogRecord record) { synchronized (records) { records.add(record); } }
			@Override public void flush() {}
			@Override public void close() {}
		};
		Logger.getLogger("Candata").addHandler(handler);
		try {
			launcher.registerLogger(launcher.ctx);
			@SuppressWarnings("deprecation")
			LogService log = launcher.ctx.getService(launcher.ctx.getServiceReference(LogService.class));
			IllegalStateException failure = new IllegalStateException("failure");
			log.log(LogService.LOG_WARNING, "framework warning", failure);
			// Waits up to 50 × 100 ms, 5 seconds, because log entries reach listeners
			// asynchronously.
			for (int i = 0; i < 50 && records.stream().noneMatch(r -> r.getMessage().contains("framework warning")); i++)
				Thread.sleep(100);
			LogRecord record = records.stream().filter(r -> r.getMessage().contains("framework warning")).findFirst().get();
			// WARN maps to WARNING and the exception is passed through.
			assertEquals(Level.WARNING, record.getLevel());
			assertEquals(failure, record.getThrown());
		} finally {
			Logger.getLogger("Candata").removeHandler(handler);
		}
	}
}
