/*
 * Lets a task offer a task to go back to, with a description.
 */
package me.rallevik.ccore.util.task;

public interface CTaskBackable {
	public CTask getBackTask();

	public String getBackDescription();
}
