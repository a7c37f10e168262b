package me.rallevik.ccore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * The stand-in server in a process of its own, started in a folder whose plugins folder holds
 * CCore's jar and the core plugins of src/test/plugins, each compiled into a .cjar file.
 */
final class StandIn implements AutoCloseable {
	private static final Map<String, Path> built = new HashMap<>();

	final Path dir;
	/** The output up to "Done". */
	final String startup;
	private final Process process;
	private final Writer console;
	private final Thread reader;
	private final StringBuffer output = new StringBuffer();
	private int mark = 0;

	private StandIn(Path dir) throws Exception {
		this.dir = dir;
		String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> !Paths.get(e).normalize().equals(location(PluginCCore.class)) && !Paths.get(e).equals(location(StandIn.class)))
				.collect(Collectors.joining(File.pathSeparator));
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath,
				"standin.StandInServer").directory(dir.toFile()).redirectErrorStream(true).start();
		console = process.outputWriter();
		reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) output.append(line).append('\n');
			} catch (IOException ignore) {
			}
		});
		reader.start();
		startup = await("[INFO] Done");
	}

	/** Starts the server in dir with CCore (unless dir/plugins/CCore.jar exists) and the given core plugins. */
	static StandIn start(Path dir, String... plugins) throws Exception {
		Files.createDirectories(dir.resolve("plugins"));
		if (!Files.exists(dir.resolve("plugins/CCore.jar"))) jar(location(PluginCCore.class), dir.resolve("plugins/CCore.jar"));
		for (String name : plugins) Files.copy(build(name), dir.resolve("plugins/" + name + ".cjar"), StandardCopyOption.REPLACE_EXISTING);
		return new StandIn(dir);
	}

	static Path location(Class<?> c) {
		try {
			return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of a jar, or a jar of a folder's files. */
	static void jar(Path from, Path to) throws IOException {
		if (Files.isRegularFile(from)) {
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		try (FileSystem zip = FileSystems.newFileSystem(to, Map.of("create", "true")); Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = zip.getPath(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		}
	}

	/** The core plugin of src/test/plugins/name, compiled against CCore into name.cjar. */
	static synchronized Path build(String name) throws Exception {
		if (built.containsKey(name)) return built.get(name);
		Path src = Paths.get("src/test/plugins", name), classes = Files.createTempDirectory(name);
		List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path"), "-proc:none", "-nowarn"));
		try (Stream<Path> files = Files.list(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(p)) Files.copy(p, classes.resolve(p.getFileName().toString()));
			}
		}
		try (Stream<Path> files = Files.walk(src)) {
			files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])), "compiling " + name);
		Path jar = Files.createTempDirectory("plugins").resolve(name + ".cjar");
		jar(classes, jar);
		built.put(name, jar);
		return jar;
	}

	void send(String line) throws IOException {
		console.write(line + "\n");
		console.flush();
	}

	/** Waits for the text in the output not yet awaited; returns that output up to the text's end. */
	String await(String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			int at = output.indexOf(text, mark);
			if (at >= 0) {
				String seen = output.substring(mark, at + text.length());
				mark = at + text.length();
				return seen;
			}
		}
		return fail("'" + text + "' not seen in:\n" + output.substring(mark));
	}

	/** Waits for each text, in whatever order they come, as lines of two threads may. */
	void awaitAll(String... texts) throws InterruptedException {
		int from = mark, end = mark;
		for (String text : texts) {
			mark = from;
			await(text);
			end = Math.max(end, mark);
		}
		mark = end;
	}

	/** Sends the line and waits for the text. */
	String run(String line, String text) throws Exception {
		send(line);
		return await(text);
	}

	/** Sends the line every 100 ms until the text is seen: for what a task does on its own thread. */
	String poll(String line, String text) throws Exception {
		for (int i = 0; i < 100 && output.indexOf(text, mark) < 0; i++) {
			send(line);
			Thread.sleep(100);
		}
		return await(text);
	}

	/** Stops the server; returns the output not yet awaited. */
	String stop() throws Exception {
		if (process.isAlive()) send("stop");
		process.waitFor();
		reader.join();
		return output.substring(mark);
	}

	@Override
	public void close() throws Exception {
		if (process.isAlive()) send("stop");
		if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
	}
}
