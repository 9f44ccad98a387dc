/*
 * Exposes the login screen as an OSGi service. On bundle start the activator registers itself as a
 * Consumer tagged candata.login.service=true, so a caller that looks it up can pass command-line
 * arguments to accept, which opens Login with this bundle's context. Stopping the bundle withdraws
 * the registration.
 */
package com.welvelor.client.boot;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

public class LoginStarter implements BundleActivator, Consumer<String[]> {

	/**
	 * Kept so stop can unregister; null before start and after stop.
	 */
	ServiceRegistration<Consumer> loginRegistration;

	@Override
	public void start(BundleContext ctx) throws Exception {
		logger.log(Level.INFO, "LoginStarter starting");
		Dictionary<String, String> properties = new Hashtable<>();
		properties.put("candata.login.service", "true");
		loginRegistration = ctx.registerService(Consumer.class, this, properties);
	}

	@Override
	public void stop(BundleContext ctx) throws Exception {
		logger.log(Level.SEVERE, "LoginStart stopping");
		if (loginRegistration != null) {
			loginRegistration.unregister();
			loginRegistration = null;
		}
	}

	@Override
	public void accept(String[] args) {
		try {
			// Looks up the context of the bundle that loaded this class, since accept receives
			// only the arguments.
			BundleContext ctx = FrameworkUtil.getBundle(getClass()).getBundleContext();
			new Login(ctx, args);
		} catch (Throwable e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "error on login screen", e);
			throw new RuntimeException(e);
		}

	}
	
	protected static Logger logger = Logger.getLogger("Candata");

}
