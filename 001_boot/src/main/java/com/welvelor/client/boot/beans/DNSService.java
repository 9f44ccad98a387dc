/*
 * Turns the host of the candata.url system property into a short server name: three fixed hosts
 * map directly, others follow DNS CNAME records before the vendor.example suffix is cut off.
 */
package com.welvelor.client.boot.beans;

import java.net.URL;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * Resolves the server name from the configured URL, following CNAME records.
 */
public class DNSService {

	/**
	 * Selects the JDK's DNS provider for JNDI so InitialDirContext queries DNS records.
	 */
	private static java.util.Properties env = new java.util.Properties();
    static {
    	env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
    }
    
	public static String getCNAME(String hostname) throws NamingException {
		
		return getCNAME(new InitialDirContext(env), hostname);
	}
	
	
	private static String getCNAME(InitialDirContext idc, String hostname) throws NamingException {
		Attributes attribs = idc.getAttributes(hostname, CNAME_ATTRIBS);
		Attribute attr = attribs.get(CNAME_ATTRIB);
		if (attr != null) {
			// Recurses on the first CNAME target until a name has none, so a chain a to b to c
			// returns c.
			return getCNAME(idc, (String)attr.get(0));
		}
		return hostname;
	}
	
	static private final String CNAME_ATTRIB = "CNAME";
    static private String[] CNAME_ATTRIBS = {CNAME_ATTRIB};


	public static String getServerName(){
		String host = "";
		try{
			host = new URL(System.getProperty("candata.url")).getHost();
			if (host.equals("test.vendor.example")){
				return "test";
			} else if (host.equals("playground.vendor.example")){
				return "playground";
			} else if (host.equals("fftest.vendor.example")){
				return "fftest";
			}
			
			host = getCNAME(host);
			
		} catch (Exception e){
			
		}
		// Any failure, such as an unset candata.url or a DNS error, leaves host at its last value,
		// "" or the unresolved URL host. The dotted suffix is replaced first, so both
		// a.vendor.example. and a.vendor.example become a.
		if (host.contains(".")){
			return host.replace(".vendor.example.", "").replace(".vendor.example", "");
		} else {
			return host;
		}
	}

}
