/*
 * Relays each OSGi log entry to the shared "Candata" logger, prefixed with the bundle's symbolic
 * name and keeping the exception.
 */
package com.welvelor.client.bootstrap.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;

/**
 * Forwards the framework's log entries into the launcher's logger.
 */
public class LoggerImpl implements LogListener {

	protected static Logger logger = Logger.getLogger("Candata");

	@Override
	public void logged(LogEntry entry) {
		logger.log(toLevel(entry), entry.getBundle().getSymbolicName() + ": " + entry.getMessage(), entry.getException());
	}

	protected static Level toLevel(LogEntry entry) {
		// AUDIT counts as SEVERE like ERROR; any level not listed, such as TRACE, becomes FINEST.
		switch (entry.getLogLevel()) {
		case AUDIT:
		case ERROR:
			return Level.SEVERE;
		case WARN:
			return Level.WARNING;
		case INFO:
			return Level.INFO;
		case DEBUG:
			return Level.FINE;
		default:
			return Level.FINEST;
		}
	}
}
