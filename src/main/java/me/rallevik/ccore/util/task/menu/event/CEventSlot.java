package me.rallevik.ccore.util.task.menu.event;

import java.util.Collection;

import me.rallevik.ccore.util.event.CEvent;

/**
 * An event about one slot of a menu; handlers may move it to another slot.
 */
public abstract class CEventSlot<T> extends CEvent<T> {

	private int slot;
	
	public CEventSlot(int slot) {
		this.slot = slot;
	}
	
	/**
	 * Takes the slot of the given event.
	 */
	public CEventSlot(CEventSlot<?> e) {
		this(e.getSlot());
	}
	
	public final int getSlot() {
		return slot;
	}
	
	public final void setSlot(int slot) {
		this.slot = slot;
	}

	@Override
	public void addArguments(Collection<String> c) {
		c.add("slot="+slot);
	}

}
