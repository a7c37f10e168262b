/*
 * Gives a slot item lookup its own final type, built from any slot event or from a slot and a stop
 * flag.
 */
package me.rallevik.ccore.util.task.menu.event;

public final class CEventButtonGet extends CEventSlotGet {

	public CEventButtonGet(CEventSlot<?> e) {
		super(e);
	}

	public CEventButtonGet(int slot, boolean stopOnNonNull) {
		super(slot, stopOnNonNull);
	}

}
