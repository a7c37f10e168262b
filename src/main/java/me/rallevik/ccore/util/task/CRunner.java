/*
 * Implemented by threads that run tasks; CTask records such a thread as its runner.
 */
package me.rallevik.ccore.util.task;

public interface CRunner {
	public CTaskBackable peekBackable();

	public CTask pollBackTask();

	public void interruptRunner();
}
