// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.plugin;

/** Plugins are the same when their names are. */
public abstract class PluginBase implements Plugin {
	@Override
	public final int hashCode() {
		return getName().hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		return obj instanceof Plugin && getName().equals(((Plugin) obj).getName());
	}

	@Override
	public final String getName() {
		return getDescription().getName();
	}
}
