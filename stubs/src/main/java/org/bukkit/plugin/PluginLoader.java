// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.plugin;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Loads the plugin files whose names its filters match; the server builds it through a public (Server) constructor. */
public interface PluginLoader {
	Plugin loadPlugin(File file) throws InvalidPluginException;

	PluginDescriptionFile getPluginDescription(File file) throws InvalidDescriptionException;

	Pattern[] getPluginFileFilters();

	Map<Class<? extends Event>, Set<RegisteredListener>> createRegisteredListeners(Listener listener, Plugin plugin);

	void enablePlugin(Plugin plugin);

	void disablePlugin(Plugin plugin);
}
