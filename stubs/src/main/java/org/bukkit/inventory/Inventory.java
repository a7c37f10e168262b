// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.inventory;

public interface Inventory {
	int getSize();

	String getTitle();

	/** Null for an empty slot. */
	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);
}
