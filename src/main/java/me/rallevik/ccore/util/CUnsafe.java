package me.rallevik.ccore.util;

import java.util.Collection;

import me.rallevik.ccore.CCore;
import me.rallevik.ccore.CoreClassLoader;
import me.rallevik.ccore.CoreLoader;
import me.rallevik.ccore.PluginCCore;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This can be seen as unsafe, this class has methods that should not used by any plugin directly
 */
@Deprecated
public final class CUnsafe {

	/**
	 * Created on first use and then reused.
	 */
	private static SM manager = null;
	private static boolean logged;

	/**
	 * Check if if we have access to anything in this class
	 * 
	 * @return true if we have access
	 */
	public static boolean hasSecurityAccess() {
		// Any failure while creating the helper counts as no access, and it is logged only once.
		try {
			getSecurityManager();
			return true;
		} catch (Throwable e) {
			if (!logged) {
				logged = true;
				CDebug.debugForSource(CUnsafe.class, "Failed to register SecurityManager");
			}
		}
		return false;
	}

	/**
	 * Gets the call stack where this method was called
	 * 
	 * @throws UnsupportedOperationException
	 *             if nothing is supported on this platform
	 */
	public static Class<?>[] getCallers() {
		if (!hasSecurityAccess())
			throw new UnsupportedOperationException("No securitymanager available");
		// The helper drops its own frame, and the 1 drops this method's frame, so element 0 is the
		// class that called getCallers().
		return getSecurityManager().getCallers(1);
	}

	/**
	 * Get the call stack, with an offset
	 * 
	 * @param offset
	 *            the offset
	 * @return the call stack
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the offset is negative
	 */
	public static Class<?>[] getCallers(int offset) {
		if (!hasSecurityAccess())
			throw new UnsupportedOperationException("No securitymanager available");
		if (offset < 0)
			throw new ArrayIndexOutOfBoundsException(offset);
		// An offset of 0 gives the same result as getCallers().
		return getSecurityManager().getCallers(offset + 1);
	}

	/**
	 * Gets the calling class where this method was called
	 * 
	 * @return the calling class or null
	 */
	public static Class<?> getCallingClass() {
		return getCallingClass(1);
	}

	/**
	 * Gets the calling class with a certain offset
	 * 
	 * @param extraoffset
	 *            the offset
	 * @return the class or null
	 */
	public static Class<?> getCallingClass(int extraoffset) {
		if (extraoffset < 0)
			throw new ArrayIndexOutOfBoundsException(extraoffset);
		// Frames are the helper, this method, its caller, then the caller's caller. An extraoffset
		// of 0 therefore returns the class that called the method which called getCallingClass.
		extraoffset += 2; // Hide getCallingClass and getSecurityManager
		try {
			return getSecurityManager().getCallingClass(extraoffset);
		} catch (Throwable t) {
			// Use another method
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			// The stack trace starts with a Thread.getStackTrace frame, hence the extra step. The
			// class is then resolved by name, so it may be null.
			extraoffset++; // hide this as well
			if (extraoffset < trace.length)
				return attemptClassSearch(trace[extraoffset].getClassName());
			return null;
		}
	}

	/**
	 * Attempts to find a class by searching all class loaders used by CCore or PluginCCore
	 * 
	 * @param name
	 *            the name to search
	 * @return any class found or null
	 */
	public static Class<?> attemptClassSearch(String name) {
		// Plugin class loaders come first, since classes they loaded may not be visible to the
		// PluginCCore loader.
		PluginCCore core = getCCorePlugin();
		if (core != null) {
			CoreLoader coreLoader = core.getCoreLoader();
			Collection<CoreClassLoader> loaders = coreLoader.getClassLoaders();
			for (CoreClassLoader classLoader : loaders) {
				Class<?> cl = classLoader.getLoadedClass(name);
				if (cl != null)
					return cl;
			}
		}
		try {
			// false loads the class without running its static initializers.
			return Class.forName(name, false, PluginCCore.class.getClassLoader());
		} catch (ClassNotFoundException ignore) {
			return null;
		}
	}

	/**
	 * Gets any CCore instance
	 * 
	 * @return the CCore or null if non available
	 */
	public static CCore getCore() {
		PluginCCore core = getCCorePlugin();
		if (core == null)
			return null;
		return core.getCoreLoader().getCCore();
	}

	/**
	 * Lookups are tried in order, and any failure just moves on to the next. The plugin scan keeps
	 * the last PluginCCore found; null means none was found.
	 */
	public static PluginCCore getCCorePlugin() {
		PluginCCore core;
		core = PluginCCore.fetchPluginInstance();
		if (core != null)
			return core;
		try {
			core = JavaPlugin.getPlugin(PluginCCore.class);
		} catch (Throwable ignore) {
		}
		if (core != null)
			return core;
		try {
			core = (PluginCCore) JavaPlugin.getProvidingPlugin(PluginCCore.class);
		} catch (Throwable ignore) {
		}
		if (core != null)
			return core;
		try {
			for (Plugin plugin : Bukkit.getPluginManager().getPlugins())
				if (plugin instanceof PluginCCore)
					core = (PluginCCore) plugin;
		} catch (Throwable ignore) {
		}
		return core;
	}

	private static SM getSecurityManager() {
		if (manager != null)
			return manager;
		manager = new SM();
		return manager;
	}

	/**
	 * Extends SecurityManager only to reach the protected getClassContext. It is never installed
	 * as the system security manager here.
	 */
	private static class SM extends SecurityManager {

		public Class<?>[] getCallers(int offset) {
			Class<?>[] classes = getClassContext();
			if (offset < 0)
				return null;
			// The offset counts from this method's caller. A negative offset gives null, and an
			// offset past the end gives an empty array.
			offset++; // We hideing this method
			if (offset < classes.length) {
				Class<?>[] result = new Class<?>[classes.length - offset];
				System.arraycopy(classes, offset, result, 0, classes.length - offset);
				return result;
			}
			return new Class<?>[0];
		}

		public Class<?> getCallingClass(int offset) {
			Class<?>[] classes = getClassContext();
			if (offset < 0)
				return null;
			offset++; // We hideing this method
			if (offset < classes.length)
				return classes[offset];
			return null;
		}

	}

}
