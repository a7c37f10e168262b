/*
 * Holds the successor task as its return value, so handlers such as CTask.continueWith can replace
 * it.
 */
package me.rallevik.ccore.util.task.event;

import me.rallevik.ccore.util.event.CEventFinal;
import me.rallevik.ccore.util.task.CTask;

public class CEventGetNext extends CEventFinal<CTask> {
	public CEventGetNext(CTask next) {
		setNext(next);
	}

	public CTask getNext() {
		return getReturn();
	}

	public void setNext(CTask next) {
		setReturn(next);
	}
}
