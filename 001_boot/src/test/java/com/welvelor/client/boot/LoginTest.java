/*
 * Drives Login end to end against a local HTTPS server started from ../stubs/start.sh on port
 * 8444. Each test runs in a fresh OSGi framework whose configuration area is a temporary working
 * folder under a temporary user.home, and the jars put in the served folder are what the server
 * offers. session opens the real login screen, runs the test's actions from a timer inside its
 * event loop, and closes the progress window once provisioning ends, as the application would. It
 * then waits for the start level change, after which the tests check bundles, system properties
 * and the saved entries.
 */
package com.welvelor.client.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvelor.client.boot.beans.ServerEntries;
import com.welvelor.client.boot.interfaces.Monitor;
import com.welvelor.client.boot.security.AuthenticateSupport;
import com.welvelor.client.boot.tools.Provision;
import com.welvelor.client.boot.widgets.ProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * The login screen against the server stand-in of stubs/ (started here on port 8444, its sign-in
 * service on 443), in an Equinox framework whose configuration area is the working folder.
 */
public class LoginTest {

	static final String SERVER = "localhost:8444";
	static Process stub;
	static File served;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	Framework framework;
	BundleContext ctx;
	File workingFolder;
	Display display = Display.getDefault();
	Login login;
	List<String> messages = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		// The arguments give the port, the folder whose jars are offered, the schema the reply
		// names and the user:password pair the server accepts, as the assertions below rely on.
		stub = new ProcessBuilder("bash", "../stubs/start.sh", "8444", served.getAbsolutePath(), "testschema", "alice:secret")
				.redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
		// Polls for up to 600 × 100 ms, 60 seconds, and returns on the first accepted connection.
		for (int i = 0; i < 600; i++) {
			try (Socket socket = new Socket("localhost", 8444)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the server stand-in did not start, see target/stub.log");
	}

	@AfterClass
	public static void stopServer() {
		stub.destroy();
	}

	@Before
	public void setUp() throws Exception {
		// Shared by all tests, so each starts with nothing offered.
		for (File f : served.listFiles())
			f.delete();
		System.setProperty("user.home", temp.newFolder("home").getAbsolutePath());
		// Matches the folder name WorkingFolder uses under user.home.
		workingFolder = temp.newFolder("home", ".candata");
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.configuration.area", workingFolder.getAbsolutePath());
		// Starts below Login.APPLICATION_START_LEVEL, so installed application bundles stay
		// stopped until provisioning raises the level.
		properties.put("osgi.startLevel", "6");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		ctx = framework.getBundleContext();
	}

	@After
	public void tearDown() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
		// Set only by the debug folder test; clearing it keeps it out of later tests.
		System.clearProperty("candata.debug.dir");
	}

	static File bundle(File dir, String name, String version, String... headers) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", name);
		manifest.getMainAttributes().putValue("Bundle-Version", version);
		// Each extra header is given as "Name: value" and split at ": ".
		for (String header : headers)
			manifest.getMainAttributes().putValue(header.split(": ")[0], header.split(": ")[1]);
		File jar = new File(dir, name + "-" + version + ".jar");
		// The jar holds only its manifest.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}

	Bundle installed(String name) {
		return Arrays.stream(ctx.getBundles()).filter(b -> name.equals(b.getSymbolicName())).findFirst().orElse(null);
	}

	//opens the screen, runs the actions on it and, once provisioned, closes the progress window as the application does
	void session(Consumer<Login> actions) throws Exception {
		// the framework announces the raised start level once it has started the bundles of that level
		CountDownLatch raised = new CountDownLatch(ctx.getBundle(0).adapt(FrameworkStartLevel.class).getStartLevel() < Login.APPLICATION_START_LEVEL ? 1 : 0);
		ctx.addFrameworkListener(event -> {
			if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED)
				raised.countDown();
		});
		// Login's constructor runs the event loop, so this timer fires 100 ms into it and the
		// actions run on the UI thread while the window is open.
		display.timerExec(100, () -> {
			actions.accept(login);
			closeWhenProvisioned();
		});
		// Returns only when no shell is left, that is, after both the login window and the
		// progress window are closed.
		new Login(ctx, new String[0]) {
			@Override
			protected void createContents() {
				// Captured before the widgets are built, since the constructor does not return
				// until the session is over.
				login = this;
				super.createContents();
			}

			@Override
			protected void showMessage(String message) {
				// Collected instead of shown, since a modal box would block the timer's actions.
				messages.add(message);
			}
		};
		// The await's result is ignored; a timeout shows up in the assertions that follow.
		raised.await(10, TimeUnit.SECONDS);
	}

	void closeWhenProvisioned() {
		// Polls every 100 ms until the provisioning thread has disposed the login window; a failed
		// login leaves it open, so the actions must end in a successful login or dispose the shell
		// themselves, or the session never returns.
		if (!login.shell.isDisposed()) {
			display.timerExec(100, this::closeWhenProvisioned);
			return;
		}
		ServiceReference<Monitor> monitor = ctx.getServiceReference(Monitor.class);
		// Null when no provisioning was started.
		if (monitor != null)
			ctx.getService(monitor).close();
	}

	static void fill(Login login, String server, String user, String password) {
		login.serverCombo.setText(server);
		login.userText.setText(user);
		login.passwordText.setText(password);
	}

	@Test
	public void passwordLoginProvisionsStartsAndUpdatesTheServedBundles() throws Exception {
		bundle(served, "demo.app", "1.0.0");
		bundle(served, "old.app", "1.0.0");
		// An SWT bundle is downloaded into the swt folder but not installed, as the checks below
		// show.
		bundle(served, "org.eclipse.swt", "9.0.0");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(served, "vb6tool.exe.gz")))) {
			out.write("MZ executable".getBytes());
		}
		session(login -> {
			// An empty server is refused before any request, and the wrong password draws the
			// server's refusal text; the window stays open for the next try.
			fill(login, "", "alice", "secret");
			login.login();
			fill(login, SERVER, "alice", "wrong");
			login.login();
			assertEquals(2, messages.size());
			assertTrue(messages.get(1), messages.get(1).contains("Invalid user or password"));
			assertFalse(login.shell.isDisposed());
			// The JDK's default http.nonProxyHosts excludes localhost, so the request still
			// reaches the local server directly while these properties are set.
			login.proxyHostText.setText("proxy.example");
			login.proxyPortText.setText("3128");
			login.proxyUserText.setText("bob");
			fill(login, SERVER, "alice", "secret");
			login.login();
		});
		assertEquals(Bundle.ACTIVE, installed("demo.app").getState());
		assertEquals(Bundle.ACTIVE, installed("old.app").getState());
		assertEquals("testschema", System.getProperty("candata.schema"));
		assertEquals("https://" + SERVER, System.getProperty("candata.url"));
		assertEquals("proxy.example", System.getProperty("https.proxyHost"));
		File vb6 = new File(workingFolder, "repository/vb6/vb6tool.exe");
		assertEquals(vb6.getAbsolutePath(), System.getProperty("vb6.executable"));
		assertEquals("MZ executable", new String(Files.readAllBytes(vb6.toPath())));
		assertTrue(new File(workingFolder, "swt/org.eclipse.swt-9.0.0.jar").exists());
		assertNull(installed("org.eclipse.swt")); // the launcher alone installs SWT

		// Reloaded from disk, which shows that the entry and the proxy settings were saved.
		ServerEntries entries = new ServerEntries(workingFolder);
		assertEquals("alice", entries.get(0).getLastLogin());
		assertTrue(entries.get(0).isLastUsed());
		assertEquals("bob", entries.getConnectionInfo().getUsername());
		assertEquals(Integer.valueOf(3128), entries.getConnectionInfo().getPort());

		// the next login: the screen preselects the server, a changed bundle is replaced, a dropped
		// one uninstalled, and an unchanged one not downloaded again
		new File(served, "old.app-1.0.0.jar").delete();
		new File(served, "demo.app-1.0.0.jar").delete();
		bundle(served, "demo.app", "1.1.0");
		bundle(served, "kept.app", "1.0.0");
		// A local copy with a last-modified time of 1000 ms; an unchanged time afterwards shows it
		// was not downloaded again.
		File kept = new File(workingFolder, "repository/kept.app-1.0.0.jar");
		Files.copy(new File(served, "kept.app-1.0.0.jar").toPath(), kept.toPath());
		kept.setLastModified(1000);
		session(login -> {
			assertEquals(SERVER, login.serverCombo.getText());
			assertEquals("alice", login.userText.getText());
			assertEquals("proxy.example", login.proxyHostText.getText());
			// Clearing the host removes the proxy properties, as the last check shows.
			login.proxyHostText.setText("");
			login.passwordText.setText("secret");
			login.login();
		});
		assertEquals("1.1.0", installed("demo.app").getVersion().toString());
		assertEquals(Bundle.ACTIVE, installed("demo.app").getState());
		assertNull(installed("old.app"));
		assertEquals(1000, kept.lastModified());
		assertEquals(Bundle.ACTIVE, installed("kept.app").getState());
		assertNull(System.getProperty("https.proxyHost"));
	}

	@Test
	public void anUnlistedBundleWhoseClassPathHidesItsManifestIsUninstalled() throws Exception {
		File jar = bundle(temp.newFolder("wrapped"), "wrapped.app", "1.0.0", "Bundle-ClassPath: lib/wrapped.jar");
		// Installed by reference at the application start level; its Bundle-ClassPath names a
		// nested jar that the file does not hold.
		Bundle wrapped = ctx.installBundle("reference:file:" + jar.getAbsolutePath());
		wrapped.adapt(BundleStartLevel.class).setStartLevel(Login.APPLICATION_START_LEVEL);
		Provision provision = new Provision();
		// A reply naming only the schema and no bundles, so the installed bundle is not listed.
		provision.processProvisionRequest(new ByteArrayInputStream("testschema\n".getBytes()));
		// Used as the Monitor without a service registration, so close only queues the window's
		// disposal.
		ProgressDialog progress = new ProgressDialog(display);
		provision.provision(workingFolder, ctx, progress);
		progress.close();
		assertEquals(Bundle.UNINSTALLED, wrapped.getState());
	}

	@Test
	public void debugFolderJarsWinOverTheServers() throws Exception {
		bundle(served, "demo.app", "1.0.0");
		File debug = temp.newFolder("debug");
		bundle(debug, "demo.app", "2.0.0");
		// A jar of the same name in this folder is installed instead of the served one: 2.0.0 over
		// 1.0.0.
		System.setProperty("candata.debug.dir", debug.getAbsolutePath());
		session(login -> {
			fill(login, SERVER, "alice", "secret");
			login.login();
		});
		assertEquals("2.0.0", installed("demo.app").getVersion().toString());
	}

	//answers the sign-in window, while it is open during this login, with the sign-in stand-in's page
	void signInThroughTheWindow(Login login, String page) {
		// Every second, until the login window is disposed, it writes the page into the Browser
		// that is the first child of each sign-in window.
		display.timerExec(1000, () -> {
			Arrays.stream(display.getShells()).filter(AuthenticateSupport.class::isInstance).forEach(window -> ((Browser) window.getChildren()[0]).setText(page));
			if (!login.shell.isDisposed())
				signInThroughTheWindow(login, page);
		});
	}

	@Test
	public void anEmptyPasswordSignsInThroughTheWindowOnceAndReusesTheRefreshToken() throws Exception {
		bundle(served, "demo.app", "1.0.0");
		// Fetched once from the sign-in service started along with the test server.
		String page = new String(new URL("https://oauth2.authhost.example/?auto=true").openStream().readAllBytes());
		File token = new File(workingFolder, "repository/.token");
		session(login -> {
			fill(login, SERVER, "alice", "");
			signInThroughTheWindow(login, page);
			login.login();
		});
		assertTrue(System.getProperty("candata.authorization").startsWith("Bearer "));
		assertEquals(Bundle.ACTIVE, installed("demo.app").getState());
		String stored = new String(Files.readAllBytes(token.toPath()));
		// The stored token must appear in the page between "= " and "<br".
		assertTrue(stored, page.contains("= " + stored.trim() + "<br"));

		// the next login reuses the stored token: a window would sign in with an unknown one
		session(login -> {
			fill(login, SERVER, "alice", "");
			signInThroughTheWindow(login, "Refresh token = a-refresh-token-the-stand-in-never-issued<br>");
			login.login();
		});
		// No message and an unchanged token file show that no window sign-in happened.
		assertEquals(Arrays.asList(), messages);
		assertEquals(stored, new String(Files.readAllBytes(token.toPath())));

		// With an unknown token and no window answered, the refresh fails and leaves the login
		// window open, so the actions dispose it.
		Files.write(token.toPath(), Arrays.asList("a-refresh-token-the-stand-in-never-issued"));
		session(login -> {
			fill(login, SERVER, "alice", "");
			login.login();
			assertEquals(Arrays.asList("The sign-in failed."), messages);
			login.shell.dispose();
		});
		// A failed refresh removes the stored token.
		assertFalse(token.exists());
	}
}
