// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit;

public enum Material {
	STONE,
	PAPER,
	NAME_TAG,
	GOLD_BLOCK,
	EMERALD_BLOCK,
	REDSTONE_BLOCK;
}
