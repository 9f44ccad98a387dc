/*
 * Shows a login window and, when OK is pressed, authenticates either with Basic credentials or,
 * for an empty password, with a bearer token from RefreshToken, then asks the server's /provision
 * endpoint for the application's bundles. A successful reply records the server and user in
 * ServerEntries. It also hands the parsed Provision to a background thread that reports to a
 * ProgressDialog registered as the Monitor service and finally raises the framework start level.
 * The constructor pumps SWT events itself and returns only when no shell is left, so it outlives
 * the login window while application windows stay open. Authorization, server URL and proxy
 * settings reach the rest of the process as system properties.
 */
package com.welvelor.client.boot;

import com.welvelor.client.boot.beans.ConnectionInfo;
import com.welvelor.client.boot.beans.Mode;
import com.welvelor.client.boot.beans.Properties;
import com.welvelor.client.boot.beans.ServerEntries;
import com.welvelor.client.boot.beans.ServerEntry;
import com.welvelor.client.boot.interfaces.Monitor;
import com.welvelor.client.boot.io.HttpResponse;
import com.welvelor.client.boot.os.Platform;
import com.welvelor.client.boot.security.RefreshToken;
import com.welvelor.client.boot.tools.Provision;
import com.welvelor.client.boot.widgets.Dialog;
import com.welvelor.client.boot.widgets.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.BundleContext;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * The login screen: connects to the server, provisions the application's bundles and keeps the
 * SWT event loop running until the program's last window is closed.
 */
public class Login {

	/**
	 * Framework start level set once provisioning ends; raising the framework to it starts the
	 * bundles whose own start level is at or below it.
	 */
	protected static final int APPLICATION_START_LEVEL = 10;
	protected static final String SWT_FOLDER_NAME = "swt"; //the launcher's SWT override folder

	protected BundleContext ctx;
	protected Display display;
	protected File workingFolder;
	/**
	 * Saved servers and proxy settings read from the working folder; login() updates the chosen
	 * entry and the proxy.
	 */
	protected ServerEntries entries;
	protected Shell shell;
	protected Combo serverCombo;
	protected Text userText, passwordText, proxyHostText, proxyPortText, proxyUserText;

	/**
	 * Blocks the calling thread: it builds and opens the window, then runs the event loop until
	 * every shell is disposed.
	 */
	public Login(BundleContext ctx, String[] args) throws IOException {
		this.ctx = ctx;
		// The first call creates the display, and the thread that creates it becomes the only
		// thread allowed to touch widgets.
		display = Display.getDefault();
		workingFolder = getWorkingFolder(ctx);
		entries = new ServerEntries(workingFolder);
		createContents();
		shell.open();
		// Runs until the login is cancelled, or until provisioning is over and the application's
		// windows are closed.
		while (display.getShells().length > 0) {
			// When no event is queued, sleep waits for the next one instead of spinning.
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	protected static File getWorkingFolder(BundleContext ctx) throws IOException {
		// The property must be set, or startsWith throws; a file: URL such as
		// "file:/home/u/.candata/" becomes the path "/home/u/.candata/", and any other value is
		// used as a plain path.
		String area = ctx.getProperty("osgi.configuration.area");
		return area.startsWith("file:") ? new File(new URL(area).getPath()) : new File(area);
	}

	protected void createContents() {
		shell = new Shell(display, SWT.DIALOG_TRIM);
		shell.setText("Login");
		shell.setLayout(new GridLayout(2, false));

		serverCombo = new Combo(shell, SWT.DROP_DOWN);
		// Created before its row because selectServer below writes the saved login into it.
		userText = new Text(shell, SWT.BORDER);
		// saved servers, last used first
		entries.stream().filter(ServerEntry::isLastUsed).forEach(this::addServer);
		entries.stream().filter(entry -> !entry.isLastUsed()).forEach(this::addServer);
		// Choosing a saved server from the list refills the user field with that server's last
		// login.
		serverCombo.addListener(SWT.Selection, event -> selectServer(serverCombo.getSelectionIndex()));
		// Index 0 is the last used server after the ordering above; with no saved servers the
		// range check makes this a no-op and both fields stay empty.
		selectServer(0);
		addRow("Server:", serverCombo);
		addRow("User:", userText);
		passwordText = addRow("Password:", new Text(shell, SWT.BORDER | SWT.PASSWORD));

		// Null when nothing was saved; no proxy password is shown, since applyProxy answers proxy
		// challenges with the login password.
		ConnectionInfo proxy = entries.getConnectionInfo();
		proxyHostText = addRow("Proxy host:", new Text(shell, SWT.BORDER));
		proxyPortText = addRow("Proxy port:", new Text(shell, SWT.BORDER));
		proxyUserText = addRow("Proxy user:", new Text(shell, SWT.BORDER));
		if (proxy != null && proxy.getHost() != null) {
			proxyHostText.setText(proxy.getHost());
			proxyPortText.setText(String.valueOf(proxy.getPort()));
			if (proxy.getUsername() != null)
				proxyUserText.setText(proxy.getUsername());
		}

		Composite buttons = new Composite(shell, SWT.NONE);
		// Spans both grid columns; inside it, the two buttons get equal-width columns.
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
		buttons.setLayout(new GridLayout(2, true));
		Button okButton = new Button(buttons, SWT.PUSH);
		Platform.createOKButton(buttons, okButton);
		okButton.addListener(SWT.Selection, event -> login());
		Button cancelButton = new Button(buttons, SWT.PUSH);
		Platform.createCancelButton(buttons, cancelButton);
		// With no other shell open, disposing this one ends the constructor's event loop.
		cancelButton.addListener(SWT.Selection, event -> shell.dispose());

		Platform.adjustDPI(shell);
		shell.pack();
		// A preselected server means the user is filled too, so only the password is left to type.
		if (serverCombo.getText().isEmpty())
			serverCombo.setFocus();
		else
			passwordText.setFocus();
	}

	protected void addServer(ServerEntry entry) {
		serverCombo.add(entry.getHostname());
		// The hostname is both the item text and the data key, which is how selectServer finds the
		// entry; two entries with the same hostname share one key, and the later one wins.
		serverCombo.setData(entry.getHostname(), entry);
	}

	protected void selectServer(int index) {
		// getSelectionIndex gives -1 when nothing in the list is selected.
		if (index < 0 || index >= serverCombo.getItemCount())
			return;
		serverCombo.select(index);
		String login = ((ServerEntry) serverCombo.getData(serverCombo.getItem(index))).getLastLogin();
		userText.setText(login == null ? "" : login);
	}

	/**
	 * Puts a label in the next grid cell and the control after it, filling the row at a preferred
	 * width of 220; it returns the control so a field can be assigned in one line.
	 */
	protected <T extends org.eclipse.swt.widgets.Control> T addRow(String label, T control) {
		new Label(shell, SWT.NONE).setText(label);
		// the control was made before its label, so it goes after it
		control.moveBelow(null);
		GridData gd_control = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_control.widthHint = 220;
		control.setLayoutData(gd_control);
		return control;
	}

	//called on the UI thread when OK is pressed
	protected void login() {
		String server = serverCombo.getText().trim();
		String user = userText.getText().trim();
		// Not trimmed, so spaces count; an empty password selects the browser sign-in.
		String password = passwordText.getText();
		if (server.isEmpty() || user.isEmpty()) {
			showMessage("Please enter the server and the user.");
			return;
		}
		try {
			// Runs before any connection, so both the token refresh and the provision request use
			// the proxy; the settings are stored even if the login then fails.
			applyProxy(password);
			String authorization;
			if (password.isEmpty()) { //sign in through the browser
				File repository = new File(workingFolder, "repository");
				repository.mkdir(); //the refresh token is stored there, before Provision makes it
				// The mode comes from candata.mode, Production by default; an unknown name makes
				// valueOf throw, which the catch below reports.
				RefreshToken token = new RefreshToken(repository, Mode.valueOf(System.getProperty("candata.mode", Mode.Production.name())), display);
				// A stored token that is still valid is reused without a sign-in.
				if (!token.isValid())
					token.refresh();
				String bearer = token.getBearerToken();
				// An empty bearer means the sign-in failed; the window stays open for another try.
				if (bearer.isEmpty()) {
					showMessage("The sign-in failed.");
					return;
				}
				authorization = Properties.getBearer(bearer);
			} else
				authorization = Properties.getBasic(user, password);
			// These properties carry the header value and the base URL to other code in the
			// process.
			System.setProperty(Properties.CANDATA_AUTHORIZATION, authorization);
			System.setProperty("candata.url", "https://" + server);

			HttpResponse response = requestProvision(server, authorization);
			if (!response.isSuccess()) {
				// The error body, decoded with the platform charset, is appended to the message; a
				// null error stream gives an empty text.
				String refusal = response.getInputStream() == null ? "" : new String(response.getInputStream().readAllBytes());
				response.done();
				showMessage("The server refused the login. " + refusal);
				return;
			}
			Provision provision = new Provision();
			// The parsed reply yields the schema name, which is stored through Properties.
			Properties.setSchema(provision.processProvisionRequest(response.getInputStream()));
			response.done();

			// Exact hostname match; an unknown server gets a new entry with an empty map.
			ServerEntry entry = entries.stream().filter(e -> server.equals(e.getHostname())).findFirst().orElse(null);
			if (entry == null) {
				entry = new ServerEntry(server, new HashMap<>());
				entries.add(entry);
			}
			entry.setLastLogin(user);
			entries.setLastUsed(entry);
			// Starts only after the reply stream has been consumed and released.
			startProvisioning(provision);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "login failed", e);
			showMessage("Unable to log in: " + e);
		}
	}

	//the proxy of the screen is saved and applied to every connection the program makes
	protected void applyProxy(String password) {
		// Flags the screen does not show are copied from the saved settings so they survive the
		// save.
		ConnectionInfo saved = entries.getConnectionInfo();
		String host = proxyHostText.getText().trim();
		// An empty host gives an empty ConnectionInfo; otherwise the port must parse as an
		// integer, so "3128" works and an empty or non-numeric port throws NumberFormatException.
		ConnectionInfo proxy = host.isEmpty() ? new ConnectionInfo() : new ConnectionInfo(host, Integer.valueOf(proxyPortText.getText().trim()), proxyUserText.getText().trim());
		if (saved != null) {
			proxy.setPersistentConnection(saved.usePersistentConnection());
			proxy.setIncludeConsole(saved.includeConsole());
		}
		entries.setConnectionInfo(proxy);
		// Sets the standard JDK proxy properties for both schemes, or clears them so a proxy from
		// an earlier attempt is no longer used.
		for (String protocol : new String[] {"http", "https"}) {
			if (proxy.isActive()) {
				System.setProperty(protocol + ".proxyHost", host);
				System.setProperty(protocol + ".proxyPort", proxy.getPort().toString());
			} else {
				System.clearProperty(protocol + ".proxyHost");
				System.clearProperty(protocol + ".proxyPort");
			}
		}
		if (proxy.isAuthenticationRequired()) {
			// The JDK disables Basic authentication for HTTPS tunnelling through a proxy by
			// default; an empty list enables it again.
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
			// Installed process-wide; it answers only proxy challenges, with the proxy user and
			// the login password, and returns null to the server's own challenges.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxy.getUsername(), password.toCharArray()) : null;
				}
			});
		}
	}

	protected HttpResponse requestProvision(String server, String authorization) throws IOException {
		URL url = new URL("https://" + server + "/provision");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty(Properties.AUTH_HEADER, authorization);
		int code = con.getResponseCode();
		// Status 200 hands over the body; any other status hands over the error stream, which may
		// be null. For "localhost:8444" the address looked up is that of "localhost".
		return new HttpResponse(code, InetAddress.getByName(url.getHost()), null, code == 200 ? con.getInputStream() : con.getErrorStream(), con);
	}

	//provisioning runs off the UI thread, the progress window is the Monitor service
	protected void startProvisioning(Provision provision) {
		// Disabled so no second login can start while provisioning runs.
		shell.setEnabled(false);
		ProgressDialog progress = new ProgressDialog(display);
		// The registration is kept so that closing the window withdraws the service.
		progress.setServiceRegistration(ctx.registerService(Monitor.class, progress, null));
		progress.open();
		new Thread(() -> {
			try {
				provision.provision(workingFolder, ctx, progress);
				// A new SWT goes into the override folder, which the launcher reads on the next
				// launch.
				if (provision.isSWTUpdated())
					provision.downloadSWT(new File(workingFolder, SWT_FOLDER_NAME), progress);
				// Raising the system bundle's start level starts the application bundles; the
				// framework performs the change asynchronously.
				ctx.getBundle(0).adapt(FrameworkStartLevel.class).setStartLevel(APPLICATION_START_LEVEL);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "provisioning failed", t);
				Dialog.display(t);
			} finally {
				// Runs on success and failure alike; once the login window is gone, the event loop
				// continues only while the progress or application windows remain.
				display.asyncExec(shell::dispose);
			}
		}, "Provision").start();
	}

	/**
	 * Modal: open() blocks until OK is pressed.
	 */
	protected void showMessage(String message) {
		MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		box.setText("Login");
		box.setMessage(message);
		box.open();
	}

	/**
	 * Same logger name as the bootstrap's LoggerImpl, so both write to one log.
	 */
	protected static Logger logger = Logger.getLogger("Candata");
}
