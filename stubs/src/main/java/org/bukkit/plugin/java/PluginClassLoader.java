// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.plugin.PluginDescriptionFile;

/** One plugin jar's classes, asking the server's class loader first; builds the plugin's main class. */
final class PluginClassLoader extends URLClassLoader {
	final JavaPluginLoader loader;
	final PluginDescriptionFile description;
	final File dataFolder;
	final File file;
	JavaPlugin plugin;

	PluginClassLoader(JavaPluginLoader loader, ClassLoader parent, PluginDescriptionFile description, File file) throws Exception {
		super(new URL[] { file.toURI().toURL() }, parent);
		this.loader = loader;
		this.description = description;
		this.dataFolder = new File(file.getParentFile(), description.getName());
		this.file = file;
		Class.forName(description.getMain(), true, this).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
	}
}
