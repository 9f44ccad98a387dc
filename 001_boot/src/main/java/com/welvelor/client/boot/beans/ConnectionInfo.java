/*
 * Holds proxy settings and two connection flags, built either from direct values or from a
 * key-to-text map read back from the saved servers file, whose keys are the HOST, PORT, USERNAME,
 * PERSISTENT_CONNECTION and INCLUDE_CONSOLE constants. The constructors mark a proxy active only
 * when a host is given, and require authentication only when the username is non-empty.
 */
package com.welvelor.client.boot.beans;

import java.util.HashMap;

/**
 * Proxy Information for the server
 */
public class ConnectionInfo {

	protected String host;    // Proxy host name
	protected Integer port;   // Proxy port number
	protected String username;   // Proxy username: Only used if authenticationRequired
	protected boolean active;  // a proxy host is configured
	protected boolean authenticationRequired;  // Set when a non-empty proxy username is given
	
	protected boolean usePersistentConnection;  // Keep the connection open between transactions
	protected boolean includeConsole;

	public static final String HOST = "proxy.host";
	public static final String PORT = "proxy.port";
	public static final String USERNAME = "proxy.username";
	public static final String PERSISTENT_CONNECTION = "persistent.connection";
	public static final String INCLUDE_CONSOLE = "include.console";
	
	public ConnectionInfo(){
		
	}

	public ConnectionInfo(boolean usePersistentConnection){
		this.usePersistentConnection = usePersistentConnection;
	}

	/**
	 * A missing HOST leaves the proxy inactive and skips PORT and USERNAME; with HOST present,
	 * PORT must parse as an integer or the Integer constructor throws NumberFormatException.
	 */
	public ConnectionInfo(HashMap<String, String> properties){
		if (properties.get(HOST) != null ){
			this.active = true;
			this.host = properties.get(HOST);
			this.port = new Integer(properties.get(PORT));
			// Username is kept even when empty, but only a non-empty one turns authentication on;
			// for example "" gives username "" with authenticationRequired false.
			this.username = properties.get(USERNAME);
			
			if (username!= null && !username.isEmpty()){
				this.authenticationRequired = true;
			}
		}
		if (properties.get(PERSISTENT_CONNECTION) != null ){
			// Boolean of text is true only for "true" in any letter case, so "yes" or "1" yields
			// false.
			this.usePersistentConnection = new Boolean(properties.get(PERSISTENT_CONNECTION));
		}
		if (properties.get(INCLUDE_CONSOLE) != null ){
			this.includeConsole = new Boolean(properties.get(INCLUDE_CONSOLE));
		}
	}
	
	
	/**
	 * Leaves username null and authentication off.
	 */
	public ConnectionInfo(String proxyHost, Integer proxyPort){
		this.active = true;
		this.host = proxyHost;
		this.port = proxyPort;
	}

	public ConnectionInfo(String proxyHost, Integer proxyPort, String username){
		this.active = true;
		this.host = proxyHost;
		this.port = proxyPort;
		// An empty username is dropped here, unlike in the map constructor, so username stays
		// null.
		if (username != null && !username.isEmpty()){
			this.authenticationRequired = true;
			this.username = username;
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAuthenticationRequired() {
		return authenticationRequired;
	}

	public boolean usePersistentConnection() {
		return usePersistentConnection;
	}

	public void setPersistentConnection(boolean usePersistentConnection) {
		this.usePersistentConnection = usePersistentConnection;
	}

	public void setAuthenticationRequired(boolean authenticationRequired) {
		this.authenticationRequired = authenticationRequired;
	}

	public boolean includeConsole() {
		return includeConsole;
	}

	public void setIncludeConsole(boolean includeConsole) {
		this.includeConsole = includeConsole;
	}

	
}
