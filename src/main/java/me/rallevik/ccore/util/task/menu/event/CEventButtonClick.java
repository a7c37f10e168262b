/*
 * Gives a slot click its own final type, built from another click event or from a slot and an
 * interaction.
 */
package me.rallevik.ccore.util.task.menu.event;

import me.rallevik.ccore.util.item.CItemInteract;

public final class CEventButtonClick extends CEventSlotClick {

	public CEventButtonClick(CEventSlotClick e) {
		super(e);
	}

	public CEventButtonClick(int slot, CItemInteract interact) {
		super(slot, interact);
	}

}
