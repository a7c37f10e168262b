// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import com.avaje.ebean.config.ServerConfig;

public interface Server {
	Logger getLogger();

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	boolean isPrimaryThread();

	/** Fills the database settings a plugin's Ebean server starts from. */
	void configureDbConfig(ServerConfig config);

	/** Sends the message to every player with the permission and to the console. */
	int broadcast(String message, String permission);

	Inventory createInventory(InventoryHolder owner, int size);

	Inventory createInventory(InventoryHolder owner, int size, String title);

	Collection<? extends Player> getOnlinePlayers();
}
