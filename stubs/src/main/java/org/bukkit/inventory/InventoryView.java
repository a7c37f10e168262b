// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees: an opened inventory on top of the player's own. */
public abstract class InventoryView {
	public abstract Inventory getTopInventory();

	public abstract HumanEntity getPlayer();
}
