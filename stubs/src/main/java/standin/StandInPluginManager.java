// Stand-in server, not a real game server (see README): runs plugins on a console, nothing of a world.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

final class StandInPluginManager implements PluginManager {
	private final Server server;
	/** Each file name pattern with the loader it belongs to, in the order they were registered. */
	private final Map<Pattern, PluginLoader> loaders = new LinkedHashMap<Pattern, PluginLoader>();
	private final List<Plugin> plugins = new CopyOnWriteArrayList<Plugin>();

	StandInPluginManager(Server server) {
		this.server = server;
	}

	@Override
	public void registerInterface(Class<? extends PluginLoader> type) throws IllegalArgumentException {
		PluginLoader loader;
		try {
			loader = type.getConstructor(Server.class).newInstance(server);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Cannot build " + type.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type.getName() + " has no public (Server) constructor", e);
		}
		for (Pattern filter : loader.getPluginFileFilters()) loaders.put(filter, loader);
	}

	@Override
	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	@Override
	public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
		for (Map.Entry<Pattern, PluginLoader> e : loaders.entrySet()) {
			if (!e.getKey().matcher(file.getName()).find()) continue;
			Plugin plugin = e.getValue().loadPlugin(file);
			plugins.add(plugin);
			return plugin;
		}
		return null;
	}

	@Override
	public void enablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) return;
		// Bukkit also registers the plugin's plugin.yml commands when enabling it; this method
		// only asks the plugin's loader.
		try {
			plugin.getPluginLoader().enablePlugin(plugin);
		} catch (Throwable t) {
			server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
		}
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		if (!plugin.isEnabled()) return;
		try {
			plugin.getPluginLoader().disablePlugin(plugin);
		} catch (Throwable t) {
			server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
		}
		server.getScheduler().cancelTasks(plugin);
		HandlerList.unregisterAll(plugin);
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
		for (Map.Entry<Class<? extends Event>, Set<RegisteredListener>> e : plugin.getPluginLoader().createRegisteredListeners(listener, plugin).entrySet())
			HandlerList.getHandlerList(e.getKey()).registerAll(e.getValue());
	}

	@Override
	public void callEvent(Event event) {
		// Unlike Bukkit, this stub neither skips listeners of disabled plugins nor checks that the
		// event's async flag matches the calling thread.
		for (RegisteredListener listener : HandlerList.getHandlers(event)) {
			try {
				listener.callEvent(event);
			} catch (Throwable t) {
				server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + listener.getPlugin().getName(), t);
			}
		}
	}
}
