// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginLogger;

/** A plugin from a jar: its class loader hands it loader, description, data folder and file while it is built. */
public abstract class JavaPlugin extends PluginBase {
	private final PluginClassLoader classLoader;
	private final Logger logger;
	private boolean isEnabled = false;

	public JavaPlugin() {
		if (!(getClass().getClassLoader() instanceof PluginClassLoader))
			throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
		classLoader = (PluginClassLoader) getClass().getClassLoader();
		// Unlike Bukkit, which refuses a second plugin for the same class loader, this stub
		// overwrites the one set before.
		classLoader.plugin = this;
		logger = new PluginLogger(this);
	}

	public final Server getServer() {
		return classLoader.loader.server;
	}

	@Override
	public final PluginLoader getPluginLoader() {
		return classLoader.loader;
	}

	@Override
	public final PluginDescriptionFile getDescription() {
		return classLoader.description;
	}

	public final File getDataFolder() {
		return classLoader.dataFolder;
	}

	protected File getFile() {
		return classLoader.file;
	}

	public final Logger getLogger() {
		return logger;
	}

	@Override
	public final boolean isEnabled() {
		return isEnabled;
	}

	/** Marks the plugin, then calls onEnable or onDisable. */
	protected final void setEnabled(boolean enabled) {
		if (isEnabled == enabled) return;
		isEnabled = enabled;
		if (enabled) onEnable();
		else onDisable();
	}

	/**
	 * A null filename is not checked here, while Bukkit throws IllegalArgumentException for it.
	 */
	public InputStream getResource(String filename) {
		try {
			URL url = classLoader.getResource(filename);
			if (url == null) return null;
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			return connection.getInputStream();
		} catch (IOException ex) {
			return null;
		}
	}

	@Override
	public void onLoad() {
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		return null;
	}

	public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
		JavaPlugin plugin = getProvidingPlugin(clazz);
		if (!clazz.isInstance(plugin)) throw new IllegalArgumentException(clazz + " is not the main class of " + plugin.getName());
		return clazz.cast(plugin);
	}

	/** The plugin whose jar holds the class. */
	public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
		if (!(clazz.getClassLoader() instanceof PluginClassLoader))
			throw new IllegalArgumentException(clazz + " is not provided by " + PluginClassLoader.class);
		JavaPlugin plugin = ((PluginClassLoader) clazz.getClassLoader()).plugin;
		if (plugin == null) throw new IllegalStateException("Cannot get plugin for " + clazz + " from a static initializer");
		return plugin;
	}
}
