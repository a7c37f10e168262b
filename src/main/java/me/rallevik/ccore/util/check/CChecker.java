package me.rallevik.ccore.util.check;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.Validate;

/**
 * The <code>CChecker</code> regularly performs the checks of registered {@link CCheckable}s. <br>
 * This is useful to make checkers, which regularly listen to changes but still having the ability to not listen to them
 * all the time.
 */
public final class CChecker {

private static final CChecker c = new CChecker();

/**
 * Returns the {@link CChecker} in the current JVM.
 * 
 * @return The {@link CChecker} in the current JVM.
 */
public static CChecker getChecker()
{
	return c;
}

/**
 * This method ensures that the specified {@link CCheckable} is active and will get executed.
 * 
 * @param c
 *            The {@link CCheckable} to ensure this.
 * @see #ensureRegistered(CCheckable, boolean)
 */
public static void ensureRegistered(CCheckable c)
{
	ensureRegistered(c, true);
}

/**
 * This method ensures that the specified {@link CCheckable} is active and will get executed, that means this method get
 * the {@link CChecker} of this JVM and ensures the specified {@link CCheckable} gets executed with the chosen priority.
 * <p>
 * <u>IMPORTANT:</u> <b>When using a low return delay on your {@link CCheckable} you need to make sure that the
 * {@link CCheckable} isn't set in low activity</b> as long as you don't want it to be executed less regularly.
 * 
 * @param c
 *            The {@link CCheckable} to ensure this.
 * @param forceReinvoke
 *            <code>true</code> if the {@link CCheckable} should also be set to high activity even if that {@link CCheckable} was
 *            already registered before, <code>false</code> if the check does only need to be executed if it wasn't registered before.
 */
public static void ensureRegistered(CCheckable c, boolean forceReinvoke)
{
	getChecker().ensureCheckable(c, forceReinvoke);
}

private final List<CCheckable> highPriority = new Vector<CCheckable>();
private final List<CCheckable> lowPriority = new Vector<CCheckable>();

private long lowCheck = 0;

private CheckThread thread = null;

private CChecker()
{

}

/**
 * This method ensures that the specified {@link CCheckable} is active and will get executed, that means this method
 * ensures the specified {@link CCheckable} gets executed with the chosen priority.
 * <p>
 * <u>IMPORTANT:</u> <b>When using a low return delay on your {@link CCheckable} you need to make sure that the
 * {@link CCheckable} isn't set in low activity</b> as long as you don't want it to be executed less regularly.
 * 
 * @param c
 *            The {@link CCheckable} to ensure this.
 * @param forceReinvoke
 *            <code>true</code> if the {@link CCheckable} should also be set to high activity even if that {@link CCheckable} was
 *            already registered before, <code>false</code> if the check does only need to be executed if it wasn't registered before.
 */
public synchronized void ensureCheckable(CCheckable c, boolean forceReinvoke)
{
	Validate.notNull(c);
	if (!forceReinvoke && (this.highPriority.contains(c) || this.lowPriority.contains(c))) {
		return;
	}
	// With forceReinvoke a check already in the high list is not added twice, and one in the low
	// list is moved up.
	if (!this.highPriority.contains(c)) {
		this.highPriority.add(c);
		if (this.lowPriority.contains(c)) {
			this.lowPriority.remove(c);
		}
	}
	this.ensureActive();
}

private void ensureActive()
{
	// A live thread is woken so the newly added high-priority check runs now. Otherwise a new
	// thread starts and registers itself.
	if (this.thread != null && this.thread.isAlive()) {
		this.thread.interrupt();
	} else {
		new CheckThread(this);
	}
}

private synchronized int performCheck()
{
	int delay = 1000;
	int lowDelay = 10000;
	int lowStep = 1000;
	long time = System.currentTimeMillis();
	// The low-priority list runs only on the first pass (lowCheck still 0) or once its scheduled
	// time has passed.
	if (this.lowCheck == 0 || this.lowCheck < time) {
		for (Iterator<CCheckable> i = this.lowPriority.iterator(); i.hasNext();) {
			CCheckable check = i.next();
			int d = check.performCheck();
			if (d < 0) {
				i.remove();
				continue;
			}
			// A result under 1000 ms promotes the check to the high list. Because it is appended
			// there, the high loop below runs it again in this same pass.
			if (d < 1000) {
				i.remove();
				this.highPriority.add(check);
				if (d < delay) {
					delay = d;
				}
				continue;
			}
			if (d < lowDelay) {
				lowDelay = d;
			}
		}
	}
	for (Iterator<CCheckable> i = this.highPriority.iterator(); i.hasNext();) {
		CCheckable check = i.next();
		int d = check.performCheck();
		if (d < 0) {
			i.remove();
			continue;
		}
		// A result of 1000 ms or more demotes the check. lowDelay starts at 10000, so the low list
		// waits at most 10 s between runs.
		if (d >= 1000) {
			i.remove();
			this.lowPriority.add(check);
			if (d < lowDelay) {
				lowDelay = d;
			}
			continue;
		}
		if (d < delay) {
			delay = d;
		}
	}

	// A low run already scheduled within lowDelay is kept, and the wait shrinks to reach it. For
	// example, lowCheck = time + 3000 with lowDelay 10000 gives lowDelay 3000.
	if (this.lowCheck >= time && this.lowCheck <= time + lowDelay && this.lowCheck != 0) {
		lowDelay = (int) (this.lowCheck - time);
	} else {
		this.lowCheck = time + lowDelay;
	}
	if (lowDelay < delay) {
		delay = lowDelay;
	}
	// -1 with both lists empty makes the thread's loop exit. The thread is let go here, under the
	// lock, so a check registered after this starts a new thread instead of waking this one.
	if (this.highPriority.size() + this.lowPriority.size() == 0) {
		this.thread = null;
		return -1;
	}
	return delay;
}

private static class CheckThread extends Thread {

	private final CChecker checker;

	public CheckThread(CChecker checker)
	{
		this.setDaemon(true);
		this.checker = checker;
		checker.thread = this;
		this.start();
	}

	@Override
	public void run()
	{
		try {
			// Only the thread currently stored in checker.thread may run checks.
			if (this.checker.thread != this) {
				return;
			}
			int delay;
			while ((delay = this.checker.performCheck()) >= 0) {
				try {
					// At least 5 ms of sleep, so a returned 0 cannot spin the CPU.
					Thread.sleep(delay < 5 ? 5 : delay);
				} catch (InterruptedException ignore) {
					// an interrupt wakes the thread up for an immediate check
				}
			}
		} finally {
			// Clears the field only if it still refers to this thread, so a newer thread's
			// registration survives.
			synchronized (this.checker) {
				if (this.checker.thread == this) {
					this.checker.thread = null;
				}
			}
		}
	}

}

}
