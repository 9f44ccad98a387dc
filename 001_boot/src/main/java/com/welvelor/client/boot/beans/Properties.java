package com.welvelor.client.boot.beans;

import java.util.Base64;

public interface Properties{

	public static String CANDATA_AUTHORIZATION = "candata.authorization";
	public static String AUTH_HEADER = "Authorization";
	public static String BEARER = "Bearer ";
	public static String BASIC = "Basic ";

	/**
	 * Build a bearer authorization header value from the given token.
	 */
	public static String getBearer(String token) {
		// The token is appended as is; a null token gives "Bearer null".
		return new StringBuilder(BEARER).append(token).toString();
	}

	/**
	 * Build a basic authorization header value from username and password.
	 */
	public static String getBasic(String username, String password) {
		// create a basic authorization token for username and password
		String urlPass = md5hash(username, password);

		// For user "a" and password "b" this gives "Basic YTpi".
		return new StringBuilder(BASIC).append(urlPass).toString();
	}

	// Base64 of "user:pass"
	static String md5hash(String user, String pass) {
		// Bytes use the platform default charset; a null user or pass becomes the text "null".
		return Base64.getEncoder().encodeToString(new StringBuilder(String.valueOf(user)).append(":").append(pass).toString().getBytes());
	}

	public static String SCHEMA_KEY = "candata.schema";

	public static String getSchema() {
		return System.getProperty(SCHEMA_KEY);
	}

	/**
	 * The value is process-wide, and a null schema makes System.setProperty throw.
	 */
	public static void setSchema(String schema) {
		System.setProperty(SCHEMA_KEY, schema);
	}
}
