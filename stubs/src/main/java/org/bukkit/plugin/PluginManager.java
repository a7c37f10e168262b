// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
	void registerInterface(Class<? extends PluginLoader> loader) throws IllegalArgumentException;

	Plugin[] getPlugins();

	/** Asks the loader whose filter matches the file's name; null when none does. */
	Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException;

	void enablePlugin(Plugin plugin);

	/** Also cancels the plugin's tasks and unregisters its listeners. */
	void disablePlugin(Plugin plugin);

	/** Refused while the plugin is disabled. */
	void registerEvents(Listener listener, Plugin plugin);

	void callEvent(Event event);
}
