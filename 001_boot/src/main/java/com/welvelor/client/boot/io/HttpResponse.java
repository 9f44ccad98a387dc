/*
 * Holds the outcome of one HTTP request: its status code, resolved host, scheme string, body
 * stream and connection. Callers can test for success, read the body, and then release the
 * connection through done().
 */
package com.welvelor.client.boot.io;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;

public class HttpResponse {
	
	public HttpResponse() {
		
	}

	public HttpResponse(int responseCode, InetAddress host, String schema,
			InputStream inputStream, HttpURLConnection con) {
		super();
		this.responseCode = responseCode;
		this.host = host;
		this.schema = schema;
		this.inputStream = inputStream;
		this.con = con;
	}
	
	/**
	 * Only status 200 counts as success; other 2xx codes and the default 0 are failures.
	 */
	public boolean isSuccess() {
		
		if (responseCode == 200)
			return true;
		else
			return false;
		
	}
	
	public InputStream getInputStream() {
		
		return inputStream;
	}
	
	public void done() {
		
		if (con != null)
			con.disconnect();
	}
	
	public InetAddress getHost() {
		return host;
	}

	public String getSchema() {
		return schema;
	}

	int responseCode = 0; // no successful connection has been made
	InputStream inputStream;
	HttpURLConnection con;
	InetAddress host;
	String schema;
	
}
