// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity {
	/** The open view; with no inventory open, the view of the player's own one. */
	InventoryView getOpenInventory();

	/** Null when an InventoryOpenEvent listener cancelled the opening. */
	InventoryView openInventory(Inventory inventory);

	void closeInventory();
}
