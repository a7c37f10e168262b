/*
 * Prints debug messages to System.out with a bracketed source name. A message appears when
 * DEBUG_ALL is set or when its source resolves to a CorePlugin whose debug flag is on. Overloads
 * that take no source find one from the call stack through findCallingSource, using a caller
 * depth. All overloads funnel into debugForSource, which resolves the prefix and the plugin before
 * printing.
 */
package me.rallevik.ccore.util;

import java.io.PrintStream;

import me.rallevik.ccore.CoreClassLoader;
import me.rallevik.ccore.CorePlugin;

/** Automatic debugger to streamline debugging over multiple plugins.
 * @see CorePlugin#isDebugEnabled() */
public class CDebug {
	/** If set to true, debug messages of all sources are printed. */
	public static boolean DEBUG_ALL = false;
	
	public static void debug(String msg) {debug(1, msg);}
	/**
	 * The depth goes to findCallingSource, which adds one for its own frame before reading the
	 * callers.
	 */
	public static void debug(int stackdepth, String msg) {debugForSource(findCallingSource(stackdepth), msg);}
	public static void debug(CorePlugin plugin, String msg) {debug(plugin, msg, null);}
	public static void debug(String msg, Throwable t) {debug(1, msg, t);}
	public static void debug(int stackdepth, String msg, Throwable t) {debugForSource(findCallingSource(stackdepth), msg, t);}
	public static void debug(CorePlugin plugin, String msg, Throwable t) {debugForSource(plugin, msg, t);}
	
	public static void debugForSource(Object source, String msg) {debugForSource(source, msg, null);}
	/**
	 * A class loaded by a CoreClassLoader is first replaced by its plugin. The prefix is the
	 * plugin name, "CCore" for classes from this class's loader, or the simple class name. A
	 * string is used as it stands, and any other object uses toString. Only a CorePlugin source
	 * can enable printing through its own flag; any other source prints only under DEBUG_ALL.
	 */
	public static void debugForSource(Object source, String msg, Throwable t) {
		String prefix = null;
		CorePlugin plugin = null;
		if (source instanceof Class<?>) {
			Class<?> clazz = (Class<?>) source;
			if (clazz.getClassLoader() instanceof CoreClassLoader)
				source = ((CoreClassLoader)clazz.getClassLoader()).getPlugin();}
		
		if (source instanceof CorePlugin) {
			plugin = (CorePlugin) source;
			prefix = plugin.getName();}
		else if (source instanceof Class<?>) {
			Class<?> clazz = (Class<?>) source;
			if (clazz.getClassLoader() == CDebug.class.getClassLoader())
				prefix = "CCore";
			else prefix = clazz.getSimpleName();}
		else if (source instanceof String) prefix = (String) source;
		else if (source instanceof Object) prefix = source.toString();
		else prefix = null;
		
		if (DEBUG_ALL || (plugin != null && plugin.isDebugEnabled()))
			printDebugMessage(System.out, prefix, msg, t);}//end debugForSource
	
	private static void printDebugMessage(PrintStream stream, String prefix, String message, Throwable t) {
		// A null prefix, such as from a null source, prints as "UNKNOWN".
		if (prefix == null) prefix = "UNKNOWN";
		stream.println('[' + prefix + "] " + message);
		if (t != null) {stream.print("  [Appended Throwable]: "); t.printStackTrace(stream);}
	}//end printDebugMessage
	
	@SuppressWarnings("rawtypes")
	private static Object findCallingSource(int offset) {
		if (CUnsafe.hasSecurityAccess()) {
			Class[] callers = CUnsafe.getCallers(offset + 1);
			int arrlength = callers.length > 10? 10 : callers.length;
			for (int i = 0; i < arrlength; i++) {
				Class<?> clazz = callers[i];
				CorePlugin plugin = CorePlugin.getProvidingPlugin(clazz);
				if (plugin != null) return plugin;}
			return callers.length > 0? callers[0] : null;}//end hasSecurityAccess
		else {
			Class<?> clazz = CUnsafe.getCallingClass(offset + 1);
			CorePlugin plugin = CorePlugin.getProvidingPlugin(clazz);
			return plugin == null? clazz : plugin;}}}//end CDebug
