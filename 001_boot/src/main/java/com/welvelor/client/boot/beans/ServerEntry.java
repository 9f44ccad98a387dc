/*
 * Wraps a key-to-text map for one saved server, using the HOST_NAME, NAME, DNS_ROOT_NAME and
 * LOGIN_NAME keys that ServerEntries writes and reads, plus two flags that are not saved to file.
 */
package com.welvelor.client.boot.beans;

import java.util.HashMap;

/**
 * Contains information about the server the user has logged in on.
 */
public class ServerEntry {

	protected String hostname = "";
	protected HashMap<String, String> properties;

	public static final String HOST_NAME = "server.hostname";
	protected static final String NAME = "server.name";
	protected static final String DNS_ROOT_NAME = "server.dns.root.name";
	protected static final String LOGIN_NAME = "server.login";

	protected boolean useLocalIP = false;
	protected boolean isLastUsed = false;
	
	public ServerEntry(){
		
	}

	public ServerEntry(HashMap<String, String> properties){
		this.properties = properties;
	}

	/**
	 * Puts the hostname into the caller's map and keeps that same map, so later changes through
	 * either are shared.
	 */
	public ServerEntry(String hostname, HashMap<String, String> properties){
		properties.put(HOST_NAME, hostname);
		this.properties = properties;
	}
	
	public String getHostname() {
		return properties.get(HOST_NAME);
	}
	
	public String getName() {
		// Falls back to the hostname when no display name is stored.
		return properties.get(NAME) == null? properties.get(HOST_NAME) : properties.get(NAME);
	}
	
	public String getDNSRootName() {
		return properties.get(DNS_ROOT_NAME);
	}
	
	public String getLastLogin(){
		return properties.get(LOGIN_NAME);
	}

	public void setLastLogin(String userName){
		properties.put(LOGIN_NAME, userName);
	}

	public boolean useLocalIP(){
		return this.useLocalIP;
	}
	
	/**
	 * Only switches local-IP use on; nothing here turns it off.
	 */
	public void setUseLocalIP(){
		this.useLocalIP = true;
	}
	
	public boolean isLastUsed() {
		return isLastUsed;
	}

}
