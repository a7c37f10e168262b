// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/** The server's logger, with "[plugin name] " before each message. */
public class PluginLogger extends Logger {
	private final String pluginName;

	public PluginLogger(Plugin context) {
		super(context.getClass().getCanonicalName(), null);
		pluginName = "[" + context.getDescription().getName() + "] ";
		setParent(Bukkit.getServer().getLogger());
		setLevel(Level.ALL);
	}

	@Override
	public void log(LogRecord logRecord) {
		logRecord.setMessage(pluginName + logRecord.getMessage());
		super.log(logRecord);
	}
}
