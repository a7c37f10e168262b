/*
 * Loads one plugin jar and instantiates its CorePlugin main class, whose name comes from the jar's
 * YAML info. It builds the description and sets the data folder to a sibling of the jar named
 * after the plugin. Lookup refuses server classes, sends core classes to the loader that defined
 * this class, serves cached results, and then tries this jar before the global loader. Classes
 * defined from this loader's own URLs are registered with its language handler.
 */
package me.rallevik.ccore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import me.rallevik.ccore.util.CIO;
import me.rallevik.ccore.util.language.CLanguageHandler;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;

public final class CoreClassLoader extends URLClassLoader {

	private final CoreLoader loader;
	
	private final PluginDescriptionFile description;
	
	private final File dataFolder;

	private final File file;
	
	private CorePlugin plugin;

	private final boolean preferLocalClasses;
	private final ClassLoader globalLoader;

	private final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
	
	private final CLanguageHandler language = new CLanguageHandler();

	CoreClassLoader(final CoreLoader loader, final File pluginFile) throws InvalidPluginException {
		// The parent skips the loader of this class, so the normal parent-first loadClass does not
		// find core or other global classes through it; they are resolved in findClass instead.
		super(new URL[0], CoreClassLoader.class.getClassLoader().getParent() != null ?
				CoreClassLoader.class.getClassLoader().getParent() : CoreClassLoader.class.getClassLoader());
		try {
			this.loader = loader;
			this.globalLoader = CoreClassLoader.class.getClassLoader();
			file = pluginFile;
			FileConfiguration yamlInfo = loader.getYamlInfo(pluginFile);
			String mainClass = loader.getMainClass(yamlInfo);
			Class<? extends CorePlugin> plugin;
			
			try {
				addURL(file.toURI().toURL());

			    plugin = Class.forName(mainClass, true, this).asSubclass(CorePlugin.class);
			} catch(Exception e) {
				throw new InvalidPluginException(e);
			}
			description = loader.generateCoreDesription(yamlInfo, plugin);
			
			// A jar in plugins/ whose description name is Foo gets the folder plugins/Foo.
			dataFolder = new File(pluginFile.getParentFile(), "/" + getDescription().getName());
			
			preferLocalClasses = true;
			try {
				this.plugin = plugin.newInstance();
			} catch(Exception e) {
				throw new InvalidPluginException(e);
			}
		} catch(Exception e) {
			throw new InvalidPluginException(e);
		}
	}
	
	public CorePlugin getPlugin() {
		return plugin;
	}
	
	void initialize(CorePlugin plugin) {
		if(this.plugin != null) {
			throw new IllegalStateException("plugin already initialized");
		}
		this.plugin = plugin;
	}

	public CoreLoader getLoader() {
		return loader;
	}
	
	public CLanguageHandler getLanguage() {
		return language;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}
	
	public File getDataFolder() {
		return dataFolder;
	}
	
	public File getFile() {
		return file;
	}
	
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return findClass(name, true);
	}

	/**
	 * With checkGlobal false, only classes defined by this loader are returned. A cached class
	 * from the global loader then throws ClassNotFoundException.
	 */
	Class<?> findClass(String name, boolean checkGlobal) throws ClassNotFoundException {
		if (name.startsWith("org.bukkit.") || name.startsWith("net.minecraft.")) {
			throw new ClassNotFoundException(name);
		}
		if(name.startsWith("me.rallevik.ccore")) {
			return globalLoader.loadClass(name);
		}
		Class<?> result = classes.get(name);

		boolean localClass = false;
		
		if (result == null) {
			if (!preferLocalClasses && checkGlobal) {
				result = getGlobalClass(name);
			}

			if (result == null) {
				try {
					result = super.findClass(name);
					if(result != null) {
						localClass = true;
					}
				} catch (ClassNotFoundException e) {
				}
			}

			if (result == null) {
				if (preferLocalClasses && checkGlobal) {
					result = getGlobalClass(name);
				}
				if (result == null) {
					throw new ClassNotFoundException(name);
				}
			}

			// Globally resolved classes are cached too, but only local ones are passed to the
			// language handler.
			classes.put(name, result);
			if(localClass) {
				language.register(result);
			}
		}

		if(!checkGlobal && result.getClassLoader() != this) {
			throw new ClassNotFoundException(name);
		}
		return result;
	}

	private Class<?> getGlobalClass(String name) {
		try {
			return globalLoader.loadClass(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * This never triggers loading, and it hides cached classes that came from another loader.
	 */
	public Class<?> getLoadedClass(String name) {
		Class<?> cls = classes.get(name);
		if(cls == null) {
			return null;
		}
		return cls.getClassLoader() == this ? cls : null;
	}
	
	/**
	 * The stream is copied to a temp jar whose classes then count as local. Only the output stream
	 * is closed here; the source is left to the caller.
	 */
	public void addLibraray(InputStream source) throws IOException {
		OutputStream os = null;
		try {
			File tempFile = loader.createTempFile("jar");
			CIO.transferStreamFully(source, os = new FileOutputStream(tempFile));
			addURL(tempFile.toURI().toURL());
		} finally {
			CIO.close(os);
		}
	}
	
};
