// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.event.inventory;

public enum ClickType {
	LEFT,
	SHIFT_LEFT,
	RIGHT,
	SHIFT_RIGHT,
	NUMBER_KEY,
	DOUBLE_CLICK,
	DROP,
	CONTROL_DROP;
}
