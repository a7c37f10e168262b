/*
 * Runs one server with CCore and the compiled Lab and Other core plugins for the whole class: the
 * folder and server are static, started once before all tests and stopped after them. Each test
 * sends console lines and waits for the expected output. Because all tests read the same output,
 * each wait searches only the text after the last match. Tests that open inventories each use a
 * player name of their own, p3 to p7.
 */
package me.rallevik.ccore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core plugin jobs, run by the Lab and Other core plugins in one stand-in server. */
class CorePluginTest {
	@TempDir
	static Path dir;
	static StandIn server;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(dir.resolve("plugins/CCore"));
		// Only Lab is in the debug list, which is why Other's debug line is absent in
		// debugPrintsOnlyForPluginsInTheDebugSet.
		Files.writeString(dir.resolve("plugins/CCore/config.yml"), "debug:\n  plugins: [Lab]\n");
		server = StandIn.start(dir, "lab", "other");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void coreLoaderLoadsAndEnablesCorePlugins() throws Exception {
		assertTrue(server.startup.contains("[Lab] Enabling Lab v1.0"), server.startup);
		server.run("lab info", "folder=plugins/Lab loaded=true plugin=true providing=true");
	}

	@Test
	void commandsHelpPermissionsAndTabCompletion() throws Exception {
		// run returns everything from the previous match up to the end of the awaited text, so
		// trim drops the newline left over from the earlier line; page 2 of 4 holds these five
		// commands.
		assertEquals("<Lab> Help Page(2/4)\nlab config set <key> <value>\nlab config reload\nlab config reset\nlab db <text>\nlab chain",
				server.run("lab help 2", "lab chain").trim());
		// A page past the end falls back to the last page, 4 of 4, and a page that is not a number
		// falls back to page 1.
		server.run("lab help 99", "<Lab> Help Page(4/4)\nlab debug\nlab lib <file>\n");
		server.run("lab help x", "<Lab> Help Page(1/4)");
		server.run("lab guide 2", "<Lab> Guide 2/9\nlab info\nlab secret <word>: needs lab.secret\n");
		// p3 was never made op and lacks lab.secret, while the console sender's hasPermission
		// always answers true, so the same command succeeds from the console two lines below.
		server.run("as p3 lab secret word", "[to p3] You don't have permission to use lab secret <word>");
		server.run("as p3 lab help", "[to p3] <Lab> Help Page(1/4)\n[to p3] lab help [page]\n[to p3] lab guide [page]\n[to p3] lab info\n[to p3] lab config get <key>\n");
		server.run("lab secret word", "secret word");
		// tab strips its own word, so the plugin gets the label lab and the single argument se.
		server.run("tab lab se", "Completions: secret\n");
		// The trailing space yields an empty last argument, because the server splits with limit
		// -1, and all four subcommands match it.
		server.run("tab lab config ", "Completions: get, set, reload, reset\n");
	}

	@Test
	void addedLibrariesLoadThroughThePluginsClassLoader() throws Exception {
		// build compiles the greeter folder into a .cjar, and that path is passed as the file
		// argument.
		server.run("lab lib " + StandIn.build("greeter"), "library says hello from a library");
	}

	@Test
	void configDefaultsSavesAndHandEdits() throws Exception {
		Path file = dir.resolve("plugins/Lab/config.yml");
		server.run("lab config get colour", "colour=blue");
		server.run("lab config set greeting hi", "saved hi");
		server.run("lab config set colour red", "saved red");
		assertEquals("greeting: hi\ncolour: red\n", Files.readString(file));
		Files.writeString(file, "greeting: edited\n");
		// Moving the file's modified time 5 s ahead makes the hand edit newer than the plugin's
		// last save; the next set then leaves the file as edited, and only reload picks the edit
		// up.
		file.toFile().setLastModified(System.currentTimeMillis() + 5000);
		server.run("lab config set colour green", "saved green");
		assertEquals("greeting: edited\n", Files.readString(file));
		server.run("lab config reload", "reloaded");
		server.run("lab config get greeting", "greeting=edited");
		// reset goes back to the jar's default config, whose first line is greeting: hello.
		server.run("lab config reset", "reset, jar's first line: greeting: hello");
		server.run("lab config get greeting", "greeting=hello");
	}

	@Test
	void databaseSavesAndFindsRows() throws Exception {
		server.run("lab db one", "rows: one\n");
		server.run("lab db two", "rows: one, two\n");
		assertTrue(Files.exists(dir.resolve("plugins/Lab/Lab.db")));
	}

	@Test
	void taskChainRunsOnItsOwnThreadWithBackAndContinue() throws Exception {
		server.run("lab chain", "first run 1\nback to first\nfirst run 2\nlast on main thread=false");
	}

	@Test
	void interruptCancelsTasksThatDoNotIgnoreIt() throws Exception {
		server.send("lab wait");
		// The two tasks print from their own threads in no fixed order, so both texts are awaited
		// from the same starting point.
		server.awaitAll("waiting", "ignoring");
		// Only the task that does not ignore interrupts reports being cancelled; the other one
		// runs to its end.
		String seen = server.run("lab interrupt", "ignoring task finished");
		assertTrue(seen.contains("Waiting cancelled"), seen);
		assertFalse(seen.contains("Ignoring cancelled"), seen);
	}

	@Test
	void taskListenerGetsEventsOfWhatItOpensInTheMainThread() throws Exception {
		server.run("as p4 lab watch", "[to p4] open seen=true on main thread=true");
		server.run("inv p4", "p4 sees 'Watched' (9 slots)");
	}

	@Test
	void languageFieldsFollowSetLanguage() throws Exception {
		server.run("lab lang lab.word Bonjour", "word=Bonjour text=Hi from Lab");
		// {0} and {1} are filled with Hi and Lab, giving Lab:Hi; a key given no value returns to
		// its default, as the next two lines show.
		server.run("lab lang lab.text {1}:{0}", "word=Bonjour text=Lab:Hi");
		server.run("lab lang lab.text", "word=Bonjour text=Hi from Lab");
		server.run("lab lang lab.word", "word=Hello text=Hi from Lab");
	}

	@Test
	void debugPrintsOnlyForPluginsInTheDebugSet() throws Exception {
		server.run("lab debug", "[Lab] debug from Lab\nlab done");
		String seen = server.run("other debug", "other done");
		assertFalse(seen.contains("debug from Other"), seen);
	}

	@Test
	void pagedMenuShowsPagesAndHandsOnClicks() throws Exception {
		server.send("as p5 lab menu");
		// The menu opens from a task thread, so inv is repeated until the menu shows; the expected
		// title is 32 characters long, and its last three are dots.
		server.poll("inv p5", "p5 sees 'A menu title longer than thir...' (36 slots)");
		// Page 1 shows a module item in slot 0 and Items 1 to 26; page 2 starts with Item 27 in
		// slot 0 and page 3 with Item 54, so page 2 holds 27 items.
		String page1 = server.run("inv p5", "32: PAPER x1 'Next Page' [<2>, Leftclick]");
		assertTrue(page1.contains("0: PAPER x1 'From module of LabMenu'\n  1: STONE x1 'Item 1'\n"), page1);
		assertTrue(page1.contains("26: STONE x1 'Item 26'\n  27: GOLD_BLOCK x1 'Button'\n  31: NAME_TAG x1 'Page' [1 of 3]\n"), page1);
		server.send("click p5 1 right");
		server.run("inv p5", "1: STONE x1 'Clicked'");
		server.send("click p5 27");
		server.run("inv p5", "27: GOLD_BLOCK x1 'Button pressed'");
		server.send("click p5 32");
		String page2 = server.run("inv p5", "32: PAPER x1 'Next Page' [<3>, Leftclick]");
		assertTrue(page2.contains("0: STONE x1 'Item 27'\n"), page2);
		// The page tag's stack size follows the page number: x2 on page 2 and x3 on page 3.
		assertTrue(page2.contains("30: PAPER x1 'Previous Page' [<1>, Leftclick]\n  31: NAME_TAG x2 'Page' [2 of 3]\n"), page2);
		server.send("click p5 32");
		server.send("click p5 32");
		String page3 = server.run("inv p5", "31: NAME_TAG x3 'Page' [3 of 3]\n");
		assertTrue(page3.contains("0: STONE x1 'Item 54'\n"), page3);
		// Slot 28 on the last page leads back to page 1.
		server.send("click p5 28");
		server.run("inv p5", "31: NAME_TAG x1 'Page' [1 of 3]\n");
		server.run("close p5", "[to p5] menu closed");
	}

	@Test
	void menuIsRenamedEndsWithSetNextNullAndHandsOverToTheNextMenu() throws Exception {
		server.send("as p6 lab menu");
		server.poll("inv p6", "2: STONE x1 'Close'");
		// Slot 4 renames the open menu and slot 2 closes it, so p6 has nothing open; slot 3 of a
		// new menu opens a second, 9-slot menu for p7.
		server.send("click p6 4");
		server.poll("inv p6", "p6 sees 'Renamed' (36 slots)");
		server.send("click p6 2");
		server.poll("inv p6", "p6 has no inventory open");
		server.send("as p7 lab menu");
		server.poll("inv p7", "3: STONE x1 'Hand over'");
		server.send("click p7 3");
		server.poll("inv p7", "p7 sees 'Handed over' (9 slots)\n  0: STONE x1 'Second menu'");
	}
}
