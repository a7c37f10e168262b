// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delay and period count ticks of 50 ms; a period of 0 counts as 1. */
public interface BukkitScheduler {
	/** Runs on the main thread. */
	BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

	BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

	/** True until the task is cancelled. */
	boolean isQueued(int taskId);

	boolean isCurrentlyRunning(int taskId);

	void cancelTask(int taskId);

	void cancelTasks(Plugin plugin);
}
