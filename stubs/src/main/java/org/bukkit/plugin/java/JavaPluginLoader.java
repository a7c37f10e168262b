// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.RegisteredListener;

/** Loads .jar plugins, each in its own class loader under the server's. */
public final class JavaPluginLoader implements PluginLoader {
	final Server server;

	public JavaPluginLoader(Server instance) {
		server = instance;
	}

	@Override
	public Plugin loadPlugin(File file) throws InvalidPluginException {
		// Bukkit also checks that the file exists, that the data folder is not a plain file and
		// that dependencies are loaded; this stub checks none of these.
		try {
			return new PluginClassLoader(this, getClass().getClassLoader(), getPluginDescription(file), file).plugin;
		} catch (InvocationTargetException e) {
			throw new InvalidPluginException(e.getCause());
		} catch (Exception e) {
			throw new InvalidPluginException(e);
		}
	}

	@Override
	public PluginDescriptionFile getPluginDescription(File file) throws InvalidDescriptionException {
		try (JarFile jar = new JarFile(file)) {
			ZipEntry entry = jar.getEntry("plugin.yml");
			if (entry == null) throw new InvalidDescriptionException(null, "Jar does not contain plugin.yml");
			return new PluginDescriptionFile(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new InvalidDescriptionException(e, "Cannot read " + file);
		}
	}

	@Override
	public Pattern[] getPluginFileFilters() {
		return new Pattern[] { Pattern.compile("\\.jar$") };
	}

	/** The public methods with @EventHandler and one Event parameter. */
	@Override
	public Map<Class<? extends Event>, Set<RegisteredListener>> createRegisteredListeners(Listener listener, Plugin plugin) {
		Map<Class<? extends Event>, Set<RegisteredListener>> result = new HashMap<Class<? extends Event>, Set<RegisteredListener>>();
		// Only public methods, inherited ones included, are found here; Bukkit also takes the
		// class's own non-public methods and logs a bad handler signature instead of skipping it
		// quietly.
		for (final Method method : listener.getClass().getMethods()) {
			EventHandler handler = method.getAnnotation(EventHandler.class);
			if (handler == null || method.getParameterTypes().length != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
			final Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
			if (!result.containsKey(type)) result.put(type, new HashSet<RegisteredListener>());
			result.get(type).add(new RegisteredListener(listener, (l, event) -> {
				try {
					if (type.isInstance(event)) method.invoke(l, event);
				} catch (InvocationTargetException e) {
					throw new EventException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new EventException(e);
				}
			}, handler.priority(), plugin, handler.ignoreCancelled()));
		}
		return result;
	}

	@Override
	public void enablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(true);
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(false);
	}
}
