package com.welvelor.client.bootstrap;

import com.welvelor.client.bootstrap.os.Platform;
import com.welvelor.client.bootstrap.tools.LoggerImpl;
import com.welvelor.client.bootstrap.tools.OSGiFolder;
import com.welvelor.client.bootstrap.tools.WorkingFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class StartOSGi {

	static final String[] packagesToExport = new String[]{"uk.co.mmscomputing.device.scanner", "uk.co.mmscomputing.device.twain", "uk.co.mmscomputing.imageio.tiff"};
	static Logger logger;
	protected Consumer<String[]> loginStarter;
	protected BundleContext ctx;
	protected ServiceTracker<Runnable, Runnable> frameworkStoppingListeners;
	ServiceTracker<Consumer<String[]>, Consumer<String[]>> loginListener;
	protected LoggerImpl logListener = new LoggerImpl(); //one listener, so the passes of a restart add it once

	protected static final Integer APP_START_LEVEL = 2; //start level of the OSGi framework
	/**
	 * Added bundles sit above the framework's initial level of 2, so they stay inactive until
	 * provisionAndStart raises the level to 6.
	 */
	protected static final int START_LEVEL = 6; //start level for added bundles - must be higher than APP_START_LEVEL
	protected static final String SWT_BUNDLE_NAME = "org.eclipse.swt";
	protected static final String SWT_DIR_PROPERTY = "swt.dir";
	protected static final String SWT_VERSION_PROPERTY = "candata.swt.version";
	protected static final String SHUTDOWNHOOK_INSTALLED = "shutdownHook.installed"; //value either not present (not installed) or "true"
	protected static final String CLEAR_CACHE = "clear.cache";
	protected static final String CLEAR_CACHE_CLEAR = "clear"; //clear the cache by uninstalling all bundles except the framework and SWT
	protected static final String CLEAR_CACHE_REPOSITORY = "clear.repository"; //clear the cache and the equinox repository files

	protected static final String CLEAR_CACHE_SHUTDOWN = "clear.shutdown"; //clear the cache and the equinox repository files and shutdown

	protected static final String CACHE_CLEARED = "cache.cleared"; //value either not present (not cleared) or "true"


	public static void main(String[] args) throws Throwable {
		setApplicationDirectory(); //OSX puts the java directory in a subfolder of the application folder
		new StartOSGi().init(args);
	}

	//main prog. called from main()
	public void init(String[] args) throws Throwable {
		// Redirects are turned off for every HttpURLConnection in this JVM.
		HttpURLConnection.setFollowRedirects(false);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// An empty key manager array means no client certificate is offered. Server certificates
		// are checked against the platform trust store.
		sslContext.init(new KeyManager[0], new TrustManager[] {new DefaultTrustManager()}, new SecureRandom());
		SSLContext.setDefault(sslContext);

		try (WorkingFolder workingFolder = new WorkingFolder()) {//create the working area for org.eclipse.osgi
			final File workDir = workingFolder.getDirectory();
			logger = createLogger(workDir);
			logger.log(Level.INFO, "OS: "+System.getProperty("os.name")+" "+System.getProperty("os.arch"));

			Properties properties = System.getProperties(); //dump jvm properties
			StringBuilder output = new StringBuilder("Properties:\n");
			properties.forEach((k,v)->output.append("  "+k+": "+v+"\n"));
			logger.log(Level.INFO, output.toString());
			Map<String, String> osgiProp = getProperties(workDir);
			ClassLoader loader = this.getClass().getClassLoader();
			List<String> implementations = getMetaInfServices(loader, FrameworkFactory.class.getName());

			// Service files from every jar on the loader are combined, and exactly one entry must
			// remain. The same class listed in two files counts as two.
			if (implementations.size()==0)  {
				error("Found no fw implementation");
				System.exit(1);
			} else if (implementations.size()>1) {
				error("Found more than one framework implementations: "+implementations);
				System.exit(1);
			}

			String implementation = implementations.get(0);
			Class<?> implementationClass = loader.loadClass(implementation);
			FrameworkFactory factory = (FrameworkFactory) implementationClass.newInstance();
			Framework systemBundle = factory.newFramework(osgiProp);
			systemBundle.init();
			boolean restart = false;
			do {
				registerLogger(systemBundle.getBundleContext());
				displayProperties(systemBundle);
				start(systemBundle, workingFolder, args);
				logger.log(Level.INFO, "clear: "+System.getProperty(CLEAR_CACHE));
				// Any non-null clear.cache value restarts the loop. doClear returns false only for
				// clear.shutdown. Other values are removed from the properties, so the next pass
				// ends the loop unless the property is set again.
				restart = System.getProperty(CLEAR_CACHE) != null;
				if (restart) {
					// Close the old trackers and drop the login consumer before uninstalling. The
					// next pass then builds new trackers and must wait for a newly registered
					// login service.
					if (this.frameworkStoppingListeners !=null)
						this.frameworkStoppingListeners.close();
					if (this.loginListener !=null)
						this.loginListener.close();
					this.loginStarter =  null;
					System.gc();
					restart = doClear(systemBundle, workingFolder);
					this.ctx=null;
					// Dump the threads before restarting so that threads left over from the
					// uninstalled bundles show in the log.
					logger.log(Level.INFO, "\n\n\n"+showThreads());
					logger.log(Level.INFO, "\n\n\nRestarting");
				}
			} while (restart);
			// Reached when the login consumer returns without a clear request, or after a
			// clear.shutdown pass.
			systemBundle.stop();
			logger.log(Level.INFO, "Application stopping");
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Application exiting due to error", e);
			System.exit(1);
		}
	}


	/**
	 * Uninstalls every bundle except the system bundle and SWT. "clear.repository" and
	 * "clear.shutdown" also delete the repository files. "clear.shutdown" then uninstalls SWT too
	 * and returns false, which leaves clear.cache set. Any other value behaves like "clear".
	 */
	protected boolean doClear(Framework systemBundle, WorkingFolder workingFolder) throws org.osgi.framework.BundleException {
		if (System.getProperty(CLEAR_CACHE) == null)
			return true;
		for (Bundle bundle: ctx.getBundles()) {
			logger.log(Level.INFO, "  checking bundle: "	+bundle.getSymbolicName());
			if (bundle.getBundleId() ==systemBundle.getBundleId() || bundle.getSymbolicName().equals(SWT_BUNDLE_NAME))
				continue;
			logger.log(Level.INFO, "   uninstalling bundle: "	+bundle.getSymbolicName());
			bundle.uninstall();
		}
		if (CLEAR_CACHE_REPOSITORY.equals(System.getProperty(CLEAR_CACHE)) || CLEAR_CACHE_SHUTDOWN.equals(System.getProperty(CLEAR_CACHE))) {
			File repository = workingFolder.getRepository();
			for (File f: repository.listFiles()) {
				logger.log(Level.INFO, "removing repository file: "+f.getName());
				f.delete();
			}
		}
		if (CLEAR_CACHE_SHUTDOWN.equals(System.getProperty(CLEAR_CACHE))) {
			for (Bundle bundle: ctx.getBundles()) {
				logger.log(Level.INFO, "  checking bundle: "	+bundle.getSymbolicName());
				if (bundle.getBundleId() ==systemBundle.getBundleId())
					continue;
				logger.log(Level.INFO, "   uninstalling bundle: "	+bundle.getSymbolicName());
				bundle.uninstall();
			}
			return false;
		}
		// Remove the request so the next pass does not clear again, and record that a clear
		// happened.
		System.clearProperty(CLEAR_CACHE);
		System.setProperty(CACHE_CLEARED, "true");
		return true;
	}

	protected static void displayProperties(Bundle bundle) {
		BundleWiring bundleWiring = bundle.adapt(BundleWiring.class);
		List<BundleCapability> capabilities = bundleWiring.getCapabilities("osgi.native");
		StringBuilder properties = new StringBuilder();
		properties.append("osgi.native:\n");
		for (BundleCapability capability: capabilities) {
			for (Map.Entry<String,Object> attr: capability.getAttributes().entrySet()) {
				properties.append("   "+attr.getKey()+" "+attr.getValue()+"\n");
			}
		}
		// Goes to both stderr and the log.
		error(properties.toString());
	}

	public static void error(String message) { //report messages to sys err and log
		System.err.println(message);
		if (logger != null)
			logger.info(message);
	}

	protected static void setApplicationDirectory() { //OSX puts the java directory in a subfolder of the application folder
		if (Platform.isOSX) {
			File rootJavaDir = new File(System.getProperty("user.dir"));
			if ( !rootJavaDir.exists() || rootJavaDir.getParentFile() == null)
				return;
			// For a user.dir of MyApp.app/Contents/Java, this yields MyApp.app.
			File appDir = rootJavaDir.getParentFile().getParentFile();
			System.setProperty("candata.application.dir", appDir.getAbsolutePath());
		}
	}

	protected static Logger createLogger(File workDir) {
		Logger logger = Logger.getLogger("Candata");
		logger.setLevel(Level.ALL);
		try {
			File logFileFolder = new File(workDir, "/logs");
			tidyOldLogs(logFileFolder);
			logFileFolder.mkdirs();
			// One log file per launch, named to the second.
			String filename = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now())+".log";
			File logFile = new File(logFileFolder, filename);
			FileHandler fh = new FileHandler(logFile.getAbsolutePath());
			fh.setFormatter(new CandataFormatter());
			logger.addHandler(fh);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error adding log file", e);
			e.printStackTrace();
		}
		return logger;
	}

	public static class CandataFormatter extends Formatter {

		private DateFormat dateFormat;
		private static final String SPACE = " ";

		static final String lineSeparator = System.getProperty("line.separator");

		@Override
		public String format(LogRecord record) {
			StringBuilder buf = new StringBuilder(180);

			if (dateFormat == null) {
				dateFormat = DateFormat.getDateTimeInstance();
			}
			buf.append(dateFormat.format(new Date(record.getMillis())));
			buf.append(SPACE);

			Throwable throwable = record.getThrown();
			// Source class and method are written only for records that carry a throwable.
			if (throwable != null) {
				buf.append(record.getSourceClassName());
				buf.append(SPACE);
				buf.append(record.getSourceMethodName());
			}

			buf.append(": ");
			buf.append(formatMessage(record));
			buf.append(lineSeparator);

			if (throwable != null) {
				buf.append(lineSeparator);
				StringWriter sink = new StringWriter();
				throwable.printStackTrace(new PrintWriter(sink, true));
				buf.append(sink.toString());
			}

			return buf.toString();
		}
	}

	protected static void tidyOldLogs(File logFolder) {
		try {
			if (logFolder.exists()) {
				for (File file: logFolder.listFiles()) {
					// The cutoff is local wall-clock time minus one month, read as if it were UTC,
					// so it shifts by the local offset. On 31 March the cutoff falls on 28 or 29
					// February, and any log file modified before it is deleted.
					if (Instant.ofEpochMilli(file.lastModified()).isBefore(LocalDateTime.now().minusMonths(1).toInstant(ZoneOffset.UTC))) {
						file.delete();
					}
				}
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "problem tidying old logs", t);
		}
	}

	protected void registerLogger(BundleContext ctx) throws InvalidSyntaxException {
		ServiceReference<?>[] refs = ctx.getAllServiceReferences(LogReaderService.class.getName(), null);
		if (refs !=null)
			((LogReaderService)ctx.getService(refs[0])).addLogListener(logListener);
	}

	//get properties to start osgi framework
	protected Map<String, String> getProperties(File workingDir) throws Exception {
		Map<String, String> osgiProp = new HashMap<>();  //extra properties below
		osgiProp.put("eclipse.ignoreApp", "true");
		osgiProp.put("osgi.startLevel", APP_START_LEVEL.toString()); //the osgi framework start level
		osgiProp.put("osgi.compatibility.bootdelegation", "true");
		if (workingDir == null)
			throw new Exception("Unable to find a working folder: "+workingDir);
		osgiProp.put("osgi.configuration.area", workingDir.getAbsolutePath()); //must be a folder on the machine
		osgiProp.put("osgi.framework.activeThreadType", "none");
		String debugFile = System.getProperty("osgi.debug");
		if (debugFile !=null)
			osgiProp.put("osgi.debug", debugFile);
		String dsDebug = System.getProperty("ds.loglevel");
		if (dsDebug !=null)
			osgiProp.put("ds.loglevel", dsDebug);

		String exported = Stream.of(packagesToExport).collect(Collectors.joining(","));
		error("Exporting: "+exported);
		// These launcher class path packages are exported through the system bundle so that
		// bundles can import them.
		osgiProp.put("org.osgi.framework.system.packages.extra", exported);
		return osgiProp;
	}

	//set up listeners to support the shutdown of the application and start OSGi
	protected void start(Framework systemBundle, WorkingFolder workingFolder, String[] args) throws Exception { 
		ctx = systemBundle.getBundleContext();
		//track services that require notification on app stopping
		this.frameworkStoppingListeners = new ServiceTracker<Runnable, Runnable> (ctx, ctx.createFilter("(&(objectclass=java.lang.Runnable)(Runtime.ShutdownHook=*))"), null);
		this.frameworkStoppingListeners.open(true);
		this.hookShutdownListener(systemBundle, workingFolder);
		this.provisionAndStart(systemBundle, workingFolder, args);
	}

	//register a shutdown hook to stop the framework and clean up on shutdown (installed once only)
	protected void hookShutdownListener(Framework systemBundle, WorkingFolder workingFolder) {
		// A system property marks the hook as added, so the restart loop in init adds it only
		// once. The lambda reads this.frameworkStoppingListeners when it runs, so it sees the
		// tracker that the latest pass of start created.
		if (System.getProperty(SHUTDOWNHOOK_INSTALLED) !=null)
			return;
		System.setProperty(SHUTDOWNHOOK_INSTALLED, "true");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				error("Calling the Framework Stopping listeners");
				Object[] shutdownHooks = this.frameworkStoppingListeners.getServices();
				if (shutdownHooks !=null) {
					for (Object o: shutdownHooks) {
						error("Calling "+o.getClass());
						((Runnable)o).run();
					}
				}
				this.frameworkStoppingListeners.close();
				error("Shutting down the framework");
				systemBundle.stop();
				error("Shutting down sent waiting for bundles");
				workingFolder.close();
				error("Shutting down");
				// halt skips any shutdown hooks and finalization still pending, so nothing
				// registered after this hook gets to run.
				Runtime.getRuntime().halt(0); //stop anything that isn't honoring the shutdown interrupt
		} catch (Throwable e) { e.printStackTrace(); }
		}));
	}

	protected void provisionAndStart(Framework systemBundle, WorkingFolder workingFolder, String[] args) throws Exception {
		try {
			provision(workingFolder, args);
			BundleContext ctx = systemBundle.getBundleContext();
			// Bundles installed by provision get start level 6 while the framework runs at level
			// 2. None of them activates until the level is raised below, so provisioning must come
			// before this start.
			systemBundle.start(); //start the OSGi framework
			FrameworkStartLevel startLevel = ctx.getBundle(0).adapt(FrameworkStartLevel.class);
			startLevel.setStartLevel(START_LEVEL, new FrameworkListener[0]);
			error("Setting Run Level "+START_LEVEL);
			loginListener = new ServiceTracker<Consumer<String[]>, Consumer<String[]>> (ctx, ctx.createFilter("(&(objectclass=java.util.function.Consumer)(candata.login.service=true))"), new ServiceTrackerCustomizer<Consumer<String[]>, Consumer<String[]>>(){
				@Override public Consumer<String[]> addingService(ServiceReference<Consumer<String[]>> consumerServiceRef) {
					error("adding login service");
					loginStarter = ctx.getService(consumerServiceRef);
					synchronized (StartOSGi.this) { StartOSGi.this.notifyAll(); }
					return loginStarter;
				}
				@Override public void modifiedService(ServiceReference<Consumer<String[]>> ref, Consumer<String[]> service) {}
				@Override public void removedService(ServiceReference<Consumer<String[]>> ref, Consumer<String[]> service) {} });
			loginListener.open(true);

			// Check for null under the same monitor that addingService notifies on. open(true) can
			// already have called addingService for a service that is present, so waiting
			// unconditionally could miss that notify. This is a single wait, so a wakeup ends it
			// early.
			synchronized (this) {
				if (loginStarter ==null)
					wait(5000); //the consumer service is started asynchronously so wait up to five seconds
			}
			if (loginStarter ==null) {
				error("unable to find login service - exiting");
				dumpBundles(ctx);
				new RuntimeException("No service registered as Consumer with property candata.login.service=true").printStackTrace();
				System.exit(1);
			}
			// addingService notifies before the tracker holds the service, so wait until it does.
			loginListener.waitForService(5000);
			ServiceReference<Consumer<String[]>>[] refs = loginListener.getServiceReferences();
			if (refs == null) {
				error("no login service references found - exiting");
				System.exit(1);
			}
			error("Calling loginStartService");
			// The consumer is fetched again from the first tracked reference rather than from
			// loginStarter. accept blocks here until the login service returns, and only then does
			// init continue.
			Consumer<String[]> loginStartService = ctx.getService(refs[0]);
			loginStartService.accept(args); //pass on program arguments
			error("Application exiting");
		}	catch (Exception ex) {
			ex.printStackTrace(System.err);
			logger.log(Level.SEVERE, "Error starting", ex);
			throw ex;
		}
	}

	//report the bundle status to sys err
	private void dumpBundles(BundleContext ctx) {
		Stream.of(ctx.getBundles()).forEach(bundle->System.err.println(bundle+" state: "+bundle.getState()));
	}

	//add or update the bundles
	protected void provision(WorkingFolder workingFolder, String[] args) throws Exception {
		Map<String, Bundle> bundleMap = buildBundleMap();  //create a map of currently installed bundles
		Optional<File> swtOverride = getSWTOverride(workingFolder, args); //find SWT override, if present
		//read the jars from the OSGi folder, using the SWT override jar if present
		List<Bundle> removed = new ArrayList<>(); //the bundles this provisioning uninstalls, updated or dead
		List<Bundle> toAdd = checkVersions(bundleMap, readJarDir(swtOverride), removed); //check the bundle versions and update if necessary
		removeDeadBundles(bundleMap, removed); //uninstall any existing bundles for which there is no current jar
		startBundles(toAdd); //start all added/updated bundles
	}

	//create a map of the installed bundles and return the map
	protected Map<String, Bundle> buildBundleMap() {
		Map<String, Bundle> bundleMap = new HashMap<>();
		for (Bundle bundle: ctx.getBundles()) {
			// Only bundles at or below START_LEVEL are tracked, so bundles placed at higher levels
			// are never updated or removed here. If two bundles share a symbolic name, the last
			// one listed wins.
			if (bundle.getBundleId() !=0 && bundle.adapt(BundleStartLevel.class).getStartLevel() <= START_LEVEL ) //skip the system bundle and bundles above START_LEVEL
				bundleMap.put(bundle.getSymbolicName(), bundle);
		}
		return bundleMap;
	}

	//returns the swt override folder, if one is configured
	protected Optional<File> getSWTOverride(WorkingFolder workingFolder, String[] args) throws FileNotFoundException, IOException {
		if (workingFolder.hasSWTOverride()) {
			return workingFolder.getSWTOverride();
		} else if (args.length >=1 && new File(args[0]).exists()) { //look in the properties file given as first argument
			try (BufferedReader reader = new BufferedReader(new FileReader(args[0]))) {
				for (String line = reader.readLine(); line !=null; line=reader.readLine()) {
					// Split at the first colon only, so "swt.dir:C:\swt" gives the key "swt.dir"
					// and the path "C:\swt". Nothing is trimmed, so spaces around the colon become
					// part of the key or path.
					String[] property = line.split(":", 2);
					if (SWT_DIR_PROPERTY.equals(property[0]) &&  property.length > 1)
						return Optional.of(new File(property[1]));
				}
			}
		}
		return Optional.empty();
	}


	//get all jars from the OSGi folder and create a map of JarFile objects.
	//If an SWT override exists, use it in preference to the folder's SWT jar file
	protected Map<String, JarFile> readJarDir(Optional<File> swtOverride) throws IOException {
		Map<String, JarFile> res = new HashMap<>();
		File osgiDir = OSGiFolder.getOSGiFolder();
		if (osgiDir.exists() && osgiDir.isDirectory()) {
			processDir(osgiDir, res, swtOverride); //add the jars in this folder to the jar list
		}
		return res;
	}

	//add any jars in the dir to the jar list
	protected void processDir(File dir, Map<String, JarFile> res, Optional<File> swtOverride) throws IOException {
		for (File jar: dir.listFiles(pathname -> pathname.getName().endsWith(".jar"))) {
			try {
				JarFile jarFile = new JarFile(jar);
				Manifest man = jarFile.getManifest();
				String version = man.getMainAttributes().getValue("Bundle-Version");
				if (version ==null) {
					error("No version in "+jar.getName());
					jarFile.close();
					continue;
				}
				String symbolicName = man.getMainAttributes().getValue("Bundle-SymbolicName");
				if (symbolicName ==null) {
					error("No Symbolic-Name in "+jar.getName());
					jarFile.close();
					continue;
				}
				// Drop directives after ';', so "org.eclipse.swt; singleton:=true" becomes
				// "org.eclipse.swt".
				int optionPos = symbolicName.indexOf(';');
				if (optionPos !=-1)
					symbolicName = symbolicName.substring(0, optionPos).trim();
				if (SWT_BUNDLE_NAME.equals(symbolicName) && swtOverride.filter(WorkingFolder::hasSWT).isPresent()) {
					// Used when the override folder holds a jar whose name starts with org.eclipse.swt
					// and ends in .jar. The first one listed is used, and its version replaces the one
					// read from the folder's own SWT jar, which is closed.
					jarFile.close();
					File swtJar = swtOverride.get().listFiles(WorkingFolder.SWT_JARS)[0];
					error("Using SWT Override: "+swtJar.getAbsolutePath());
					JarFile swtJarFile = new JarFile(swtJar);
					res.put(SWT_BUNDLE_NAME, swtJarFile); //use the override SWT jar
					Manifest swtManifest = swtJarFile.getManifest(); //put the installed version of SWT in the System properties
					System.setProperty(SWT_VERSION_PROPERTY, swtManifest.getMainAttributes().getValue("Bundle-Version"));
				} else {
					checkSWT(symbolicName, version);
					// Keyed by symbolic name, so when two jars carry the same name, the one listed
					// last is kept.
					res.put(symbolicName, jarFile);
				}
			}catch (ZipException e) {
				error("Error opening zipfile: "+jar.getAbsolutePath());
				// Rethrowing ends provisioning, and the catch in init exits with status 1.
				throw e; //will exit application
			}
		}
	}

	protected void checkSWT(String symbolicName, String version) {
		// startsWith also matches names like org.eclipse.swt.something, so the jar processed last
		// sets the version property.
		if ( symbolicName.startsWith(SWT_BUNDLE_NAME) ) {
			System.setProperty(SWT_VERSION_PROPERTY, version);
		}
	}

	//check the bundle version and update the installed version of any bundle whose version differs from the jar
	private List<Bundle> checkVersions(Map<String, Bundle> bundleMap, Map<String, JarFile> jars, List<Bundle> removed) throws BundleException, IOException {
		error("START_LEVEL: "+START_LEVEL);
		List<Bundle> toAdd = new ArrayList<>();
		for (String symName: jars.keySet()) {
			JarFile jar = jars.get(symName);
			error("processing "+jar.getName());
			// Removing matched entries leaves only bundles without a jar in the map, which
			// removeDeadBundles then uninstalls. checkVersions must therefore run first.
			Bundle current = bundleMap.remove(symName);
			error("  found existing bundle: "+(current!=null));
			if (current == null) {
				error("  adding new bundle");
				toAdd.add(addBundle(jar));
			} else {
				error("   current bundle start level: " + current.adapt(BundleStartLevel.class).getStartLevel());
				error("   current bundle version:  " + current.getVersion());
				if (current.adapt(BundleStartLevel.class).getStartLevel() <= START_LEVEL) {
					Version version = new Version(jar.getManifest().getMainAttributes().getValue("Bundle-Version"));
					error("  jar version: " + version);
					error("  current version: " + current.getVersion());
					error("      compare: " + version.compareTo(current.getVersion()));
					// Any difference, including a downgrade, reinstalls the bundle. For example,
					// jar 1.2.0.v1 against installed 1.2.0 compares as non-zero.
					if (version.compareTo(current.getVersion()) !=0) { //update bundle
						//uninstall and install
						current.uninstall();
						removed.add(current);
						error("Update bundle " + current + " to " + jar.getName());
						toAdd.add(addBundle(jar));
					} else {
						error("   not updating");
					}
				}
			}
			jar.close(); //the bundle reads it through its location
		}
		return toAdd;
	}

	//install the bundle and set its start level
	private Bundle addBundle(JarFile jar) throws BundleException, IOException {
		File file = new File(jar.getName());
		// With a "reference:" location the framework reads the jar in place, so the jar must stay
		// in the OSGi folder while the bundle is installed.
		Bundle bundle = ctx.installBundle("reference:file:" + file.getAbsolutePath());
		bundle.adapt(BundleStartLevel.class).setStartLevel(START_LEVEL);
		error("Added bundle " + bundle);
		return bundle;
	}

	//start the list of bundles, respecting their declared activation policy
	protected void startBundles(List<Bundle> toStart) {
		for (Bundle bundle: toStart) {
			try {
				if ( ! isFragment(bundle)) {
					error("Start bundle "+bundle);
					// Bundles that declare lazy activation are activated on first class load
					// instead of now. Fragments are skipped because they cannot be started.
					bundle.start(Bundle.START_ACTIVATION_POLICY);
				}
			} catch (BundleException ex) {
				// Unresolved bundles only log their message, other failures print a stack trace,
				// and the loop always goes on to the next bundle.
				if (ex.getMessage().contains("Missing Constraint")) {
					error(ex.getMessage());
				} else
					ex.printStackTrace();
			}
		}
	}

	//these are bundles that no longer have a jar in the OSGi folder
	private void removeDeadBundles(Map<String, Bundle> bundleMap, List<Bundle> removed) throws InterruptedException {
		for (Bundle b: bundleMap.values()) {
			try {
				error("Uninstalling "+b);
				b.uninstall(); //remove dead bundles 
				removed.add(b);
			} catch (BundleException e) {
				e.printStackTrace();
			}
		}
		// Refresh only if this provisioning uninstalled something, so that a new singleton such as
		// SWT can resolve, and wait until the refresh has finished before the start level rises.
		if (removed.size() > 0) {
			FrameworkWiring wire = ctx.getBundle(0).adapt(FrameworkWiring.class);
			error("Refreshing Wiring..");
			CountDownLatch refreshed = new CountDownLatch(1);
			wire.refreshBundles(removed, event -> refreshed.countDown());
			refreshed.await();
		}
	}

	private boolean isFragment(Bundle bundle) {
		BundleRevision br = bundle.adapt(BundleRevision.class);
		if ( (br.getTypes() & BundleRevision.TYPE_FRAGMENT) !=0) {
			return true;
		}
		return false;
	}

	//read the implementation class names listed in all META-INF/services resources for the factory
	private List<String> getMetaInfServices(ClassLoader loader, String factory) throws IOException {
		List<String> factories = new ArrayList<>();
		for (Enumeration<URL> urls = loader.getResources("META-INF/services/"+factory); urls.hasMoreElements(); ) {
			URL url = urls.nextElement();
			InputStream in = null;
			BufferedReader rdr = null;
			try {
				in = url.openStream();
				rdr = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = rdr.readLine()) !=null) {
					line = line.trim();
					// Lines are trimmed, and blank lines and lines starting with '#' are skipped.
					// A '#' later in a line is kept as part of the name.
					if ( !line.startsWith("#") && line.length() > 0) //skip lines that are comments or empty
						factories.add(line);
				}
			} finally {
				if (rdr !=null)
					rdr.close();
				if (in !=null)
					in.close();
			}
		}
		return factories;
	}

	/**
	 * Runnable threads are listed first, then all the others, followed by the JVM properties.
	 */
	protected static String showThreads() {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		ArrayList<ThreadInfo> nonRunnable = new ArrayList<>();
		ThreadInfo[] runnable = bean.dumpAllThreads(true, true);
		StringBuilder buf = new StringBuilder("Threads -  Count: "+runnable.length+"\n");
		for (ThreadInfo info: runnable) {
			if (info.getThreadState()==Thread.State.RUNNABLE) {
				addThreadtoBuf(info, buf);
			} else
				nonRunnable.add(info);
		}
		for (ThreadInfo info: nonRunnable) {
			addThreadtoBuf(info, buf);
		}
		Properties properties = System.getProperties(); //dump jvm properties
		buf.append("Properties:\n");
		properties.forEach((k,v)->buf.append("  "+k+": "+v+"\n"));
		return buf.toString();
	}

	protected static void addThreadtoBuf(ThreadInfo info, StringBuilder buf) {
		buf.append("\t"); buf.append(info.getThreadName());buf.append("  id ");buf.append(info.getThreadId());buf.append(", State = ");buf.append(info.getThreadState());buf.append("\n");
		buf.append(dumpThreadStack(info.getThreadId()));
	}

	protected static String dumpThreadStack(long id) {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// A depth of Integer.MAX_VALUE returns the full stack. A thread that ended after the first
		// dump is reported as missing.
		ThreadInfo info = bean.getThreadInfo(id, Integer.MAX_VALUE);
		if (info ==null)
			return "Thread id "+id+" does not exist";
		StringBuilder buf = new StringBuilder();
		for (StackTraceElement el: info.getStackTrace()) {
			buf.append("\t\t"); buf.append(el); buf.append("\n");
		}
		return buf.toString();
	}
	
	//delegates certificate checks to the platform's default trust manager
	static private class DefaultTrustManager implements X509TrustManager {

		private final X509TrustManager delegate;

		/**
		 * init with a null KeyStore loads the platform's default trust store. The first
		 * X509TrustManager found is used, and construction fails if there is none.
		 */
		DefaultTrustManager() throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager manager: factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
					break;
				}
			}
			if (found == null)
				throw new GeneralSecurityException("No default X509TrustManager available");
			delegate = found;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}

	}
}
