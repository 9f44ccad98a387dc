/*
 * Installs and updates OSGi bundles from a provisioning manifest. processProvisionRequest reads a
 * schema line and then four-line records (url, symbolic name, version, byte size) into the
 * `required` map, keyed by symbolic name. provision then checks every installed bundle: it
 * uninstalls damaged ones and drops unlisted or outdated ones above start level 6, and leaves in
 * `required` only the entries that still need installing. Those files are downloaded into a
 * repository directory with resumable retries, vb6 entries are gunzipped, and the rest are
 * installed and started. processProvisionRequest must run first, because provision and downloadSWT
 * both read `required`.
 */
package com.welvelor.client.boot.tools;

import com.welvelor.client.boot.beans.Properties;
import com.welvelor.client.boot.interfaces.Monitor;
import com.welvelor.client.boot.io.MonitoredInputStream;
import com.welvelor.client.boot.widgets.Dialog;
import com.welvelor.client.boot.zoo.interfaces.Parameter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.Version;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;

public class Provision {

	public String processProvisionRequest(InputStream in) throws IOException {
		String schema = "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			schema = reader.readLine();
			for (String url = reader.readLine(); url != null; url = reader.readLine()) {
				RequiredBundle rb = new RequiredBundle();
				rb.url = url;
				rb.bundleName = reader.readLine();
				rb.bundleVersion = reader.readLine();
				rb.fileSize = new Long(reader.readLine());
				required.put(rb.bundleName, rb);
			}

		} finally {
			in.close();
		}
		
		// Debug jars are read after the manifest, so a debug jar replaces a manifest entry with
		// the same symbolic name.
		String debugBundleDir = System.getProperty("candata.debug.dir");
		if (debugBundleDir != null) {
			processDebugDir(debugBundleDir);
		}
		
		return schema;
	}
	
	/**
	 * Reflects the current contents of `required`, which provision edits, so the answer depends on
	 * when it is called.
	 */
	public boolean isSWTUpdated() {
		return required.keySet().stream().filter(SWT_BUNDLE_NAME::equals).findFirst().isPresent();
	}
	
	/**
	 * The get() throws NoSuchElementException when no SWT entry exists, so isSWTUpdated should be
	 * checked first. A cached file is reused only when its length equals the manifest size.
	 */
	public File downloadSWT(File toDir, Monitor monitor) throws Exception {
		RequiredBundle rb = required.keySet().stream().filter(SWT_BUNDLE_NAME::equals).findFirst().map(required::get).get();
		String filename = rb.url.substring(rb.url.lastIndexOf("/") + 1);
		File destinationFile = new File(toDir, filename);
		if (!destinationFile.exists() || destinationFile.length() != rb.fileSize) {
			if (toDir.exists()) {
				// Any other file in the directory is removed before downloading, so only one SWT
				// archive is kept.
				Stream.of(toDir.listFiles()).forEach(File::delete);
			}
			downloadFile(destinationFile, rb, monitor);
		} else {
			return destinationFile;
		}
		
		// A packed name is mapped to its jar name, e.g. "swt.pack.gz" becomes "swt.jar".
		if (destinationFile.getName().endsWith(Provision.PACK_EXTENSION)) {
			return new File(destinationFile.getAbsolutePath().replace(Provision.PACK_EXTENSION, Provision.JAR_EXTENSION));
		} else {
			return destinationFile;
		}
	}

	/**
	 * Adds every ".jar" in the directory as a required bundle with a file: URL and its real
	 * length. The name and version come from the jar's own manifest, so each jar needs one.
	 */
	protected void processDebugDir(String debugBundleDir) throws IOException {
		File dir = new File(debugBundleDir);
		for (File file : dir.listFiles()) {
			if (file.getName().endsWith(".jar")) {
				RequiredBundle rb = new RequiredBundle();
				rb.url = file.toURI().toURL().toString();
				Manifest man;
				try (JarFile jar = new JarFile(file)) {
					man = jar.getManifest();
				}
				rb.bundleName = getBundleSymbolicName(man);
				rb.bundleVersion = man.getMainAttributes().getValue("Bundle-Version");
				rb.fileSize = file.length();
				required.put(rb.bundleName, rb);
			}
		}
	}
	
	/**
	 * Drops directives after the first ';', e.g. "a.b; singleton:=true" gives "a.b". Returns null
	 * when the header is absent.
	 */
	protected String getBundleSymbolicName(Manifest man) {
		String name = man.getMainAttributes().getValue("Bundle-SymbolicName");
		if (name == null) return null;
		int optionPos = name.indexOf(';');
		if (optionPos != -1) name = name.substring(0, optionPos).trim();
		return name;
	}

	public void provision(File baseDir, BundleContext ctx, Monitor monitor) {
		// Identify bundles that need to be replaced
		this.ctx = ctx;

		// Set whenever something is uninstalled, so the framework refresh at the end runs only
		// then.
		boolean removedBundles = false;
		monitor.beginTask("Checking Versions", -1);
		monitor.subTask("");
		BundleException processingError=null;
		for (Bundle bundle : ctx.getBundles()) {
			// Bundle id 0 is the OSGi system bundle, which is never touched.
			if (bundle.getBundleId() != 0) {
				try {
					error("Processing bundle: " + bundle.getSymbolicName());
					RequiredBundle replacementBundle = null;
					// Removing the entry means only entries put back below, or entries with no
					// installed bundle of that name, remain to be installed.
					RequiredBundle update = required.remove(bundle.getSymbolicName());

					// A bundle is damaged when it has no manifest and is not a fragment, or when
					// the check throws. Its manifest entry is put back so a fresh copy is
					// installed.
					if (!isBundleGood(bundle)) {
						try {
							error("   Uninstalling " + bundle.getSymbolicName());
							bundle.uninstall();
							removedBundles = true;
						} catch (Exception e) {
							error("couldn't uninstall bundle: " + bundle.getSymbolicName(), e);
						}
						if (update != null)
							required.put(bundle.getSymbolicName(), update);
					} else if (update != null && !isVersionLessThanOne(update)) {
						replacementBundle = checkVersion(monitor, bundle, update);

						if (replacementBundle != null)
							required.put(bundle.getSymbolicName(), update);
					}

					// Unlisted bundles and bundles whose version differs are dropped only above
					// start level 6. Example: X 2.0 at level 10 with the manifest listing X 2.1 is
					// uninstalled and reinstalled, while X 2.0 listed as 2.0 is left alone.
					if (bundle.getState() != Bundle.UNINSTALLED && (update == null || replacementBundle != null)) {
						BundleStartLevel sl = bundle.adapt(BundleStartLevel.class);
						if (sl.getStartLevel() > 6) {
							error("   Uninstalling " + bundle.getSymbolicName());
							bundle.uninstall();
							removedBundles = true;
						}
					}
				} catch (BundleException be) {
					// Only the first error is shown in a dialog; the loop still processes the
					// remaining bundles.
					if (processingError == null)
						processingError = be;
					error("Error processing bundle "+bundle.getSymbolicName(), be);
				}
			} else {
				error("Skipping system bundle: " + bundle.getSymbolicName());
			}
		}
		
		if (processingError != null) {
			Dialog.display(processingError);
		}

		// Install and start the new versions of bundles
		if (required.values().size() > 0)
			monitor.beginTask("Preparing Application…",calculateTotalBytes(required.values()));

		// Holds downloaded bundle files, with vb6 archives in a "vb6" subdirectory.
		File repositoryDir = new File(baseDir, "repository");
		if (!repositoryDir.exists())
			repositoryDir.mkdir();
		
		List<Bundle> toStart = new ArrayList<>();
		// vb6 files are checked here under the repository root, but they live in the vb6
		// subdirectory, so they always pass this filter. vb6UpdateRequired then decides whether to
		// download them.
		downloadFiles(repositoryDir, getListToDownload(repositoryDir, required.values()), monitor);
		// Two units per entry: one for installing and one for starting.
		monitor.beginTask("Preparing Application…", required.values().size() * 2);
		
		// installVb6 extracts vb6 entries and returns false so they drop out. Each remaining entry
		// is installed, and only the BundleExceptions that installBundle returns are collected.
		List<BundleException> processingErrors  = required.values().stream().
				filter(rb -> installVb6(rb, repositoryDir)).
				filter(rb -> !SWT_BUNDLE_NAME.equals(rb.bundleName)). //the launcher installs SWT, this entry is for downloadSWT
				map(rb -> installBundle(rb, toStart, repositoryDir, monitor)).
				filter(e -> e != null).
				collect(Collectors.toList());
		
		if (processingErrors.size() > 0) {
			Dialog.display(processingErrors.get(0));
		}

		monitor.subTask("");
		
		// Bundles are started only after all of them are installed, so new bundles that depend on
		// each other can resolve.
		startBundles(toStart, monitor);

		// If we uninstalled any bundles then throw away the old versions
		if (removedBundles) {
			monitor.subTask("Removing Unnecessary Files");
			// Passing null refreshes the bundles pending removal, which releases the uninstalled
			// ones.
			FrameworkWiring framework = ctx.getBundle(0).adapt(FrameworkWiring.class);
			framework.refreshBundles(null, new FrameworkListener[0]);
			monitor.worked(1);
		}

		monitor.beginTask("Preparing Application…", -1);
		monitor.subTask("Initializing");

		monitor.done();
	}

	/**
	 * Example: "0.9.5" gives true and "1.0.0" gives false. A malformed version string throws
	 * IllegalArgumentException.
	 */
	protected boolean isVersionLessThanOne(RequiredBundle update) {
		Version version = new Version(update.bundleVersion);
		int compare = version.compareTo(new Version("1.0.0"));
		if (compare < 0)
			return true;
		else
			return false;
	}

	protected boolean isBundleGood(Bundle bundle) {
		try {
			if (bundle.getResource("META-INF/MANIFEST.MF") != null || isFragment(bundle))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true for non-vb6 entries so they continue through the install filter. For vb6
	 * entries it gunzips the downloaded archive and returns false even when extraction fails; the
	 * error is only logged.
	 */
	protected boolean installVb6(RequiredBundle rb, File repositoryDir) {
		if (!rb.isVb6Executable())
			return true;
		String url = rb.url;
		String filename = url.substring(url.lastIndexOf("/") + 1);
		File repositoryFile = new File(getVb6RepoDir(repositoryDir), filename);
		try {
			processVb6(repositoryFile);
		} catch (IOException e) {
			error("Error installing vb6  " + repositoryFile, e);
		}
		return false;
	}

	/**
	 * Returns the BundleException so the caller can report it. Any other failure is only logged
	 * and returns null, so that bundle is neither reported nor started.
	 */
	protected BundleException installBundle(RequiredBundle rb, List<Bundle> toStart, File repositoryDir, Monitor monitor) {
		try {
			monitor.subTask("Installing Updates");
			File repoFile = retrieveFile(repositoryDir, rb);
			error("Installing bundle " + repoFile.getName());

			// The location points at the repository file, so the file must stay in place after
			// installation.
			Bundle bundle = ctx.installBundle("reference:file:" + repoFile.getAbsolutePath());
			error("   Installed bundle " + bundle.getSymbolicName());

			// The boot bundle gets level 6, the highest level that the uninstall check in
			// provision spares; every other bundle gets 10.
			if (bundle.getSymbolicName().equals("com.welvelor.client.boot"))
				bundle.adapt(BundleStartLevel.class).setStartLevel(6);
			else
				bundle.adapt(BundleStartLevel.class).setStartLevel(10);

			toStart.add(bundle);
			monitor.worked(1);
		} catch (BundleException e) {
			error("Error adding bundle " + rb.url, e);
			return e;
		} catch (Throwable t) {
			error("Error downloading bundle " + rb.url, t);
		}
		return null;
	}

	/**
	 * Strips the last three characters for the extracted name, e.g. "tool.exe.gz" becomes
	 * "tool.exe". When the extracted name ends in "exe", every other exe in the vb6 directory is
	 * deleted. Returns true only when the extracted file is absent.
	 */
	protected boolean isVb6UpdateRequired(File repositoryDir, RequiredBundle rb) {
		File vb6Dir = getVb6RepoDir(repositoryDir);
		if (!vb6Dir.exists())
			vb6Dir.mkdir();

		String url = rb.url;
		String filename = url.substring(url.lastIndexOf("/") + 1);
		File requiredVb6 = new File(vb6Dir, filename.substring(0, filename.length() - 3));
		if (requiredVb6.getName().endsWith("exe")) {
			for (File f : vb6Dir.listFiles(file -> 
				((file.getName().endsWith("exe") && !file.getName().equals(requiredVb6.getName()))))
				) {
				f.delete();
			}
		}

		if (requiredVb6.exists())
			return false;
		else
			return true;
	}

	protected File getVb6RepoDir(File repositoryDir) {
		return new File(repositoryDir, "vb6");
	}

	/**
	 * The progress total is the sum of entry sizes, each truncated to int. Any exception thrown by
	 * a download shows an error and ends the JVM with exit code 1.
	 */
	protected void downloadFiles(File repositoryDir, List<RequiredBundle> bundles, Monitor monitor) {
		monitor.beginTask("Preparing Application…", bundles.stream().collect(Collectors.summingInt(b -> new Long(b.fileSize).intValue())));
		bundles.forEach(rb -> {
			if (vb6UpdateRequired(rb, repositoryDir, monitor)) {
				String url = rb.url;
				String filename = url.substring(url.lastIndexOf("/") + 1);
				File repositoryFile = new File(rb.isVb6Executable() ? getVb6RepoDir(repositoryDir) : repositoryDir,
						filename);
				monitor.subTask("Downloading Updates");
				try {
					downloadFile(repositoryFile, rb, monitor);
				} catch (Exception e) {
					displayMessage("Unable to download the file " + repositoryFile.getName()
							+ ".  Please try again or contact support@vendor.example", SWT.ICON_ERROR | SWT.OK);
					logger.log(Level.SEVERE, "Download failed - exiting " + repositoryFile.getName());
					System.exit(1);
				}
			}
		});
	}

	/**
	 * When the vb6 file is already extracted, its full size is credited to the monitor so the
	 * progress bar still reaches its total.
	 */
	protected boolean vb6UpdateRequired(RequiredBundle rb, File repositoryDir, Monitor monitor) {
		if (rb.isVb6Executable()) {
			if (!isVb6UpdateRequired(repositoryDir, rb)) {
				monitor.worked(rb.fileSize.intValue());
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the ".gz" suffix to get the target name. The vb6.executable system property is set
	 * for an exe even when it was already extracted. When the target is absent, the archive is
	 * gunzipped in 10000-byte chunks and then deleted, even if extraction failed.
	 */
	protected void processVb6(File repositoryFile) throws FileNotFoundException, IOException {
		String name = repositoryFile.getName();
		File uncompressed = new File(repositoryFile.getParentFile(), name.substring(0, name.length() - 3));
		if (uncompressed.getName().endsWith("exe")) {
			System.setProperty("vb6.executable", uncompressed.getAbsolutePath());
		}
		if (!uncompressed.exists()) {
			try (InputStream in = new GZIPInputStream(new FileInputStream(repositoryFile));
							OutputStream out = new FileOutputStream(uncompressed)) {
				byte[] buf = new byte[10000];
				int read = in.read(buf);
				while (read != -1) {
					out.write(buf, 0, read);
					read = in.read(buf);
				}
			} finally {
				repositoryFile.delete();
			}
		}
	}

	/**
	 * Example: "a-1.2.jar" gives "a", "b.jar" gives "b", and a name with neither a dash nor ".jar"
	 * is returned unchanged.
	 */
	protected String getFileDescription(String url) {
		String fileDescription = url.substring(url.lastIndexOf("/") + 1);
		int indexOfDash = fileDescription.indexOf("-");
		if (indexOfDash != -1)
			return fileDescription.substring(0, indexOfDash);
		int indexOfJar = fileDescription.indexOf(".jar");
		if (indexOfJar != -1)
			return fileDescription.substring(0, indexOfJar);
		return fileDescription;
	}

	protected List<RequiredBundle> getListToDownload(File repositoryDir, Collection<RequiredBundle> bundles) {
		return bundles.stream().filter(b -> isBundleMissing(repositoryDir, b)).collect(Collectors.toList());
	}

	/**
	 * Packed names are checked under their jar name, matching the name used by retrieveFile.
	 */
	protected boolean isBundleMissing(File repositoryDir, RequiredBundle bundle) {
		String url = bundle.url;
		if (url.endsWith(PACK_EXTENSION)) {
			url = url.replace(PACK_EXTENSION, JAR_EXTENSION);
		}
		File repositoryFile = new File(repositoryDir, url.substring(url.lastIndexOf("/") + 1));
		if (!repositoryFile.exists() || !repositoryFile.canRead() || !isBundleValid(repositoryFile))
			return true;
		else
			return false;
	}

	/**
	 * Opening the file as a zip is the integrity test; any failure, such as a truncated file,
	 * counts as invalid.
	 */
	protected boolean isBundleValid(File file) {
		try (ZipFile zip = new ZipFile(file);) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Fragments cannot be started, so they are skipped. START_ACTIVATION_POLICY respects each
	 * bundle's lazy activation policy. Each bundle adds one progress unit.
	 */
	protected void startBundles(List<Bundle> toStart, Monitor monitor) {
		for (Bundle bundle : toStart) {
			error("Starting bundle " + bundle.getSymbolicName());
			try {
				if (!isFragment(bundle)) {
					monitor.subTask("Starting Application");
					bundle.start(Bundle.START_ACTIVATION_POLICY);
					error("   Started bundle " + bundle.getSymbolicName());
				} else {
					error("   Skipped fragment " + bundle.getSymbolicName());
				}
			} catch (BundleException ex) {
				ex.printStackTrace();
				error("Error starting bundle " + bundle.getSymbolicName(), ex);
			}
			monitor.worked(1);
		}
	}

	/**
	 * Each size is truncated to int and summed in int arithmetic.
	 */
	protected Integer calculateTotalBytes(Collection<RequiredBundle> bundles) {
		Integer total = 0;
		for (RequiredBundle bundle : bundles) {
			total += bundle.fileSize.intValue();
		}
		return total;
	}

	protected File retrieveFile(File repositoryDir, RequiredBundle rb) throws Exception {
		String filename = rb.url.substring(rb.url.lastIndexOf("/") + 1);
		if (filename.endsWith(PACK_EXTENSION)) {
			filename = filename.replace(PACK_EXTENSION, JAR_EXTENSION);
		}
		return new File(repositoryDir, filename);
	}

	/**
	 * Downloads into a ".download" sibling file and renames it on success. An attempt counts
	 * toward the limit of 3 when the size is wrong and it was the first try or added fewer than
	 * 10000 bytes; exceptions always count. Example: a first try that gets 40000 of 100000 bytes
	 * counts, and a resumed try adding 30000 does not.
	 */
	protected boolean downloadFile(File destinationFile, RequiredBundle rb, Monitor monitor) throws Exception {
		setupDestination(destinationFile);
		long retries = 0;
		while (true) {
			if (retries >= 3) {
				displayMessage("Unable to download the file " + destinationFile.getName()
						+ ".  Please try again or contact support@vendor.example", SWT.ICON_ERROR | SWT.OK);
				error("Download failed - exiting " + destinationFile.getName(), null);
				// The process ends here, so the return below is never reached.
				System.exit(1);
				return false;

			} else {
				URLConnection connection = null;
				try {
					File downloadedFile = getDownloadFile(destinationFile);
					// The current schema is appended as a query parameter to every request.
					URL url = new URL(rb.url + "?schema=" + Properties.getSchema());
					connection = createConnection(url, downloadedFile, retries == 0);
					int bytesReadThisAttempt = download(connection, rb, monitor, downloadedFile, retries == 0);
					if (downloadedFile.length() != rb.fileSize) {
						// A resumed attempt that made progress doesn't count as a retry
						if (bytesReadThisAttempt < 10000 || retries == 0)
							retries++;
					} else {
						if (unpackAndMove(destinationFile, downloadedFile))
							return true;
						else
							retries++;
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "error downloading file: " + destinationFile.getAbsolutePath(), e);
					e.printStackTrace();
					retries++;
				} finally {
					// Closes the HTTP connection after every attempt, whether it succeeded or
					// failed.
					if (connection != null && connection instanceof HttpURLConnection) {
						((HttpURLConnection) connection).disconnect();
					}
				}
			}
		}
	}

	/**
	 * Resumed attempts send the partial file's length in X-Skip, and every request carries an
	 * Authorization header taken from a system property. The HTTPS hostname check uses the
	 * hostnameVerifier field.
	 */
	protected URLConnection createConnection(URL url, File downloadedFile, boolean isFirstAttempt) throws IOException {
		URLConnection connection = url.openConnection();
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
		}
		if (!isFirstAttempt && downloadedFile.exists()) {
			connection.setRequestProperty("X-Skip", new Long(downloadedFile.length()).toString());
		}
		connection.setRequestProperty("Authorization", System.getProperty("candata.authorization"));
		return connection;
	}

	/**
	 * Creates missing parent directories; otherwise it deletes an existing destination so no stale
	 * file remains.
	 */
	protected void setupDestination(File destinationFile) {
		if (!destinationFile.getParentFile().exists())
			destinationFile.getParentFile().mkdirs();
		else if (destinationFile.exists())
			destinationFile.delete();
	}

	/**
	 * A packed destination throws an IOException, which downloadFile counts as a failed attempt. A
	 * failed rename shows a dialog and returns false, which also counts as an attempt.
	 */
	protected boolean unpackAndMove(File destinationFile, File downloadedFile) throws FileNotFoundException, IOException {
		if (isPacked(destinationFile))
			throw new IOException("We do not support packed jars. They have been removed");
		if (!downloadedFile.renameTo(destinationFile)) {
			displayMessage("Unable to copy the downloaded file to " + destinationFile.getAbsolutePath()
					+ ".\n\nYour system may not start correctly.\n\nPlease try deleting this file manually if it exists and then restart.",
					SWT.ICON_ERROR | SWT.OK);
			error("Unable to copy the downloaded file to " + destinationFile.getAbsolutePath(), null);
		} else
			return true;

		return false;
	}

	/**
	 * A first attempt deletes any leftover partial file; later attempts append to it and start the
	 * count from its length. Returns only the bytes read in this call, which downloadFile uses to
	 * decide whether the attempt counts.
	 */
	protected int download(URLConnection connection, RequiredBundle rb, Monitor monitor, File downloadedFile,
			boolean isFirstAttempt) throws IOException {
		{
			int bytesRead = 0;
			int totalBytes = 0;
			int bytesReadThisAttempt = 0;
			if (downloadedFile.exists()) {
				if (isFirstAttempt) {
					downloadedFile.delete();
				} else {
					totalBytes += downloadedFile.length();
				}
			}
			try (InputStream is = connection.getInputStream();
					MonitoredInputStream monitoredStream = new MonitoredInputStream(is,
							new Long(rb.fileSize - totalBytes).intValue(), monitor, connection);
					BufferedOutputStream outStream = new BufferedOutputStream(
							new FileOutputStream(downloadedFile, true));) {

				byte[] buffer = new byte[8192];

				while ((bytesRead = is.read(buffer)) != -1) {
					outStream.write(buffer, 0, bytesRead);
					// Each chunk read is reported to the monitor.
					monitor.worked(bytesRead);
					totalBytes += bytesRead;
					bytesReadThisAttempt += bytesRead;
				}
				outStream.flush();
			}
			return bytesReadThisAttempt;
		}
	}

	/**
	 * True when unpacking succeeded or the downloaded length matches the manifest size.
	 */
	protected boolean success(boolean unPackSuccessful, File downloadFile, RequiredBundle rb) {
		if (unPackSuccessful || downloadFile.length() == rb.fileSize)
			return true;
		else
			return false;
	}
	
	protected boolean isPacked(File file) {
		return file.getName().endsWith(PACK_EXTENSION);
	}
	
	/**
	 * Example: "/r/a.jar" gives "/r/a.jar.download".
	 */
	protected File getDownloadFile(File file) {
		return new File(file.getAbsolutePath() + ".download");
	}
	
	/**
	 * Shows the message box synchronously on the SWT display thread and returns the SWT id of the
	 * pressed button. The anonymous Parameter holds the result because a lambda cannot assign a
	 * local variable.
	 */
	protected int displayMessage(String message, int style) {
		Parameter<Integer> response = new Parameter<Integer>() {
			public Integer get() {return response;}
			public void set(Integer value) {response = value;}
			int response = 0;
		};
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell(Display.getDefault());
			MessageBox messageBox = new MessageBox(shell, style);
			messageBox.setMessage(message);
			response.set(messageBox.open());
			shell.dispose();
		});
		return response.get();
	}
	
	/**
	 * Starts as the platform default; it is protected so subclasses can replace it.
	 */
	protected HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * True when the bundle's revision type includes the fragment bit.
	 */
	private boolean isFragment(Bundle bundle) {
		if ((bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Any version difference, older or newer, returns the update and adds one progress unit.
	 */
	private RequiredBundle checkVersion(Monitor monitor, Bundle bundle, RequiredBundle update) throws BundleException {
		if (bundle.getVersion().compareTo(new Version(update.bundleVersion)) != 0) {
			monitor.subTask("Updating Application");
			monitor.worked(1);
			return update;
		} else
			return null;
	}

	/**
	 * One manifest record: source URL, symbolic name, version string and expected byte size.
	 */
	private class RequiredBundle {
		public String url;
		public String bundleName;
		public String bundleVersion;
		public Long fileSize;

		public String toString() {
			return bundleName + " " + bundleVersion + " " + url + " " + fileSize;
		}

		/**
		 * Any bundle name starting with "vb6" is treated as a gzipped vb6 file instead of an OSGi
		 * bundle.
		 */
		public boolean isVb6Executable() {
			return bundleName.startsWith("vb6");
		}
	}

	protected void error(String message) {
		error(message, null);
	}

	/**
	 * Every message, progress notes included, goes to stderr and is logged at SEVERE.
	 */
	protected void error(String message, Throwable t) {
		System.err.println(message);
		logger.log(Level.SEVERE, message, t);
	}
	/**
	 * Maps symbolic names to manifest entries; provision removes and re-adds entries until only
	 * those to install remain.
	 */
	Map<String, RequiredBundle> required = new HashMap<>();
	/**
	 * Set by provision and used by installBundle.
	 */
	BundleContext ctx;
	RequiredBundle vb6gzip;

	protected static Logger logger = Logger.getLogger("Candata");
	protected static final String PACK_EXTENSION = ".pack.gz";
	protected static final String JAR_EXTENSION = ".jar";
	protected static final String SWT_BUNDLE_NAME = "org.eclipse.swt";
}
