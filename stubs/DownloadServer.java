/*
 * Stand-in for the download site http://downloads.acme.example/files/download/, which
 * documents.JDoc.checkElvetiaVersion and the upgrader (upgrader.Upgrade) ask for
 * currentversion.txt, upgrader.jar and schtutz.jar.
 *
 * It serves the files of a download folder. At start it fills that folder from target/ (under the
 * working directory): schtutz.jar and upgrader.jar are copied, and currentversion.txt names a
 * version newer than the program's (documents.JDoc.getVersion() of target/schtutz.jar, its last
 * number raised by one). Any other name gives 404.
 *
 * The program keeps its addresses; the standard JVM proxy setting sends its requests here (a proxy
 * request carries the absolute URL, whose path is served):
 *
 * Start:  java stubs/DownloadServer.java <port> <folder>        (from the project root, after the build)
 * Use:    JAVA_TOOL_OPTIONS="-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>" java -jar target/schtutz.jar
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadServer {
	static final String PREFIX = "/files/download/";

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs/DownloadServer.java <port> <folder>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
		Files.createDirectories(folder);
		Path target = Paths.get("target");
		for (String name : new String[] { "schtutz.jar", "upgrader.jar" }) {
			Files.copy(target.resolve(name), folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
		String latest = newer(versionOf(target.resolve("schtutz.jar")));
		Files.write(folder.resolve("currentversion.txt"), (latest + "\n").getBytes(StandardCharsets.UTF_8));
		System.out.println("serving " + folder.toAbsolutePath() + " on port " + port + ", currentversion.txt: " + latest);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
	}

	/** documents.JDoc.getVersion() of that jar (its manifest Class-Path brings the libraries). */
	static String versionOf(Path jar) throws Exception {
		try (URLClassLoader cl = new URLClassLoader(new URL[] { jar.toUri().toURL() }, ClassLoader.getPlatformClassLoader())) {
			return (String) Class.forName("documents.JDoc", true, cl).getMethod("getVersion").invoke(null);
		}
	}

	/** The same version with its last number raised by one, e.g. 0.9.0_26 gives 0.9.0_27. */
	static String newer(String version) {
		Matcher m = Pattern.compile("(\\d+)(\\D*)$").matcher(version);
		if (!m.find()) return version + "_1";
		return version.substring(0, m.start()) + (Long.parseLong(m.group(1)) + 1) + m.group(2);
	}

	static void answer(HttpExchange ex, Path folder) throws IOException {
		// a proxy request carries the absolute URL; getPath() is the same for both forms
		String path = ex.getRequestURI().getPath();
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		Path file = path.startsWith(PREFIX) ? folder.resolve(path.substring(PREFIX.length())).normalize() : null;
		if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".txt") ? "text/plain" : "application/java-archive");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
