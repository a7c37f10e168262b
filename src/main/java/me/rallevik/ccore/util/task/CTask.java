/*
 * Base class of a unit of work started through the plugin and driven by task events instead of
 * direct calls. Its private handlers answer CEventRun by calling run(), whose result becomes the
 * event's return. They answer CEventCancel by calling onCancel and pass the planned successor in
 * CEventGetNext through continueWith. While running, the task remembers the executing thread if
 * that thread is a CRunner, and it forgets it on CEventNext.
 */
package me.rallevik.ccore.util.task;

import me.rallevik.ccore.CorePlugin;
import me.rallevik.ccore.util.CObjects;
import me.rallevik.ccore.util.event.CEventHandler;
import me.rallevik.ccore.util.event.CEventListener;
import me.rallevik.ccore.util.event.CEventMode;
import me.rallevik.ccore.util.task.event.CEventCancel;
import me.rallevik.ccore.util.task.event.CEventGetNext;
import me.rallevik.ccore.util.task.event.CEventNext;
import me.rallevik.ccore.util.task.event.CEventRun;

public abstract class CTask implements CEventListener {
	private final CorePlugin plugin;
	private CRunner runner;

	public CTask(CorePlugin plugin) {
		this.plugin = CObjects.notNull(plugin, "CorePlugin can't be null");
	}

	public final CorePlugin getPlugin() {
		return plugin;
	}

	public final CRunner getRunner() {
		return runner;
	}

	/**
	 * @return Next task to run, <b>null</b> to end
	 */
	public abstract CTask run();

	public void onCancel() {
		;
	}

	/**
	 * Override to replace or wrap the task that follows; the default keeps the given task.
	 */
	public CTask continueWith(CTask nextTask) {
		return nextTask;
	}

	/**
	 * @return true if Task should ignore cancellation requests
	 */
	public boolean ignoreCancel() {
		return false;
	}

	/**
	 * Returns this task when it implements CTaskBackable, otherwise null.
	 */
	public CTaskBackable getBackableInstance() {
		if(this instanceof CTaskBackable) {
			return (CTaskBackable) this;
		} else {
			return null;
		}
	}

	public final void start() {
		plugin.startTask(this);
	}

	@CEventHandler(exact=true,mode=CEventMode.LOCAL)
	private void onStart(CEventRun e) {
		Thread d = Thread.currentThread();

		// On a thread that is not a CRunner, runner keeps its previous value.
		if(d instanceof CRunner) {
			runner = (CRunner) d;
		}
	}

	@CEventHandler(exact=true,mode=CEventMode.LOCAL_DESCENDING)
	private void onEnd(CEventNext e) {
		runner = null;
	}

	@CEventHandler(exact=true,mode=CEventMode.NORMAL)
	private void onRun(CEventRun e) {
		e.setReturn(run());
	}

	@CEventHandler(exact=true,mode=CEventMode.LOCAL_DESCENDING)
	private void onCancel(CEventCancel e) {
		onCancel();
	}

	@CEventHandler(exact=true,mode=CEventMode.LOCAL_DESCENDING)
	private void onGetNext(CEventGetNext e) {
		// The value continueWith returns replaces the successor carried by the event.
		e.setNext(continueWith(e.getNext()));
	}
}
