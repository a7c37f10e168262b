// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration implements Configuration {
	protected Map<String, Object> root = new LinkedHashMap<String, Object>();
	private Configuration defaults;

	/** A path missing here is read from the defaults. */
	@Override
	public Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object child = section.get(keys[i]);
			if (!(child instanceof Map)) section.put(keys[i], child = new LinkedHashMap<String, Object>());
			section = (Map<String, Object>) child;
		}
		if (value == null) section.remove(keys[keys.length - 1]);
		else section.put(keys[keys.length - 1], value);
	}

	public void setDefaults(Configuration defaults) {
		this.defaults = defaults;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value == null ? def : value.toString();
	}

	/** 0 when the path holds no number. */
	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public boolean isList(String path) {
		return get(path) instanceof List;
	}

	/** The list's values as strings; empty when the path holds no list. */
	public List<String> getStringList(String path) {
		List<String> result = new ArrayList<String>();
		if (isList(path)) for (Object o : (List<?>) get(path)) result.add(String.valueOf(o));
		return result;
	}

	/** Writes the file, making its folders where missing. */
	public void save(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
	}

	public void load(File file) throws IOException, InvalidConfigurationException {
		loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	public abstract String saveToString();

	public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
