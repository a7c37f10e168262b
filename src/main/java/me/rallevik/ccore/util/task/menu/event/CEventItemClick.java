/*
 * Gives a slot click its own final type, built from another click event or from a slot and an
 * interaction.
 */
package me.rallevik.ccore.util.task.menu.event;

import me.rallevik.ccore.util.item.CItemInteract;

public final class CEventItemClick extends CEventSlotClick {

	public CEventItemClick(CEventSlotClick e) {
		super(e);
	}

	public CEventItemClick(int slot, CItemInteract interact) {
		super(slot, interact);
	}

}
