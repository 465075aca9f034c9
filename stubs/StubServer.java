/*
 * Stand-in for the browser's server, for trying and testing the browser on this
 * machine. It listens on loopback only and serves the files of a folder, each
 * compressed with raw DEFLATE, over http and, given a second port, over https with a
 * self-signed key (made with keytool on first use: stubs/localhost.p12). A path
 * that starts with /go/ is redirected to the same path without it; a folder answers
 * 200 with nothing, so a ping's POST to / gets 200; a missing file gets 404.
 *
 * java stubs/StubServer.java FOLDER HTTP_PORT [HTTPS_PORT]
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {
	static final String KEY_STORE = "stubs/localhost.p12";
	static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		start(HttpServer.create(address(Integer.parseInt(args[1])), 0), folder);
		if (args.length > 2)
			startHttps(Integer.parseInt(args[2]), folder);
		System.out.println("Serving " + folder + " on localhost");
	}

	static InetSocketAddress address(int port) {
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
	}

	static HttpServer start(HttpServer server, File folder) {
		server.createContext("/", exchange -> serve(exchange, folder));
		server.start();
		return server;
	}

	static HttpServer startHttps(int port, File folder) throws Exception {
		if (!new File(KEY_STORE).exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-keyalg", "RSA", "-alias", "localhost", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", KEY_STORE, "-storepass", new String(PASSWORD)).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(address(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return start(server, folder);
	}

	static void serve(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		if (path.startsWith("/go/")) {
			String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
			exchange.getResponseHeaders().set("Location",
					scheme + exchange.getRequestHeaders().getFirst("Host") + path.substring(3));
			exchange.sendResponseHeaders(302, -1);
		} else if (path.contains("..") || !file.exists()) {
			exchange.sendResponseHeaders(404, -1);
		} else if (file.isDirectory()) {
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = new DeflaterOutputStream(exchange.getResponseBody(),
					new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
				out.write(Files.readAllBytes(file.toPath()));
			}
		}
		exchange.close();
	}
}
