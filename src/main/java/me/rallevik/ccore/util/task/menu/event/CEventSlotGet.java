/*
 * Collects an ItemStack for a slot and, when stopOnNonNull is set, cancels the event as soon as a
 * non-null stack is returned.
 */
package me.rallevik.ccore.util.task.menu.event;

import org.bukkit.inventory.ItemStack;

public class CEventSlotGet extends CEventSlot<ItemStack> {
	private final boolean stopOnNonNull;
	
	public CEventSlotGet(CEventSlot<?> e) {
		// Copying from any slot event that is not a get event keeps the slot but sets
		// stopOnNonNull to false.
		this(e.getSlot(), e instanceof CEventSlotGet && ((CEventSlotGet) e).stopOnNonNull);
	}
	
	public CEventSlotGet(int slot, boolean stopOnNonNull) {
		super(slot);
		this.stopOnNonNull = stopOnNonNull;
	}
	
	@Override
	public void setReturn(ItemStack obj) {
		if (stopOnNonNull && obj != null) {
			cancel();
		}
		super.setReturn(obj);
	}
	
}
