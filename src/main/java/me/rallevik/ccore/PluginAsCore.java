/*
 * Runs CCore as a core plugin and keeps it up to date. onLoad asks the server to load every file
 * in the plugins folder that matches the loader's file filters, then calls their onLoad. onEnable
 * parses the plugin's own version, and the configuration methods move debug flags into CCore and
 * update settings into the nested AutoUpdate. AutoUpdate runs as an asynchronous timer: it reads a
 * JSON file list, picks the newest release jar, compares versions and overwrites the plugin jar.
 * isLater reads the version set in onEnable, so updates can only be checked after enabling.
 */
package me.rallevik.ccore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.rallevik.ccore.util.CIO;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

final class PluginAsCore extends CorePlugin {
	/**
	 * Shared with the configuration methods, which copy its enabled, useBeta and fileList fields
	 * to and from the config.
	 */
	private AutoUpdate updater = new AutoUpdate();
	
	/**
	 * Index 0 holds the beta number and the rest hold the dotted parts, so "1.2-3" becomes
	 * [3,1,2]; it stays null until onEnable.
	 */
	private int[] version = null;
	/**
	 * Loading the configuration in the constructor lets the debug settings apply before the plugin
	 * is enabled.
	 */
	PluginAsCore(PluginCCore base) {super(base);
		loadConfiguration();}
	/** Loads the core plugin files of the plugins folder through the server, which then enables them. */
	public void onLoad() {
		// The parent of the data folder is the plugins folder; listFiles returns null when it
		// cannot list it, and then nothing is loaded.
		File[] files = getDataFolder().getParentFile().listFiles();
		if (files == null) return;
		// Sorting gives an alphabetical load order that does not depend on the file system.
		Arrays.sort(files);
		List<Plugin> plugins = new ArrayList<Plugin>();
		for (File file : files) {
			for (Pattern filter : getPluginLoader().getPluginFileFilters()) {
				if (!filter.matcher(file.getName()).find()) continue;
				try {plugins.add(getServer().getPluginManager().loadPlugin(file));}
				catch (Exception ex) {getLogger().log(Level.SEVERE, "Could not load " + file, ex);}
				// The break runs after a success and after a logged failure, so each file is
				// loaded at most once even when several filters match it.
				break;}}
		// onLoad is called only after every file has been loaded, so each plugin's onLoad can see
		// the others.
		for (Plugin plugin : plugins) plugin.onLoad();
	}//end onLoad
	public void onEnable() {
		String version = this.getDescription().getVersion();
		this.version = updater.toVersionArray(version);
		if (this.version == null)
			throw new IllegalPluginAccessException("Version is not formatted with numbers and dots");
		
		// Reloading and then saving writes every key back, including keys that were missing from
		// the file.
		loadConfiguration();
		saveConfiguration();}
	public void onDisable() {saveConfiguration();}
	
	
	/* Configuration */
	
	
	public void loadConfiguration() {
		reloadConfig();
		FileConfiguration config = getConfig();
		
		getPluginLoader().getCCore().setDebugAll(config.get("debug.all") == Boolean.TRUE);
		// The set is cleared before it is refilled, so names removed from the config stop being
		// debugged.
		getPluginLoader().getCCore().getDebugSet().clear();
		if (config.isList("debug.plugins")) getPluginLoader().getCCore().getDebugSet().addAll(config.getStringList("debug.plugins"));
		
		updater.enabled = config.getBoolean("update.auto-update");
		updater.useBeta = config.getBoolean("update.use-beta");
		// When the key is absent, the current list address is kept.
		updater.fileList = config.getString("update.file-list", updater.fileList);
		if (updater.enabled) updater.ensure();
	}//end loadConfiguration
	public void saveConfiguration() {
		Configuration config = getConfig();
		
		// Saves the runtime state, so debug changes made through CCore persist.
		config.set("debug.all", getPluginLoader().getCCore().isDebugEnabled());
		config.set("debug.plugins", new ArrayList<String>(getPluginLoader().getCCore().getDebugSet()));
		
		config.set("update.auto-update", updater.enabled);
		config.set("update.use-beta", updater.useBeta);
		config.set("update.file-list", updater.fileList);
		
		saveConfig();
	}//end saveConfiguration
	
	
	/* Updater */
	
	
	private final class AutoUpdate implements Runnable {
		private int projectID = 94296;
		private String fileList = "https://api.curseforge.com/servermods/files?projectIds="+projectID;
		private boolean enabled = false;
		private boolean useBeta = false;
		/**
		 * Set after a successful download; it shortens the timer period and makes run only
		 * broadcast a notice.
		 */
		private boolean updated = false;
		
		/**
		 * -1 means no task is scheduled.
		 */
		private int taskId = -1;
		public synchronized void ensure() {
			// Synchronized, and it returns early while the task is queued or running, so at most
			// one timer exists. The first run comes after 20 ticks, one second. At 20 ticks per
			// second, the period is 18000 ticks (15 minutes) after an update and 1728000 ticks (24
			// hours) otherwise.
			if (!isEnabled() || getServer().getScheduler().isQueued(taskId) || getServer().getScheduler().isCurrentlyRunning(taskId)) return;
			taskId = getServer().getScheduler().runTaskTimerAsynchronously(PluginAsCore.this, this, 20L, updated? 20 * 60 * 15 : 20 * 60 * 60 * 24).getTaskId();}
		
		/**
		 * Digits build each part and dots close it. "1.12.3-7" gives [0,1,12] at the dash, 3 is
		 * added, and the number after the dash becomes index 0, so the result is [7,1,12,3]. A
		 * final 0 is not added, so "1.0" gives [0,1]. Any other character, such as "1.2a" or
		 * "1.2-b", returns null.
		 */
		public int[] toVersionArray(String s) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			list.add(0);//first is beta-number
			int buf = 0;
			int i;
			
			for (i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '.') {
					list.add(buf);
					buf = 0;
					continue;}
				if (c < '0' || c > '9') break;
				buf *= 10;
				buf += c - '0';}
			
			if (buf != 0) list.add(buf);
			
			if (i < s.length() && s.charAt(i) == '-') {
				buf = 0;
				for (i++; i < s.length(); i++) {
					char c = s.charAt(i);
					if (c < '0' || c > '9') break;
					buf *= 10;
					buf += c - '0';}
				list.set(0, buf);}
			if (i < s.length()) return null;//not only numbers and dots
			
			int[] ret = new int[list.size()];
			for (i = 0; i < ret.length; i++) ret[i] = list.get(i);
			return ret;}
		/**
		 * Parts from index 1 are compared, and a missing part counts as 0; the first difference
		 * decides. Current [0,1,2] against local [0,1,3] gives true. When all parts are equal,
		 * only a larger beta number at index 0 makes local later.
		 */
		public boolean isLater(int[] local) {
			int[] current = version;
			if (local == null) return false;
			
			for (int i = 1; i < local.length || i < current.length; i++) {
				int lng = i < local.length? local[i] : 0;
				int cur = i < current.length? current[i] : 0;
				if (cur > lng) return false;
				else if (cur < lng) return true;}//end forl
			if (current.length > 0 && local.length > 0) ;else return false;
			if (current[0] < local[0]) return true;
			return false;}
		
		public void run() {
			if (updated) {
				// Only holders of the ccore.info permission receive this, and it repeats each
				// period until restart.
				Bukkit.broadcast(prefix(ChatColor.BLUE + "Updated! The next restart will change the version"), "ccore.info");
				return;}
			// Disabling updates in the config stops the timer at its next run.
			if (!enabled) {getServer().getScheduler().cancelTask(taskId); taskId = -1; return;}
			try {
				JSONArray information = ((JSONArray)JSONValue.parse(new String( CIO.getWebsite(fileList))));
				// Walks backwards from the last entry, which it takes as the newest. It stops at
				// the first release, or beta when useBeta is set, whose file name ends in ".jar",
				// and leaves i at -1 if none matches.
				int i = information.size() -1;//latest version
				for (; i >= 0; i--) {
					JSONObject latest = (JSONObject) information.get(i);
					String type = String.valueOf( latest.get("releaseType"));
					String name = String.valueOf( latest.get("fileName"));
					if (!(type.equals("release") || type.equals("beta") && useBeta)) continue;
					if (name.indexOf('.') == -1) continue;
					if (!name.substring(name.lastIndexOf('.') +1).equals("jar")) continue;
					break;}
				
				if (i >= 0) {
					JSONObject latest = (JSONObject) information.get(i);
					String name = String.valueOf( latest.get("name"));
					String website = String.valueOf( latest.get("downloadUrl"));
					//application-name v[version] for
					String version = null;
					// Takes a token starting with "v" and a digit from the display name, so "CCore
					// v1.4.2" gives "1.4.2"; when several match, the last one wins.
					for (String s : name.split(" ")) {
						if (s.length() > 1 && s.charAt(0) == 'v' && Character.isDigit(s.charAt(1)))
							version = s.substring(1);}
					if (version == null) return;//weird name
					int[] v = toVersionArray(version);
					
					
					if (isLater(v)) {
						// The download happens before the jar is touched, so a failed download
						// leaves the old file intact.
						byte[] buf = CIO.getWebsite(website);
						File file = getFile();
						if (file == null) return;
						// Every class in the current jar is loaded before the jar is overwritten,
						// so the running plugin does not need the changed file later.
						bufferPluginClasses();
						FileOutputStream fos = new FileOutputStream(file, false);
						try {
							fos.write(buf);}
						finally {CIO.close(fos);}//try fos
						updated = true;
						getServer().getScheduler().cancelTask(taskId);
						taskId = -1;//this run is still running under the old id
						// With updated set, ensure reschedules this task at the 15-minute notice
						// period.
						ensure();
						return;//finished updating!
					}//end is later
				}//end found new version
			}//end try
			catch (IOException ex) {
				getLogger().warning("Failed to recieve update information!");}//end try-catch
		}//end run
		
		/**
		 * Each entry ending in ".class" is turned from "a/b/C.class" into "a.b.C" and loaded and
		 * initialized through this class's loader. A class that fails to load is skipped silently.
		 * A failure to open the jar prints a trace and stops the method.
		 */
		public void bufferPluginClasses() {
			ClassLoader cl = PluginAsCore.class.getClassLoader();
			
			ZipFile file = null;
			try {
				file = new ZipFile(getFile());
				Enumeration<? extends ZipEntry> entries = file.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String s = entry.getName();
					if (s.lastIndexOf(".") != -1 && s.substring(s.lastIndexOf(".")+1, s.length()).equals("class")) {
						try {Class.forName(s.substring(0, s.lastIndexOf(".")).replaceAll("/", "."), true, cl);}
						catch (Exception ex) {}}}}
			catch (Exception ex) {ex.printStackTrace(); return;}
			finally {CIO.close(file);}}//end bufferPluginClasses
	}//end AutoUpdate
}//end PluginAsCore
