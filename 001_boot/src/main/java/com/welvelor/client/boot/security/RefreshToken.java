/*
 * Keeps a refresh token in a per-mode file under the repository directory and uses it to fetch
 * bearer tokens. The constructor loads any stored token. refresh runs the browser login window and
 * stores the result; in development mode it also writes the token to a bearer file in the user's
 * .bnd directory. getBearerToken sends the refresh token to the mode's token address and returns
 * the response body, deleting the stored file when the request throws or the status is not 200.
 */
package com.welvelor.client.boot.security;

import com.welvelor.client.boot.beans.Mode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.swt.widgets.Display;

/**
 * Refresh tokens are used to obtain bearer tokens.
 */
public class RefreshToken {
	
	public RefreshToken(File repoDir, Mode mode, Display display) {
		
		this.repoDir = repoDir;
		this.display = display;
		this.mode = mode;

		setToken();
	}
	/*
	 * Does a stored refresh token exist?
	 */
	public boolean isValid() {
		
		// A token counts as present only when it is longer than 20 characters, and its contents
		// are not checked. readToken adds a newline, so a 20-character token read back has length
		// 21 and passes.
		if (!refreshToken.isEmpty() && refreshToken.length() > 20)
			return true;
		else
			return false;
	}
	
	public void refresh() {
		
		// Blocks until the login window closes; a cancelled login yields an empty token, which is
		// still written to the file.
		refreshToken = new AuthenticateSupport(display).authenticate(mode);
		writeTokens(mode);
	}
	
	public String getBearerToken() {
		
		try {
			// The refresh token is appended directly after refresh=, so a token "abc" requests the
			// mode's address ending in refresh=abc.
			var url = new URL(new StringBuilder(mode == Mode.Development ? DEVEL_AUTH_URL : PRODUCTION_AUTH_URL).append(refreshToken).toString());
			var connection = (HttpsURLConnection)url.openConnection();
			var responseCode = connection.getResponseCode();
			if (responseCode == 200)
				return inputStreamToString(connection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Refresh token failed. Nuke the token, as it evidently isn't any longer valid
		// Next time around, user will have to authenticate afresh - and get a new refresh token
		clearToken();
		return "";
	}
	
	protected String inputStreamToString(InputStream is) throws IOException {
		
		StringBuilder sb = new StringBuilder();
		String line;
		try (var isReader = new InputStreamReader(is)) {
			try (var reader = new BufferedReader(isReader)) {
				// Lines are joined without separators, so a multi-line body comes back as a single
				// line.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
		}
		return sb.toString();
	}

	protected void writeBearerToken(String token) throws IOException {
		
		File home = new File(System.getProperty("user.home"));
		File dirFile = new File(home, ".bnd"); // bnd's default directory
		
		if (!dirFile.exists())
			dirFile.mkdir();
		
		File bearer = new File(dirFile, "bearer.bnd");
		// Deleting first matters because writing with CREATE and WRITE but no truncation would
		// leave the tail of a longer old file in place.
		if (bearer.exists())
			bearer.delete();
		// The file holds one line, so a token "abc" gives "BEARER: abc" with no trailing newline.
		String text = new StringBuilder("BEARER: ").append(token).toString();
		Files.write(bearer.toPath(), text.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
	}
	
	protected void setToken() {
		
		var candataFile = getTokenFile();
		// A missing or unreadable file leaves refreshToken empty, so isValid reports false.
		if (candataFile.exists() && candataFile.canRead())
			refreshToken = readToken(candataFile);
	}
	
	protected void clearToken() {
		
		var candataFile = getTokenFile();
		if (candataFile.exists() && candataFile.canRead())
			candataFile.delete();
	}

	protected String readToken(File candataFile) {
		
		var contentBuilder = new StringBuilder();

		try {
			try (Stream<String> stream = Files.lines(candataFile.toPath(), StandardCharsets.UTF_8))
			{
				// Each line gets a trailing newline, so a stored single-line token is read back
				// ending in a newline.
				stream.forEach(s -> contentBuilder.append(s).append("\n"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return contentBuilder.toString();
	}
	
	protected void writeTokens(Mode mode) {
		
		try {
			
			var candataFile = getTokenFile();
			candataFile.createNewFile(); // if file already exists will do nothing 
			// Writing a list puts the token followed by a line separator and replaces any older
			// content.
			Files.write(candataFile.toPath(), Arrays.asList(refreshToken));
			
			if (mode == Mode.Development)
				writeBearerToken(refreshToken);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected File getTokenFile() {
		
		// Development mode appends .test, giving .token.test, so the two modes keep separate token
		// files.
		return new File(repoDir, new StringBuilder(TOKEN_FILE).append(mode == Mode.Development ? ".test" : "").toString());
	}
	
	protected Display display;
	protected File repoDir;
	protected Mode mode;
	protected String refreshToken = "";
	protected static final String TOKEN_FILE = ".token"; // the refresh token is hidden
	protected static final String DEVEL_AUTH_URL = "https://oauth2.devel.authhost.example/token?refresh=";
	protected static final String PRODUCTION_AUTH_URL = "https://oauth2.authhost.example/token?refresh=";
}
