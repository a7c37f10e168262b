// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A plugin.yml: name, main and version are required; commands, database and awareness may follow. */
public final class PluginDescriptionFile {
	/**
	 * Unlike Bukkit, which rejects a name with characters other than letters, digits, spaces,
	 * underscores, dots and hyphens and turns its spaces into underscores, this stub keeps the
	 * name as written.
	 */
	private final String name;
	private final String main;
	private final String version;
	private final Map<String, Map<String, Object>> commands = new LinkedHashMap<String, Map<String, Object>>();
	private final boolean database;
	private final Set<PluginAwareness> awareness = new HashSet<PluginAwareness>();

	public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
		Map<?, ?> map;
		try {
			map = (Map<?, ?>) new Yaml().load(reader);
		} catch (YAMLException | ClassCastException e) {
			throw new InvalidDescriptionException(e, "plugin.yml is not a YAML map");
		}
		if (map == null) throw new InvalidDescriptionException(null, "plugin.yml is empty");
		name = required(map, "name");
		// Bukkit refuses a main class inside the org.bukkit package; this stub takes any value.
		main = required(map, "main");
		version = required(map, "version");
		if (map.get("commands") instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("commands")).entrySet()) {
				Map<String, Object> properties = new LinkedHashMap<String, Object>();
				if (e.getValue() instanceof Map) {
					for (Map.Entry<?, ?> p : ((Map<?, ?>) e.getValue()).entrySet()) properties.put(String.valueOf(p.getKey()), p.getValue());
				}
				commands.put(String.valueOf(e.getKey()), properties);
			}
		}
		database = Boolean.TRUE.equals(map.get("database"));
		if (map.get("awareness") instanceof List) {
			for (Object flag : (List<?>) map.get("awareness")) {
				try {
					awareness.add(PluginAwareness.Flags.valueOf(String.valueOf(flag)));
				} catch (IllegalArgumentException ignore) {
					// unknown awareness is ignored
				}
			}
		}
	}

	private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
		if (map.get(key) == null) throw new InvalidDescriptionException(null, key + " is not defined");
		return map.get(key).toString();
	}

	public String getName() {
		return name;
	}

	public String getMain() {
		return main;
	}

	public String getVersion() {
		return version;
	}

	/** Name and version, as in "CCore v1.0". */
	public String getFullName() {
		return name + " v" + version;
	}

	/** Each command's name with its properties. */
	public Map<String, Map<String, Object>> getCommands() {
		return commands;
	}

	public boolean isDatabaseEnabled() {
		return database;
	}

	public Set<PluginAwareness> getAwareness() {
		return awareness;
	}
}
