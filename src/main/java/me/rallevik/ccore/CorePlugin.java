package me.rallevik.ccore;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.EbeanServerFactory;
import com.avaje.ebean.config.DataSourceConfig;
import com.avaje.ebean.config.ServerConfig;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.rallevik.ccore.util.CBukkit;
import me.rallevik.ccore.util.CIO;
import me.rallevik.ccore.util.CObjects;
import me.rallevik.ccore.util.CString;
import me.rallevik.ccore.util.CUnsafe;
import me.rallevik.ccore.util.command.CCommand;
import me.rallevik.ccore.util.command.CCommands;
import me.rallevik.ccore.util.item.CItemStyle;
import me.rallevik.ccore.util.item.CItemStyleProvider;
import me.rallevik.ccore.util.language.CLanguageHandler;
import me.rallevik.ccore.util.language.CText;
import me.rallevik.ccore.util.task.CTask;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.PluginAwareness;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class CorePlugin extends PluginBase implements CItemStyleProvider {
	private final PluginCCore loadedInstance;
	private final CoreClassLoader classLoader;
	private final CoreLoader loader;
	private final CCore ccore;
	private final PluginDescriptionFile description;
	private final File dataFolder;
	private final File file;
	private final Logger logger;
	private final CLanguageHandler language;
	private final Map<String, FileConfiguration> configs = new HashMap<String, FileConfiguration>();
	private final Map<String, Integer> configHashes = new HashMap<String, Integer>();
	private final ArrayList<CCommand> commands = new ArrayList<CCommand>();
	private boolean naggable = true;
	private EbeanServer ebean = null;
	private String prefix = null;
	private CItemStyle itemStyle = null;
	
	/**
	 * Only PluginAsCore may use this constructor, and only while its PluginCCore has no asCore()
	 * instance yet; any other caller gets a SecurityException. Description, data folder, file and
	 * logger stay null here, so the getters below delegate to loadedInstance.
	 */
	CorePlugin(PluginCCore ccore) {
		if (getClass() == PluginAsCore.class && ccore.asCore() == null) {
			this.loadedInstance = CObjects.notNull(ccore);
			this.ccore = ccore.getCCore();
			this.loader = ccore.getCoreLoader();
			this.classLoader = null;
			
			this.description = null;
			this.dataFolder = null;
			this.file = null;
			this.logger = null;
			
			this.language = new CLanguageHandler();
		} else {
			throw new SecurityException();
		}
	}
	
	/**
	 * Subclasses must be loaded by a CoreClassLoader, which supplies the loader, description, data
	 * folder, file and language handler.
	 */
	public CorePlugin() {
		final ClassLoader cl = getClass().getClassLoader();
		if (!(cl instanceof CoreClassLoader))
			throw new IllegalStateException("CorePlugin requires " +
					CoreClassLoader.class.getName());
		
		this.loadedInstance = null;
		this.classLoader = (CoreClassLoader) getClass().getClassLoader();
		this.loader = CObjects.notNull(classLoader.getLoader());
		this.ccore = CObjects.notNull(loader.getCCore());
		this.description = CObjects.notNull(classLoader.getDescription());
		this.dataFolder = CObjects.notNull(classLoader.getDataFolder());
		this.file = classLoader.getFile();
		this.logger = new PluginLogger(this);
		this.language = classLoader.getLanguage();
		// Registers this instance with the class loader before database setup; until this runs,
		// the class loader reports no plugin (see getPlugin).
		classLoader.initialize(this);
		
		if (description.isDatabaseEnabled()) {
			ServerConfig db = new ServerConfig();
			
			db.setDefaultServer(false);
			db.setRegister(false);
			db.setClasses(getDatabaseClasses());
			db.setName(description.getName());
			
			getServer().configureDbConfig(db);
			
			DataSourceConfig ds = db.getDataSourceConfig();
			
			// Fills the {DIR} and {NAME} placeholders in the configured database URL before Ebean
			// sees it.
			ds.setUrl(replaceDatabaseString(ds.getUrl()));
			
			dataFolder.mkdirs();
			
			/* 
			 * Create the Ebean server with this plugin's class loader
			 * as context class loader, then restore the previous one
			 */
			ClassLoader previous = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(classLoader);
			ebean = EbeanServerFactory.create(db);
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	/**
	 * The {@code CCore} managing this plugin
	 */
	public final CCore getCCore() {
		return ccore;
	}

	/**
	 * The {@code CLanguageHandler} for this plugin
	 */
	public final CLanguageHandler getLanguage() {
		return language;
	}
	
	public final CItemStyle getDefaultItemStyle() {
		return getCCore().getDefaultItemStyle();
	}
	
	@Override
	public final CItemStyle getItemStyle() {
		// A null style, including one set through setItemStyle(null), falls back to the core's
		// default style.
		return itemStyle == null ? getDefaultItemStyle() : itemStyle;
	}
	
	public final void setItemStyle(CItemStyle style) {
		this.itemStyle = style;
	}
	
	/**
	 * Method called on enabling the plugin
	 */
	void enable() {
		getLogger().info("Enabling " + getDescription().getFullName());
		
		onEnable();
	}

	/**
	 * Method called on disabling the plugin
	 * <p>
	 * Interrupts all tasks of this plugin
	 */
	void disable() {
		getLogger().info("Disabling " + getDescription().getFullName());
		
		onDisable();
		
		// Tasks are interrupted only after onDisable returns, so onDisable may still rely on
		// running tasks.
		getCCore().interruptTasks(this);
	}

	/**
	 * Called when the plugin is loaded
	 */
	public void onLoad() {
	}

	/**
	 * Called when the plugin is enabled
	 */
	public void onEnable() {
	}

	/**
	 * Called when the plugin is disabled
	 */
	public void onDisable() {
	}

	/**
	 * Load configuration from file
	 */
	public FileConfiguration getConfig() {
		return getConfig("config.yml");
	}
	
	/**
	 *  Reloads the config from file
	 */
	public void reloadConfig() {
		reloadConfig("config.yml");
	}

	/**
	 * Saves config to file
	 */
	public void saveConfig() {
		saveConfig("config.yml");
	}

	/**
	 * Saves config to file unless the file was modified since it was loaded, according to the parameter
	 * 
	 * @param keepIfChanged indicate whether cancel the save operation
	 * if the file has been modified
	 */
	public void saveConfig(boolean keepIfChanged) {
		saveConfig("config.yml", keepIfChanged);
	}

	/**
	 * Saves config.yml into the data folder if it does not exist
	 */
	public void saveDefaultConfig() {
		saveDefaultConfig("config.yml");
	}

	/**
	 * Load specified configuration from file
	 * 
	 * @param name - filename
	 * 
	 * @return cached specified configuration
	 */
	public FileConfiguration getConfig(String name) {
		// Cached after the first load; only reloadConfig reads the file again.
		FileConfiguration c = configs.get(name);
		if (c == null)
			c = reloadConfig(name);
		return c;
	}
	
	/**
	 * Reloads specified configuration from file 
	 * 
	 * @param name - filename
	 * 
	 * @return loaded configuration
	 */
	public FileConfiguration reloadConfig(String name) {
		File f = new File(getDataFolder(), name);
		FileConfiguration config;

		configs.put(name, config = YamlConfiguration.loadConfiguration(f));
		// Records the file's timestamp truncated to int as a change marker; a missing file records
		// 0. saveConfig compares against this value to detect outside edits.
		configHashes.put(name, (int) f.lastModified());
		
		InputStream defConfigStream = getResource(name);
		if (defConfigStream == null) {
			return config;
		}
		
		YamlConfiguration defConfig;
		
		// Plugins declaring UTF-8 awareness have defaults read as UTF-8; others use the platform
		// default charset.
		if (isStrictlyUTF8()) {
			defConfig = new YamlConfiguration();
			try {
				defConfig.loadFromString(CIO.readStreamAsString(defConfigStream));
			} catch (InvalidConfigurationException e) {
				// A parse error still falls through to setDefaults with an empty default section,
				// while a read failure returns without defaults.
				Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "Unexpected failure reading config.yml", e);
				return config;
			} finally {
				CIO.close(defConfigStream);
			}
		} else {
			defConfig = new YamlConfiguration();
			
			byte[] contents;
			
			try {
				contents = ByteStreams.toByteArray(defConfigStream);
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "Unexpected failure reading config.yml", e);
				return config;
			} finally {
				CIO.close(defConfigStream);
			}
			
			String text = new String(contents, Charset.defaultCharset());
			
			// Decodes the same bytes as UTF-8 only to warn when the two decodings differ; the
			// default-charset text is still the one used.
			if (!text.equals(new String(contents, Charsets.UTF_8)))
				getLogger().warning("Default system encoding may have misread config.yml from plugin jar");
			
			try {
				defConfig.loadFromString(text);
			} catch (InvalidConfigurationException e) {
				getLogger().log(Level.SEVERE, "Cannot load configuration from jar", e);
			}
		}

		// Defaults come from the jar resource of the same name, so missing keys in the data-folder
		// file fall back to the bundled values.
		config.setDefaults(defConfig);
		
		return config;
	}

	/**
	 * Saves specified configuration to file
	 * 
	 * @param name - filename
	 */
	public void saveConfig(String name) {
		// Defaults to keepIfChanged = true, so the save is skipped if the file on disk changed
		// since the last reload.
		saveConfig(name, true);
	}

	/**
	 * Saves specified configuration to file unless the file was modified since it was loaded, according to the parameter
	 * 
	 * @param keepIfChanged - indicate whether cancel the save operation if the file has been modified
	 */
	public void saveConfig(String name, boolean keepIfChanged) {
		try {
			File f = new File(getDataFolder(), name);
			// The saved marker is the truncated timestamp from the last reloadConfig or save of this
			// name; a name never loaded has no marker and counts as unchanged.
			if (keepIfChanged && ((int) f.lastModified() != configHashes.getOrDefault(name, (int) f.lastModified())))
				return;
			getConfig(name).save(f);
			configHashes.put(name, (int) f.lastModified());
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Could not save config to " +
			new File(getDataFolder(), name), e);
		}
	}

	/**
	 * Saves specified configuration into the data folder if it does not exist
	 * 
	 * @param name - filename
	 */
	public void saveDefaultConfig(String name) {
		// Writes the bundled copy only when no file exists, so user edits are never overwritten.
		if (!new File(getDataFolder(), name).exists()) {
			saveResource(name, false);
		}
	}

	/**
	 * Get internal dataFolder
	 */
	public final File getDataFolder() {
		return loadedInstance == null ? dataFolder : loadedInstance.getDataFolder();
	}

	/**
	 * Get internal file
	 */
	public final File getFile() {
		return loadedInstance == null ? file : loadedInstance.getFile();
	}

	/**
	 * Get internal database for working with it
	 */
	public EbeanServer getDatabase() {
		return ebean;
	}

	/**
	 * Override this method to return all database classes
	 */
	public List<Class<?>> getDatabaseClasses() {
		return new ArrayList<Class<?>>();
	}
	
	/**
	 * Replaces the {DIR} and {NAME} placeholders in a database url
	 * 
	 * @param input - string to replace in
	 * 
	 * @return input with the placeholders replaced
	 */
	private String replaceDatabaseString(String input) {
		// Backslashes become forward slashes and a trailing slash is added, e.g.
		// C:\srv\plugins\Foo becomes C:/srv/plugins/Foo/.
		input = input.replaceAll("\\{DIR\\}", dataFolder.getPath().replaceAll("\\\\", "/") + "/");
		// Removes everything but word characters, underscore and hyphen, e.g. "My Plugin!" becomes
		// "MyPlugin".
		input = input.replaceAll("\\{NAME\\}", description.getName().replaceAll("[^\\w_-]", ""));
		return input;
	}

	/**
	 * Returns the {@link ChunkGenerator} used to create the default world
	 * 
	 * @param worldName - the name of the default world
	 * @param id - the identifier for the generator or null
	 * 
	 * @return always null
	 */
	public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
		return null;
	}
	
	/**
	 * Prefixes the given string using {@link #getPrefix()}
	 * 
	 * @param message - prefixed message
	 * 
	 * @return given string with prefix
	 */
	public final String prefix(String message) {
		return CString.prefix(getPrefix(), message);
	}
	
	/**
	 * Specifies prefix for plugin
	 * 
	 * @return plugin prefix
	 */
	public String getPrefix() {
		if (prefix == null)
			prefix = "<" + getDescription().getName() + ">";
		return prefix;
	}

	/**
	 * Returns the plugin's {@link PluginDescriptionFile}
	 */
	public final PluginDescriptionFile getDescription() {
		return loadedInstance == null ? description : loadedInstance.getDescription();
	}

	/**
	 * Returns the plugin's {@link CoreLoader}
	 */
	@Override
	public final CoreLoader getPluginLoader() {
		return loader;
	}

	/**
	 * Returns the plugin's {@link CoreClassLoader}
	 */
	public final CoreClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * Returns current {@link Server}
	 */
	public final Server getServer() {
		return Bukkit.getServer();
	}

	/**
	 * Returns whether plugin is enabled or not
	 */
	public final boolean isEnabled() {
		// The PluginAsCore instance reports its wrapped core's state; others ask the loader.
		if (loadedInstance != null)
			return loadedInstance.isEnabled();
		return loader.isEnabled(this);
	}

	/**
	 * Returns the plugin's {@link Logger}
	 */
	public final Logger getLogger() {
		return loadedInstance == null ? logger : loadedInstance.getLogger();
	}

	public final boolean isNaggable() {
		return naggable;
	}

	/**
	 * Sets plugin naggable status
	 */
	public final void setNaggable(boolean naggable) {
		this.naggable = naggable;
	}

	/**
	 * Saves resource incuded in plugin
	 * 
	 * @param resourcePath - file relative path
	 * @param replace - indicate target replacement in case of existence
	 */
	public void saveResource(String resourcePath, boolean replace) {
		if (resourcePath == null || resourcePath.equals("")) {
			throw new IllegalArgumentException("ResourcePath cannot be null or empty");
		}

		resourcePath = resourcePath.replace('\\', '/');
		InputStream is = getResource(resourcePath);
		if (is == null) {
			throw new IllegalArgumentException("The embedded resource '"
					+ resourcePath + "' cannot be found in " + file);
		}

		File outFile = new File(dataFolder, resourcePath);
		int lastIndex = resourcePath.lastIndexOf('/');
		// The parent directory of the resource: "lang/en.yml" gives dataFolder/lang, and a path
		// with no slash gives substring(0, 0), which is the data folder itself.
		File outDir = new File(dataFolder, resourcePath.substring(0, lastIndex >= 0 ? lastIndex : 0));

		if (!outDir.exists()) {
			outDir.mkdirs();
		}

		OutputStream os = null;
		try {
			// With replace false an existing file is kept and only a warning is logged.
			if (outFile.exists() && !replace) {
				getLogger().log(
						Level.WARNING,
						"Could not save " + outFile.getName() + " to "
								+ outFile + " because " + outFile.getName()
								+ " already exists.");
			} else {
				CIO.transferStreamFully(is, os = new FileOutputStream(outFile));
			}
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
		} finally {
			CIO.close(is);
			CIO.close(os);
		}
	}

	/**
	 * Returns stream to internal resource file
	 * 
	 * @param filename - filename to look for within the jar file
	 */
	public final InputStream getResource(String filename) {
		if (filename == null)
			throw new IllegalArgumentException("Filename cannot be null");

		if (loadedInstance != null)
			return loadedInstance.getResource(filename);

		try {
			URL url = getClassLoader().getResource(filename);

			if (url == null)
				return null;

			URLConnection connection = url.openConnection();
			// Disables URL caching so a cached jar connection is not reused, which could serve
			// stale contents or keep the jar open after a reload.
			connection.setUseCaches(false);
			return connection.getInputStream();
		} catch (IOException ex) {
			return null;
		}
	}
	
	public final Reader getTextResource(String file) {
		final InputStream in = getResource(file);
		return in == null ? null : new InputStreamReader(in, isStrictlyUTF8() ? Charsets.UTF_8 : Charset.defaultCharset());
	}
	
	private boolean isStrictlyUTF8() {
		try {
			// Any failure here, including an API without awareness flags, counts as not UTF-8.
			return getDescription().getAwareness().contains(PluginAwareness.Flags.UTF8);
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Runs the given operation in the main thread
	 * 
	 * @param r - operation to be run in main thread
	 */
	public void runInMainThread(Runnable r) {
		getCCore().runInMainThread(r);
	}

	/**
	 * Starts the given task through CCore
	 * 
	 * @param task - task to start
	 */
	public void startTask(CTask task) {
		getCCore().startCoreTask(this, task);
	}

	/**
	 * Adds listener as processor of events
	 * 
	 * @param listener - listener to execute
	 */
	public final void registerEvents(Listener listener) {
		getServer().getPluginManager().registerEvents(listener, this);
	}
	
	/**
	 * Removes listener for its process of events
	 * 
	 * @param listener - listener to revoce its execution 
	 */
	public final void unregisterEvents(Listener listener) {
		// Removes the listener from every event's handler list, not just the events this plugin
		// registered.
		HandlerList.unregisterAll(listener);
	}
	
	/**
	 * Registers events for specified event thread
	 * 
	 * @param listener - listener to execute 
	 * @param thread - target thread
	 */
	public final void registerUnsafeEvents(Listener listener, Thread thread) {
		getCCore().registerUnsafeEvents(listener, thread);
	}
	
	/**
	 * Unregisters events for specified event thread
	 * 
	 * @param listener - listener to stop execute
	 * @param thread - thread to revoce listener from 
	 */
	public final void unregisterUnsafeEvents(Listener listener, Thread thread) {
		getCCore().unregisterUnsafeEvents(listener, thread);
	}

	/**
	 * Creates an inventory through {@link CBukkit}
	 * 
	 * @param rows - rows to imply in created
	 * @param title - inventory title
	 * 
	 * @return new {@link Inventory} implied by parameters
	 */
	public final Inventory createInventory(final int rows, final String title) {
		return CBukkit.createInventory(rows, title);
	}

	/**
	 * Opens the inventory for the player through CCore
	 */
	public final void openInventorySilent(final HumanEntity player, final Inventory inventory) {
		getCCore().openInventorySilent(player, inventory);
	}

	protected final void addCommand(CCommand command) {
		// The command is registered even when plugin.yml does not declare it; the loop only
		// decides whether to warn.
		commands.add(command);

		for (String s : getDescription().getCommands().keySet()) {
			if (s.equalsIgnoreCase(command.getCommand()))
				return;
		}

		getLogger().warning("The command " + command.getCommand()
				+ " is not annotated to " + getClass().getName());
		getLogger().warning(
				"  Use " + CCommands.class.getName()
						+ " to annotate commands to your plugin");
	}

	protected final void clearCommands() {
		commands.clear();
	}
	
	@Override
	public final boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Every matching command handles the call, not just the first. Returning true even when
		// nothing matched means Bukkit never prints the usage message.
		for (CCommand cmd : commands) {
			if (cmd.isCommand(command, args)) {
				if (cmd.hasPermission(sender))
					cmd.handleCommand(sender, command, label, args);
				else
					cmd.sendPermissionMessage(sender);
			}
		}

		return true;
	}

	@Override
	public final List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		final ArrayList<String> strings = new ArrayList<String>();
		for (CCommand cmd : commands) {
			// Each command appends its suggestions into the shared list.
			cmd.tabComplete(strings, sender, command, label, args);
		}
		return strings;
	}
	
	/**
	 * Builds a help page listing the commands the permissible may use
	 * 
	 * @param permissible - action executor
	 * @param page - help page to send
	 * 
	 * @return array of strings to send to executor
	 */
	public final String[] getHelp(final Permissible permissible, final int page) {
		return getHelp(permissible, page, 5, ChatColor.YELLOW + "Help Page({page}/{maxpage})",
				" -> ", ChatColor.RED + "No commands found", ChatColor.BLUE,
				ChatColor.DARK_BLUE);
	}
	
	/**
	 * Builds a help page listing the commands the permissible may use
	 * 
	 * @param permissible - action executor, or null for all commands
	 * @param page - help page to send
	 * @param perPage - commands implied in page
	 * @param head - help page top
	 * @param seperator - command separator in help page
	 * @param noCommandsFound - no commands found by parameters message
	 * @param flip1 - command color mask
	 * @param flip2 - command color mask
	 * 
	 * @return array of strings to send to executor
	 */
	public final String[] getHelp(final Permissible permissible,
			int page, final int perPage, String head, final String seperator,
			final String noCommandsFound, final ChatColor flip1,
			final ChatColor flip2) {
		final ArrayList<CCommand> cmds = new ArrayList<CCommand>();
		final ArrayList<String> msg = new ArrayList<String>();
		
		for (final CCommand c : commands) {
			// A null permissible lists every command, regardless of permissions.
			if (permissible == null || c.hasPermission(permissible))
				cmds.add(c);
		}
		
		head = prefix(head);
		
		if (cmds.size() == 0) {
			if (head == null)
				if (noCommandsFound == null)
					return new String[0];
				else
					msg.add(noCommandsFound);
			else {
				// With no commands the head is still parsed, with 0 for both page numbers.
				msg.add(new CText(head).parse(pageArguments(0, 0)));
				if (noCommandsFound != null)
					msg.add(noCommandsFound);
			}
			return msg.toArray(new String[msg.size()]);
		}
		
		// Ceiling division: 11 commands at 5 per page give (10 / 5) + 1 = 3 pages. perPage must be
		// positive, since 0 throws ArithmeticException.
		final int maxPage = ((cmds.size() - 1) / perPage) + 1;
		
		// Out-of-range pages are clamped instead of rejected, so page 0 shows page 1 and page 99
		// shows the last page.
		if (page < 1) page = 1;
		if (page > maxPage) page = maxPage;
		
		// For page 3 of 11 commands at 5 per page, offs = 10 and len = 1.
		final int offs = (page - 1) * perPage;
		
		int len = cmds.size() - offs;
		
		if (len > perPage) len = perPage;
		
		if (head != null)
			msg.add(new CText(head).parse(pageArguments(page, maxPage)));
		
		for (int i = 0; i < len; i++) {
			CCommand cmd = cmds.get(i + offs);
			String name = cmd.getCommandFormat();
			String desc = cmd.getDescription();
			
			StringBuilder b = new StringBuilder();
			
			// Colours alternate by index within the page, so every page starts with flip2; a null
			// colour falls back to RESET.
			b.append((i % 2 == 1) ? (flip1 == null ? ChatColor.RESET : flip1) :
				(flip2 == null ? ChatColor.RESET : flip2));
			b.append(name);
			// Commands without a description show only their format, with no separator.
			if (desc != null) {
				if (seperator == null)
					b.append(" -> ");
				else
					b.append(seperator);
				b.append(desc);
			}
			
			msg.add(b.toString());
		}
		
		return msg.toArray(new String[msg.size()]);
	}

	/**
	 * The properties {page} and {maxpage} of a help page's head
	 */
	private static Map<String, Integer> pageArguments(int page, int maxPage) {
		Map<String, Integer> arguments = new HashMap<String, Integer>();
		arguments.put("page", page);
		arguments.put("maxpage", maxPage);
		return arguments;
	}

	/**
	 * Provides plugin instance
	 * 
	 * @param clazz - plugin class
	 */
	public static <T extends CorePlugin> T getPlugin(Class<T> clazz) {
		Validate.notNull(clazz, "Null class cannot have a plugin");
		if (!CorePlugin.class.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException(clazz + " does not extend "
					 + CorePlugin.class);
		}
		
		// PluginAsCore is not loaded by a CoreClassLoader, so its instance is fetched through
		// CCore instead.
		if (clazz == PluginAsCore.class)
			return clazz.cast(CUnsafe.getCCorePlugin().asCore());
		
		final ClassLoader cl = clazz.getClassLoader();
		
		if (!(cl instanceof CoreClassLoader)) {
			throw new IllegalArgumentException(clazz +
					" is not initialized by " + CoreClassLoader.class);
		}

		final CorePlugin plugin = ((CoreClassLoader) cl).getPlugin();

		// The class loader holds no plugin until the constructor calls initialize(this), so calls
		// made before that point fail here.
		if (plugin == null) {
			throw new IllegalStateException("Cannot get plugin for " + clazz +
					" from a static initializer");
		}

		return clazz.cast(plugin);
	}
	
	/**
	 * Provides the plugin which provides the requested class
	 *
	 * @param clazz the requested class for which the plugin provides
	 * @return the plugin, or null if the class was not loaded by a {@link CoreClassLoader}
	 */
	public static CorePlugin getProvidingPlugin(Class<?> clazz) {
		Validate.notNull(clazz, "Null class cannot have a plugin");

		ClassLoader cl = clazz.getClassLoader();

		// Returns null instead of throwing for classes from other class loaders.
		if (!(cl instanceof CoreClassLoader)) {
			return null;
		}
		
		return ((CoreClassLoader) cl).getPlugin();
	}
	
	/**
	 * Specifies whether enable logging for debug purposes
	 * 
	 * @param enabled - actually enable logging?
	 */
	public final void setDebug(boolean enabled) {
		getCCore().setDebug(this, enabled);
	}
	
	/**
	 * Returns whether debug messages are enabled
	 */
	public final boolean isDebugEnabled() {
		return getCCore().isDebugEnabled(this);
	}
}
