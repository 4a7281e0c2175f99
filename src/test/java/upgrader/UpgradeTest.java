/*
 * Tests the upgrader's update check and its jar copy against local HTTP servers on free loopback
 * ports. check points the HTTP proxy properties at a server that answers currentversion.txt with a
 * chosen version. It then sets java.class.path to a chosen jar path, runs
 * JDoc.checkElvetiaVersion, restores the properties and returns how many times the file was
 * fetched. The copy tests check that Upgrade.fileCopy overwrites the jar on success, and that on a
 * missing source or a broken download it shows a dialog and leaves the jar unchanged.
 */
package upgrader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import documents.JDoc;
import valrono.TestDB;

public class UpgradeTest {

	/** Runs the update check as if started by java -jar <jar>, its site reached through the proxy setting. */
	private static int check(String jar, String latest) throws IOException {
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/files/download/currentversion.txt", ex -> {
			asked.incrementAndGet();
			byte[] b = (latest + "\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		site.start();
		String cp = System.getProperty("java.class.path");
		// With the proxy set to this server, a request for any host reaches this context whenever
		// the path matches.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(site.getAddress().getPort()));
		System.setProperty("java.class.path", jar);
		try {
			JDoc.checkElvetiaVersion();
		} finally {
			// Restored in finally, so a failing check cannot leave the class path or proxy set for
			// later tests.
			System.setProperty("java.class.path", cp);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			site.stop(0);
		}
		return asked.get();
	}

	@Test(timeout = 60000)
	public void theUpdateCheckOffersTheUpgradeWhenTheSiteNamesAnotherVersion() throws Exception {
		Thread answer = TestDB.answer("Upgrade later");
		// The site names a version other than the running one, so the offer dialog appears and the
		// answer thread clicks "Upgrade later".
		assertEquals(1, check("app" + File.separator + "schtutz.jar", "99.0.0_1"));
		answer.join(5000);
		assertFalse("the offer was shown and answered", answer.isAlive());
	}

	@Test(timeout = 60000)
	public void theCheckAsksOnlyFromASingleSchtutzJarAndOffersNothingForTheCurrentVersion() throws Exception {
		// Neither the test class path nor other.jar is a single schtutz.jar, so both give 0
		// fetches. With schtutz.jar the file is fetched once, but it names the running version, so
		// no offer appears.
		assertEquals(0, check(System.getProperty("java.class.path"), "99.0.0_1"));
		assertEquals(0, check("app" + File.separator + "other.jar", "99.0.0_1"));
		assertEquals(1, check("app" + File.separator + "schtutz.jar", JDoc.getVersion()));
	}

	@Test(timeout = 60000)
	public void fileCopyWritesTheDownloadOverTheJarOrSaysItFailed() throws Exception {
		Path dir = Files.createTempDirectory("upgrade");
		Path source = Files.write(dir.resolve("new.jar"), new byte[] {1, 2, 3});
		Path jar = Files.write(dir.resolve("schtutz.jar"), new byte[] {9});
		assertTrue(Upgrade.fileCopy(source.toUri().toString(), jar.toString()));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(jar));

		Thread answer = TestDB.answer("OK");
		assertFalse(Upgrade.fileCopy(dir.resolve("missing.jar").toUri().toString(), jar.toString()));
		answer.join(5000);
		assertFalse("the failure was shown", answer.isAlive());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(jar));
	}

	@Test(timeout = 60000)
	public void aDownloadBrokenOffPartwayLeavesTheJarWhole() throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/schtutz.jar", ex -> {
			// Length 0 selects chunked transfer. Throwing after two bytes ends the exchange before
			// the body is complete.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[] {1, 2});
			ex.getResponseBody().flush();
			throw new IOException("connection lost"); // the server drops the connection
		});
		site.start();
		Path jar = Files.write(Files.createTempDirectory("upgrade").resolve("schtutz.jar"), new byte[] {9});
		Thread answer = TestDB.answer("OK");
		try {
			assertFalse(Upgrade.fileCopy("http://localhost:" + site.getAddress().getPort() + "/schtutz.jar", jar.toString()));
		} finally {
			site.stop(0);
		}
		answer.join(5000);
		assertArrayEquals(new byte[] {9}, Files.readAllBytes(jar));
	}
}
