// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.configuration;

/** Values by dotted path; a section is a Map. */
public interface Configuration {
	Object get(String path);

	/** A null value removes the path. */
	void set(String path, Object value);
}
