/*
 * Starts the server as a separate process in a fresh @TempDir folder for each test. The tests
 * check CCore's enable and disable lines, the settings file it writes, its refusal of a
 * non-numeric version, and the order in which it shuts down a core plugin.
 */
package me.rallevik.ccore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CCore as a server plug-in: its start, settings and stop. */
class CCoreStartTest {
	@TempDir
	Path dir;

	@Test
	void startsWritesItsSettingsAndStops() throws Exception {
		StandIn server = StandIn.start(dir);
		assertTrue(server.startup.contains("[INFO] [CCore] Enabling CCore v1.0"), server.startup);
		String config = Files.readString(dir.resolve("plugins/CCore/config.yml"));
		// Each key is matched as a YAML fragment with its two-space indentation, and file-list is
		// only checked for presence.
		for (String key : new String[] { "debug:\n  all: false\n  plugins: []\n", "update:\n  auto-update: false\n  use-beta: false\n", "  file-list: " })
			assertTrue(config.contains(key), config);
		assertTrue(server.stop().contains("[INFO] [CCore] Disabling CCore v1.0"));
	}

	@Test
	void refusesAVersionThatIsNotNumbersAndDots() throws Exception {
		Files.createDirectories(dir.resolve("plugins"));
		Path jar = dir.resolve("plugins/CCore.jar");
		StandIn.jar(StandIn.location(PluginCCore.class), jar);
		// Closing the zip file system writes the edited plugin.yml back into the copied jar before
		// the server starts.
		try (FileSystem zip = FileSystems.newFileSystem(jar)) {
			Files.writeString(zip.getPath("plugin.yml"), Files.readString(zip.getPath("plugin.yml")).replace("version: 1.0", "version: 1.0-beta"));
		}
		try (StandIn server = StandIn.start(dir)) {
			assertTrue(server.startup.contains("IllegalPluginAccessException: Version is not formatted with numbers and dots"), server.startup);
			assertFalse(Files.exists(dir.resolve("plugins/CCore/config.yml")));
		}
	}

	@Test
	void disablesCorePluginsAndCancelsTheirTasksOnStop() throws Exception {
		StandIn server = StandIn.start(dir, "lab");
		server.run("lab wait", "waiting");
		String stop = server.stop();
		// With (?s) the dots also match newlines, so only the order is checked: Lab's disable
		// line, its onDisable, then its cancelled task, all before CCore disables.
		assertTrue(stop.matches("(?s).*\\[Lab\\] Disabling Lab v1.0\n.*Lab onDisable\n.*Waiting cancelled\n.*\\[CCore\\] Disabling.*"), stop);
	}

	@Test
	void debugAllPrintsEveryPluginsDebugLines() throws Exception {
		Files.createDirectories(dir.resolve("plugins/CCore"));
		Files.writeString(dir.resolve("plugins/CCore/config.yml"), "debug:\n  all: true\n");
		try (StandIn server = StandIn.start(dir, "other")) {
			// Other is in no debug list, so its line shows only because all is true.
			server.run("other debug", "[Other] debug from Other\nother done");
		}
	}
}
