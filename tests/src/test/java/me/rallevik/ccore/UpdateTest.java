/*
 * Runs a local HttpServer that serves a JSON file list and a jar body, and writes
 * plugins/CCore/config.yml in a temporary directory so the updater reads that list. Each test then
 * starts StandIn on the directory and checks whether plugins/CCore.jar was replaced. Counters
 * record how often the list and the jar are requested.
 */
package me.rallevik.ccore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The updater, pointed by CCore's settings at a file list served on this machine. */
class UpdateTest {
	/**
	 * Served as the downloaded jar; the tests compare the file on disk with it byte for byte.
	 */
	static final byte[] NEW_JAR = "the jar of version 2.0-1".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;
	HttpServer web;
	/**
	 * Incremented by reply on each request to the list and to the jar, so a test can tell whether
	 * the updater looked and whether it downloaded.
	 */
	final AtomicInteger lists = new AtomicInteger(), downloads = new AtomicInteger();

	@BeforeEach
	void serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the URLs.
		web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String url = "http://localhost:" + web.getAddress().getPort();
		// The list holds an older release, a release whose name has text after the number, a beta,
		// and a later entry whose file is a zip; the tests expect only the beta to be downloaded
		// when betas are enabled, and nothing otherwise.
		String files = "[" + file("CCore v0.9", "release", url) + "," + file("CCore v1.0 for 1.8", "release", url) + ","
				+ file("CCore v2.0-1", "beta", url) + "," + file("CCore v3.0 sources", "release", url).replace("CCore.jar", "CCore.zip") + "]";
		web.createContext("/files", e -> reply(e, files.getBytes(StandardCharsets.UTF_8), lists));
		web.createContext("/CCore.jar", e -> reply(e, NEW_JAR, downloads));
		web.start();
		Files.createDirectories(dir.resolve("plugins/CCore"));
		// Every test starts from this config; a test may append to it or overwrite it before
		// starting the server.
		Files.writeString(dir.resolve("plugins/CCore/config.yml"), "update:\n  auto-update: true\n  file-list: " + url + "/files\n");
	}

	static String file(String name, String type, String url) {
		// Builds one JSON entry by joining strings, with no escaping, so the values must not
		// contain quotes.
		return "{\"name\":\"" + name + "\",\"fileName\":\"CCore.jar\",\"releaseType\":\"" + type + "\",\"downloadUrl\":\"" + url + "/CCore.jar\"}";
	}

	static void reply(com.sun.net.httpserver.HttpExchange e, byte[] body, AtomicInteger count) throws java.io.IOException {
		count.incrementAndGet();
		// The length is sent up front so the client reads exactly the bytes written.
		e.sendResponseHeaders(200, body.length);
		e.getResponseBody().write(body);
		e.close();
	}

	@AfterEach
	void stop() {
		web.stop(0);
	}

	@Test
	void downloadsALaterBetaWhenBetasAreUsed() throws Exception {
		// The appended line is indented so it falls under the "update:" section written in serve.
		Files.writeString(dir.resolve("plugins/CCore/config.yml"), "  use-beta: true\n", java.nio.file.StandardOpenOption.APPEND);
		try (StandIn server = StandIn.start(dir)) {
			server.send("op p1");
			// The updater reports to the operator p1 once the jar has been replaced.
			server.await("[to p1] <CCore> Updated! The next restart will change the version");
			assertArrayEquals(NEW_JAR, Files.readAllBytes(dir.resolve("plugins/CCore.jar")));
		}
	}

	@Test
	void downloadsALaterReleaseThatIsTheOnlyFileAndHasADottedName() throws Exception {
		String url = "http://localhost:" + web.getAddress().getPort();
		// The entry's file is named CCore-2.0.jar, yet the test expects it saved as
		// plugins/CCore.jar.
		byte[] single = ("[" + file("CCore v2.0", "release", url).replace("\"CCore.jar\",", "\"CCore-2.0.jar\",") + "]").getBytes(StandardCharsets.UTF_8);
		web.createContext("/single", e -> reply(e, single, lists));
		Files.writeString(dir.resolve("plugins/CCore/config.yml"), "update:\n  auto-update: true\n  file-list: " + url + "/single\n");
		try (StandIn server = StandIn.start(dir)) {
			server.send("op p1");
			server.await("[to p1] <CCore> Updated!");
			assertArrayEquals(NEW_JAR, Files.readAllBytes(dir.resolve("plugins/CCore.jar")));
		}
	}

	@Test
	void keepsTheJarWithoutALaterRelease() throws Exception {
		try (StandIn server = StandIn.start(dir)) {
			byte[] jar = Files.readAllBytes(dir.resolve("plugins/CCore.jar"));
			// Polls for up to about five seconds (100 times 50 ms) for the first list request,
			// then waits half a second more so a late download would still be counted.
			for (int i = 0; i < 100 && lists.get() == 0; i++) Thread.sleep(50);
			Thread.sleep(500);
			assertEquals(1, lists.get());
			assertEquals(0, downloads.get());
			assertArrayEquals(jar, Files.readAllBytes(dir.resolve("plugins/CCore.jar")));
		}
	}
}
