// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
	private final int rawSlot;
	private final ClickType click;
	private final int hotbarKey;
	private boolean cancelled;

	/** rawSlot counts the top inventory's slots first; hotbarKey is 0 to 8 for NUMBER_KEY, else -1. */
	public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarKey) {
		super(view);
		this.rawSlot = rawSlot;
		this.click = click;
		this.hotbarKey = hotbarKey;
	}

	public int getRawSlot() {
		return rawSlot;
	}

	public ClickType getClick() {
		return click;
	}

	public int getHotbarButton() {
		return hotbarKey;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
