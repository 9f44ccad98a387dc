/*
 * Stand-in for the program's server and its sign-in service, which can't be had here. Not part of
 * the program: it serves a folder's bundle files to the login screen, and issues refresh and bearer
 * tokens as the sign-in service does. Started by stubs/start.sh (see the README):
 *
 *   java stubs/Server.java KEYSTORE PORT FOLDER SCHEMA USER:PASSWORD...
 *
 * On PORT (HTTPS): GET /provision and GET /files/<name>, checked against Basic USER:PASSWORD or a
 * Bearer token issued here. On 443 (HTTPS): the sign-in page GET /?auto=true and GET /token?refresh=.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

	static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	static final Set<String> bearerTokens = ConcurrentHashMap.newKeySet();
	static final SecureRandom random = new SecureRandom();
	static File folder;
	static String schema;
	static Set<String> users;

	public static void main(String[] args) throws Exception {
		folder = new File(args[2]);
		schema = args[3];
		users = Set.of(Arrays.copyOfRange(args, 4, args.length));
		SSLContext ssl = sslContext(args[0]);

		HttpsServer server = create(ssl, Integer.parseInt(args[1]));
		server.createContext("/provision", exchange -> {
			if (authorized(exchange))
				answer(exchange, 200, provisionList(exchange.getRequestHeaders().getFirst("Host")));
		});
		server.createContext("/files/", Server::sendFile);
		server.start();

		HttpsServer signIn = create(ssl, 443);
		signIn.createContext("/token", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String refresh = query == null ? "" : query.replaceFirst("^refresh=", "").trim();
			if (refreshTokens.contains(refresh)) {
				String bearer = newToken();
				bearerTokens.add(bearer);
				answer(exchange, 200, bearer);
			} else
				answer(exchange, 401, "Unknown refresh token");
		});
		signIn.createContext("/", exchange -> {
			String refresh = newToken();
			refreshTokens.add(refresh);
			answer(exchange, 200, "<html><body><p>Signed in.</p><p>Refresh token = " + refresh + "<br></p></body></html>");
		});
		signIn.start();
		System.out.println("Server stand-in on port " + args[1] + ", sign-in stand-in on port 443, serving " + folder.getAbsolutePath());
	}

	static SSLContext sslContext(String keystore) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		return ssl;
	}

	static HttpsServer create(SSLContext ssl, int port) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return server;
	}

	static String newToken() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	//Basic for a user given at start, or a Bearer token issued by the sign-in stand-in
	static boolean authorized(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		boolean valid = false;
		if (authorization != null && authorization.startsWith("Basic ")) {
			try {
				valid = users.contains(new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				valid = false;
			}
		} else if (authorization != null && authorization.startsWith("Bearer "))
			valid = bearerTokens.contains(authorization.substring(7).trim());
		if (!valid)
			answer(exchange, 401, "Invalid user or password");
		return valid;
	}

	//the schema, then URL, symbolic name, version and size of each file of the folder
	static String provisionList(String host) throws IOException {
		StringBuilder list = new StringBuilder(schema).append('\n');
		File[] files = folder.listFiles(File::isFile);
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName(), symbolicName, version;
			if (name.endsWith(".gz")) {
				symbolicName = name.substring(0, name.indexOf('.'));
				version = "1.0.0";
			} else {
				try (JarFile jar = new JarFile(file)) {
					Attributes manifest = jar.getManifest().getMainAttributes();
					symbolicName = manifest.getValue("Bundle-SymbolicName").split(";")[0].trim();
					version = manifest.getValue("Bundle-Version");
				}
			}
			list.append("https://").append(host).append("/files/").append(name).append('\n')
				.append(symbolicName).append('\n').append(version).append('\n').append(file.length()).append('\n');
		}
		return list.toString();
	}

	//the file, less the first X-Skip bytes on a resumed download
	static void sendFile(HttpExchange exchange) throws IOException {
		if (!authorized(exchange))
			return;
		File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			answer(exchange, 404, "No such file");
			return;
		}
		String skipHeader = exchange.getRequestHeaders().getFirst("X-Skip");
		long skip = skipHeader == null ? 0 : Math.min(Long.parseLong(skipHeader), file.length());
		exchange.sendResponseHeaders(200, file.length() - skip);
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.skipNBytes(skip);
			in.transferTo(out);
		}
	}

	static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", code == 200 && text.startsWith("<html>") ? "text/html" : "text/plain");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
