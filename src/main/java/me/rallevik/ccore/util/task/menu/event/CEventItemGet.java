/*
 * Gives a slot item lookup its own final type, built from any slot event or from a slot and a stop
 * flag.
 */
package me.rallevik.ccore.util.task.menu.event;

public final class CEventItemGet extends CEventSlotGet {

	public CEventItemGet(CEventSlot<?> e) {
		super(e);
	}

	public CEventItemGet(int slot, boolean stopOnNonNull) {
		super(slot, stopOnNonNull);
	}

}
