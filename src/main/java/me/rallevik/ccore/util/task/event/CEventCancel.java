/*
 * Carries no data; CTask answers with onCancel and CMenu by closing.
 */
package me.rallevik.ccore.util.task.event;

import me.rallevik.ccore.util.event.CEventFinal;

public final class CEventCancel extends CEventFinal<Void> {
	;
}
