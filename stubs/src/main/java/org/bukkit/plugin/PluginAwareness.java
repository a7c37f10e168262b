// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.plugin;

/** What a plugin.yml's awareness list may name (here as plain names, such as UTF8). */
public interface PluginAwareness {
	public enum Flags implements PluginAwareness {
		UTF8;
	}
}
