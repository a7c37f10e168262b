/*
 * Asks a task to run; handlers set the next task as the return.
 */
package me.rallevik.ccore.util.task.event;

import me.rallevik.ccore.util.event.CEventFinal;
import me.rallevik.ccore.util.task.CTask;

public final class CEventRun extends CEventFinal<CTask> {
	;
}
