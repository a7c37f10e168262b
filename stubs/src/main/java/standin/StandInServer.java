// Stand-in server, not a real game server (see README): runs plugins on a console, nothing of a world.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPluginLoader;

import com.avaje.ebean.config.DataSourceConfig;
import com.avaje.ebean.config.ServerConfig;
import com.avaje.ebean.config.dbplatform.SQLitePlatform;

/**
 * Loads the .jar plugins of ./plugins (or the folder given), enables them, then ticks every 50 ms
 * on the main thread, running sync tasks and console lines (see README); "stop" disables the
 * plugins in reverse order.
 */
public final class StandInServer implements Server {
	private static final Logger logger = Logger.getLogger("Server");
	private static final Logger ebean = Logger.getLogger("com.avaje");

	private final Thread mainThread = Thread.currentThread();
	private final StandInPluginManager pluginManager = new StandInPluginManager(this);
	private final StandInScheduler scheduler = new StandInScheduler(this);
	private final Map<String, StandInPlayer> players = new ConcurrentHashMap<String, StandInPlayer>();
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final CommandSender console = new CommandSender() {
		@Override
		public boolean hasPermission(String name) {
			return true;
		}

		@Override
		public void sendMessage(String message) {
			print(message);
		}

		@Override
		public void sendMessage(String[] messages) {
			for (String message : messages) print(message);
		}
	};

	public static void main(String[] args) throws InterruptedException {
		Logger root = Logger.getLogger("");
		for (Handler h : root.getHandlers()) root.removeHandler(h);
		root.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				synchronized (System.out) {
					print("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
					if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		ebean.setLevel(Level.WARNING);
		StandInServer server = new StandInServer();
		Bukkit.setServer(server);
		server.run(new File(args.length > 0 ? args[0] : "plugins"));
	}

	static void print(String text) {
		System.out.println(ChatColor.stripColor(text));
	}

	private void run(File folder) throws InterruptedException {
		pluginManager.registerInterface(JavaPluginLoader.class);
		File[] files = folder.listFiles();
		if (files == null) files = new File[0];
		Arrays.sort(files);
		for (File file : files) {
			if (!file.getName().endsWith(".jar")) continue;
			try {
				pluginManager.loadPlugin(file);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Could not load " + file, e);
			}
		}
		for (Plugin plugin : pluginManager.getPlugins()) {
			try {
				plugin.onLoad();
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Error occurred while loading " + plugin.getName(), t);
			}
		}
		for (Plugin plugin : pluginManager.getPlugins()) pluginManager.enablePlugin(plugin);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) lines.add(line);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Console closed", e);
			}
			lines.add("stop");
		}, "Console");
		reader.setDaemon(true);
		reader.start();
		logger.info("Done");
		while (true) {
			long next = System.currentTimeMillis() + 50;
			scheduler.tick();
			for (String line; (line = lines.poll()) != null;) {
				if (line.trim().equals("stop")) {
					stop();
					return;
				}
				try {
					runLine(line);
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "Cannot run '" + line + "'", e);
				}
			}
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
	}

	private void runLine(String line) {
		String[] w = line.trim().split(" +");
		switch (w[0]) {
		case "":
			break;
		case "op":
			player(w[1]).op = true;
			print(w[1] + " is op");
			break;
		case "as":
			dispatch(player(w[1]), line.trim().split(" +", 3)[2]);
			break;
		case "click":
			player(w[1]).click(Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase()) : ClickType.LEFT,
					w.length > 4 ? Integer.parseInt(w[4]) - 1 : -1);
			break;
		case "close":
			player(w[1]).closeInventory();
			break;
		case "inv":
			print(player(w[1]).describe());
			break;
		case "tab":
			tab(line.replaceFirst("^\\s*tab ?", ""));
			break;
		default:
			dispatch(console, line.trim());
		}
	}

	private StandInPlayer player(String name) {
		StandInPlayer player = players.get(name);
		if (player == null) players.put(name, player = new StandInPlayer(this, name));
		return player;
	}

	/** A command of an enabled plugin's description, or null. */
	private static final class PluginCommand extends Command {
		private final Plugin owner;

		private PluginCommand(String name, Plugin owner) {
			super(name);
			this.owner = owner;
		}
	}

	private PluginCommand command(String label) {
		for (Plugin plugin : pluginManager.getPlugins()) {
			if (!plugin.isEnabled()) continue;
			for (String name : plugin.getDescription().getCommands().keySet()) {
				if (name.equalsIgnoreCase(label)) return new PluginCommand(name, plugin);
			}
		}
		return null;
	}

	private void dispatch(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" +");
		PluginCommand command = command(words[0]);
		if (command == null) sender.sendMessage("Unknown command: " + words[0]);
		else command.owner.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	/** Completes the command line's last word, which may be empty. */
	private void tab(String commandLine) {
		String[] words = commandLine.split(" ", -1);
		PluginCommand command = command(words[0]);
		List<String> result = command == null ? null
				: command.owner.onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		print("Completions: " + (result == null ? "" : String.join(", ", result)));
	}

	private void stop() {
		Plugin[] plugins = pluginManager.getPlugins();
		for (int i = plugins.length - 1; i >= 0; i--) pluginManager.disablePlugin(plugins[i]);
		logger.info("Stopped");
		System.exit(0);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public StandInPluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public StandInScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public boolean isPrimaryThread() {
		return Thread.currentThread() == mainThread;
	}

	/** SQLite in the file that {DIR}{NAME}.db names. */
	@Override
	public void configureDbConfig(ServerConfig config) {
		// Every database setting is fixed here, whereas the Bukkit server (CraftBukkit) reads the
		// driver, URL, user name, password and isolation level from its bukkit.yml settings.
		DataSourceConfig ds = new DataSourceConfig();
		ds.setDriver("org.sqlite.JDBC");
		ds.setUrl("jdbc:sqlite:{DIR}{NAME}.db");
		ds.setUsername("standin");
		ds.setPassword("standin");
		ds.setIsolationLevel(Connection.TRANSACTION_SERIALIZABLE);
		config.setDatabasePlatform(new SQLitePlatform());
		config.getDatabasePlatform().getDbDdlSyntax().setIdentity("");
		config.setDataSourceConfig(ds);
	}

	@Override
	public int broadcast(String message, String permission) {
		int count = 1;
		for (Player player : getOnlinePlayers()) {
			if (!player.hasPermission(permission)) continue;
			player.sendMessage(message);
			count++;
		}
		console.sendMessage(message);
		return count;
	}

	@Override
	public Inventory createInventory(InventoryHolder owner, int size) {
		// The owner argument is not passed on to the inventory, whereas Bukkit's inventory keeps
		// the holder it was created with and returns it from getHolder.
		return new StandInInventory(size, "Chest");
	}

	@Override
	public Inventory createInventory(InventoryHolder owner, int size, String title) {
		return new StandInInventory(size, title);
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		// Returns a new list copied at call time, so players added later do not show in it;
		// Bukkit's server returns an unmodifiable view of the online players instead.
		return new ArrayList<StandInPlayer>(players.values());
	}
}
