/*
 * Tells which menu slot events belong to item slots and which to button slots.
 */
package me.rallevik.ccore.util.item;

import me.rallevik.ccore.util.task.menu.event.CEventButtonClick;
import me.rallevik.ccore.util.task.menu.event.CEventButtonGet;
import me.rallevik.ccore.util.task.menu.event.CEventItemClick;
import me.rallevik.ccore.util.task.menu.event.CEventItemGet;
import me.rallevik.ccore.util.task.menu.event.CEventSlot;

public enum CItemSlot {

	ITEM,
	BUTTON,
	
	;

	/**
	 * ITEM accepts item click and get events and BUTTON accepts button click and get events; any
	 * other event, or null, gives false.
	 */
	public boolean isAffected(CEventSlot<?> click) {
		if (this == ITEM && (click instanceof CEventItemClick || click instanceof CEventItemGet)) return true;
		if (this == BUTTON && (click instanceof CEventButtonClick || click instanceof CEventButtonGet)) return true;
		return false;
	}
	
}
