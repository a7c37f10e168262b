/*
 * Announces the following task: CTask clears its runner, and CMenu hands its inventory to a
 * following CMenu.
 */
package me.rallevik.ccore.util.task.event;

import me.rallevik.ccore.util.event.CEventFinal;
import me.rallevik.ccore.util.task.CTask;

public final class CEventNext extends CEventFinal<Void> {
	private final CTask next;

	public CEventNext(CTask next) {
		this.next = next;
	}

	public CTask getNext() {
		return next;
	}
}
