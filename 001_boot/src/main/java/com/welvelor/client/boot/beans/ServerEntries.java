/*
 * Keeps the list of saved servers plus one shared proxy setting in step with a text file named
 * servers in the given folder. The constructor loads that file, and the overridden add,
 * remove(ServerEntry), setLastUsed and setConnectionInfo each rewrite the whole file. After add or
 * setLastUsed, at most one listed entry carries the last-used flag.
 */
package com.welvelor.client.boot.beans;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The collection of servers this user has accessed and has saved information for. 
 */
public class ServerEntries extends ArrayList<ServerEntry> {

	protected File parentFolder;  // The directory to store the status files.
	protected File entryFile;
	protected ConnectionInfo connectionInfo;  // All servers are assumed to be using the same connection information.


	public ServerEntries(File parentFolder){
		this.parentFolder = parentFolder;
		entryFile = new File(parentFolder,"servers");
		loadEntries(entryFile);
	}


	/**
	 * Clears the flag on every listed entry before marking the given one, which need not be in the
	 * list.
	 */
	public void setLastUsed(ServerEntry serverEntry){
		for (ServerEntry entry: this){
			entry.isLastUsed = false;
		}
		serverEntry.isLastUsed = true;
		saveEntries(entryFile);
	}

	
	public boolean containsServer(String ipHostname){
		for(ServerEntry serverEntry: this){
			// Exact, case-sensitive match on the stored hostname.
			if (serverEntry.getHostname().equals(ipHostname)){
				return true;
			}
		}
		return false;
	}

	public ConnectionInfo getConnectionInfo() {
		return this.connectionInfo;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		saveEntries(entryFile);
	}

	@Override
	public boolean add(ServerEntry o){
		return add(o, true);
	}
	
	/**
	 * Loading passes saveFile=false, so reading entries neither rewrites the file nor resets the
	 * last-used flags read from it.
	 */
	protected boolean add(ServerEntry serverEntry, boolean saveFile){
		boolean success = super.add(serverEntry);
		if (saveFile){ 
			for (ServerEntry entry: this){
				entry.isLastUsed = false;
			}
			serverEntry.isLastUsed = true;
			saveEntries(entryFile);
		}
		return success;
	}
	
	/**
	 * Overloads rather than overrides ArrayList.remove(Object) and returns the boolean result
	 * boxed; the file is saved even when nothing was removed.
	 */
	public Object remove(ServerEntry serverEntry){
		boolean success = super.remove(serverEntry);
		saveEntries(entryFile);
		return success;
	}
	
	/**
	 * Write the entries and proxy information to file
	 * @param entryFile
	 */
	protected void saveEntries(File entryFile){

		// Creates missing parent folders so the first save into a new folder can open the file.
		if (!entryFile.exists()){
			entryFile.getParentFile().mkdirs();
		}
		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new FileWriter(entryFile));
			for (ServerEntry serverEntry: this){
				// An asterisk in the section header marks the last-used entry, as in [Server*].
				writer.write("[Server"+(serverEntry.isLastUsed()?"*":"")+"]\n");
				writer.write(ServerEntry.HOST_NAME + "=" + serverEntry.getHostname() + "\n");
				writer.write(ServerEntry.DNS_ROOT_NAME + "=" + serverEntry.getDNSRootName() + "\n");
				writer.write(ServerEntry.NAME + "=" + serverEntry.getName() + "\n");
				// A null last login is written as an empty value.
				writer.write(ServerEntry.LOGIN_NAME + "=" + (serverEntry.getLastLogin() != null? serverEntry.getLastLogin() : "") + "\n");
				writer.write("[/Server]\n");
			}
			if(connectionInfo != null){
				writer.write("[Proxy]\n");
				writer.write(ConnectionInfo.PERSISTENT_CONNECTION + "=" + connectionInfo.usePersistentConnection() + "\n");
				if (connectionInfo.getHost() != null){
					writer.write(ConnectionInfo.HOST + "=" + connectionInfo.getHost() + "\n");
					writer.write(ConnectionInfo.PORT + "=" + connectionInfo.getPort() + "\n");
					// Username is written only when authentication is on, so an empty username is
					// not saved.
					if(connectionInfo.isAuthenticationRequired()){
						writer.write(ConnectionInfo.USERNAME + "=" + connectionInfo.getUsername() + "\n");
					}
				}
				writer.write("[/Proxy]\n");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (writer != null) { try {
				writer.close();
			} catch (IOException e) {} }
		}
	
	}


	/**
	 * Read from file into objects
	 * @param entryFile
	 */
	protected void loadEntries(File entryFile){
		
		if (!entryFile.exists()){
			return;
		}
		
		HashMap<String, String> properties= null;
		BufferedReader reader = null;
		
		try{
			
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(entryFile)));
			String line = reader.readLine();
			boolean isLastUsed = false;
			while (line != null){
				// A [Server or [Proxy] line starts a fresh property map; only [Server*] sets the
				// last-used flag.
				if(line.startsWith("[Server") || line.startsWith("[Proxy]")){  // Start of a new section
					properties = new HashMap<>();
					isLastUsed = line.equals("[Server*]");
				} else if(line.equals("[/Server]")) {
					ServerEntry serverEntry = new ServerEntry(properties);
					serverEntry.isLastUsed = isLastUsed;
					add(serverEntry, false);
				} else if(line.equals("[/Proxy]")) {
					connectionInfo = new ConnectionInfo(properties);
				} else {
					// Lines are split at every "=" and only the first two pieces are used; lines
					// with no value, such as "server.login=", are skipped, so an empty last login
					// reads back as null.
					String[] property = line.split("=");
					if (property.length >1){
						properties.put(property[0], property[1]);
					}
				}
				
				line = reader.readLine();
			}
			
		}catch (Exception e) {
			// Any read or parse error stops loading; entries already added stay in the list.
			System.out.println(e);
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}
	}
	
}
