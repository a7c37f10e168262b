/*
 * Serves as the server's PluginLoader for ".cjar" files. The constructor takes its PluginCCore
 * from fetchPluginInstance and hands itself to initCore. Descriptions are read from the plugin.yml
 * inside the archive. loadPlugin gives each file its own CoreClassLoader, keeps it in classLoaders
 * and returns that loader's plugin. Enabling and disabling go through a concurrent set, and
 * listeners are bound to their event methods by reflection.
 */
package me.rallevik.ccore;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.rallevik.ccore.util.CIO;
import me.rallevik.ccore.util.CObjects;
import me.rallevik.ccore.util.CReflection;
import me.rallevik.ccore.util.command.CCommands;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.RegisteredListener;

/**
 * Loads core plugin files (names ending in ".cjar"), each through its own {@link CoreClassLoader}.
 * The server builds it while {@link PluginCCore} registers it.
 */
public final class CoreLoader implements PluginLoader {

	/**
	 * The regex matches file names ending in .cjar. getPluginFileFilters hands out a copy, so
	 * callers cannot change this shared array.
	 */
	private static final Pattern[] FILTERS = { Pattern.compile("\\.cjar$") };

	private final PluginCCore plugin;

	/**
	 * Copy-on-write, so the live collection that getClassLoaders returns can be iterated while new
	 * loaders are added.
	 */
	private final Collection<CoreClassLoader> classLoaders = new CopyOnWriteArrayList<CoreClassLoader>();

	/**
	 * The boolean results of add and remove decide whether enable or disable runs, so a repeated
	 * call for the same state does nothing.
	 */
	private final Set<CorePlugin> enabled = Collections.newSetFromMap(new ConcurrentHashMap<CorePlugin, Boolean>());

	public CoreLoader(Server server) {
		plugin = CObjects.notNull(PluginCCore.fetchPluginInstance(), CoreLoader.class.getName() + " is built only while PluginCCore registers it");
		plugin.initCore(this);
	}

	public CCore getCCore() {
		return plugin.getCCore();
	}

	public Collection<CoreClassLoader> getClassLoaders() {
		return classLoaders;
	}

	@Override
	public Pattern[] getPluginFileFilters() {
		return FILTERS.clone();
	}

	/**
	 * The plugin.yml of a core plugin file
	 */
	public FileConfiguration getYamlInfo(File file) throws InvalidDescriptionException {
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			ZipEntry entry = zip.getEntry("plugin.yml");
			if (entry == null) {
				throw new InvalidDescriptionException(null, file + " does not contain plugin.yml");
			}
			// The return expression reads the entry fully before the finally block closes the zip,
			// so the entry's stream is still open while it is parsed.
			return YamlConfiguration.loadConfiguration(new InputStreamReader(zip.getInputStream(entry), "UTF-8"));
		} catch (IOException e) {
			throw new InvalidDescriptionException(e, "Cannot read plugin.yml of " + file);
		} finally {
			CIO.close(zip);
		}
	}

	public String getMainClass(FileConfiguration yamlInfo) {
		return yamlInfo.getString("main");
	}

	@Override
	public PluginDescriptionFile getPluginDescription(File file) throws InvalidDescriptionException {
		return new PluginDescriptionFile(new StringReader(getYamlInfo(file).saveToString()));
	}

	/**
	 * The description of plugin.yml, with a command for each name the main class declares in
	 * {@link CCommands}
	 */
	public PluginDescriptionFile generateCoreDesription(FileConfiguration yamlInfo, Class<? extends CorePlugin> main)
			throws InvalidDescriptionException {
		CCommands commands = main.getAnnotation(CCommands.class);
		if (commands != null) {
			for (String command : commands.value()) {
				// Names already declared under commands are kept as they are, and each missing one
				// gets an empty section. For example, @CCommands("demo") with no commands block
				// yields commands.demo: {} before the description is parsed. This changes the
				// yamlInfo passed in.
				if (yamlInfo.get("commands." + command) == null) {
					yamlInfo.set("commands." + command, new HashMap<String, Object>());
				}
			}
		}
		return new PluginDescriptionFile(new StringReader(yamlInfo.saveToString()));
	}

	@Override
	public Plugin loadPlugin(File file) throws InvalidPluginException {
		// A loader whose constructor throws fails before it is recorded, so classLoaders holds
		// only loaders that were built.
		CoreClassLoader loader = new CoreClassLoader(this, file);
		classLoaders.add(loader);
		return loader.getPlugin();
	}

	@Override
	public void enablePlugin(Plugin plugin) {
		CorePlugin core = (CorePlugin) plugin;
		if (enabled.add(core)) {
			core.enable();
		}
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		CorePlugin core = (CorePlugin) plugin;
		if (enabled.remove(core)) {
			core.disable();
		}
	}

	public boolean isEnabled(CorePlugin plugin) {
		return enabled.contains(plugin);
	}

	/**
	 * Every method of the listener's class and its superclasses with exactly one {@link Event}
	 * parameter, private ones included; {@link EventHandler}, where present, gives priority and
	 * ignoreCancelled.
	 */
	@Override
	public Map<Class<? extends Event>, Set<RegisteredListener>> createRegisteredListeners(Listener listener, Plugin plugin) {
		Map<Class<? extends Event>, Set<RegisteredListener>> result = new HashMap<Class<? extends Event>, Set<RegisteredListener>>();
		for (final Method method : CReflection.getAllMethods(listener.getClass())) {
			Class<?>[] parameters = method.getParameterTypes();
			if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
				continue;
			}
			final Class<? extends Event> type = parameters[0].asSubclass(Event.class);
			EventHandler handler = method.getAnnotation(EventHandler.class);
			// Needed for private and non-public inherited methods, which invoke would otherwise
			// reject with IllegalAccessException.
			method.setAccessible(true);
			EventExecutor executor = new EventExecutor() {
				@Override
				public void execute(Listener listener, Event event) throws EventException {
					// Events of another class are skipped here, because invoke with an argument of
					// the wrong type would throw IllegalArgumentException.
					if (!type.isInstance(event)) {
						return;
					}
					try {
						method.invoke(listener, event);
					} catch (InvocationTargetException e) {
						// Unwraps the reflection wrapper, so the EventException carries the
						// handler's own exception.
						throw new EventException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new EventException(e);
					}
				}
			};
			// Methods are grouped by their exact parameter type, and several methods for the same
			// type share one set.
			if (!result.containsKey(type)) {
				result.put(type, new HashSet<RegisteredListener>());
			}
			// For example, onClick(InventoryClickEvent) with no annotation lands under
			// InventoryClickEvent at NORMAL priority, with ignoreCancelled false.
			result.get(type).add(new RegisteredListener(listener, executor,
					handler == null ? EventPriority.NORMAL : handler.priority(), plugin,
					handler != null && handler.ignoreCancelled()));
		}
		return result;
	}

	/**
	 * A new temporary file with the given extension, deleted when the JVM exits
	 */
	public File createTempFile(String extension) throws IOException {
		// The name starts with "ccore" and ends with "." plus the extension, so "jar" gives a .jar
		// file. deleteOnExit removes it only when the JVM exits normally.
		File file = File.createTempFile("ccore", "." + extension);
		file.deleteOnExit();
		return file;
	}
}
