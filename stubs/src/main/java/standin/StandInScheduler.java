// Stand-in server, not a real game server (see README): runs plugins on a console, nothing of a world.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run in the main thread's ticks, async ones on threads of their own. */
final class StandInScheduler implements BukkitScheduler {
	private final StandInServer server;
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<Integer, Task> tasks = new ConcurrentHashMap<Integer, Task>();
	/** Ids of the tasks running now, cancelled or not. */
	private final Set<Integer> running = ConcurrentHashMap.newKeySet();
	private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, r -> {
		Thread thread = new Thread(r, "Async task");
		thread.setDaemon(true);
		return thread;
	});
	private volatile long tick = 0;

	StandInScheduler(StandInServer server) {
		this.server = server;
	}

	private final class Task implements BukkitTask, Runnable {
		private final int id = ids.incrementAndGet();
		private final Plugin plugin;
		private final Runnable runnable;
		private final long period;
		private long due;
		private volatile Future<?> future = null;

		Task(Plugin plugin, Runnable runnable, long delay, long period) {
			this.plugin = plugin;
			this.runnable = runnable;
			this.period = Math.max(period, 1);
			this.due = tick + Math.max(delay, 0);
			tasks.put(id, this);
		}

		@Override
		public int getTaskId() {
			return id;
		}

		@Override
		public void run() {
			if (!tasks.containsKey(id)) return;
			running.add(id);
			try {
				runnable.run();
			} catch (Throwable t) {
				server.getLogger().log(Level.WARNING, "Task #" + id + " of " + plugin.getName() + " threw", t);
			} finally {
				running.remove(id);
			}
		}
	}

	@Override
	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
		// No check that the plugin is enabled is made here; a Bukkit server refuses a task from a
		// disabled plugin with IllegalPluginAccessException.
		return new Task(plugin, task, delay, period);
	}

	@Override
	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable runnable, long delay, long period) {
		Task task = new Task(plugin, runnable, delay, period);
		// Async tasks here are timed by the clock in milliseconds, not by tick() calls; a Bukkit
		// server starts them from its tick loop.
		task.future = async.scheduleAtFixedRate(task, Math.max(delay, 0) * 50, task.period * 50, TimeUnit.MILLISECONDS);
		return task;
	}

	/** One tick of the main thread: runs the sync tasks that are due. */
	void tick() {
		tick++;
		for (Task task : tasks.values()) {
			if (task.future != null || task.due > tick) continue;
			task.due = tick + task.period;
			task.run();
		}
	}

	@Override
	public boolean isQueued(int taskId) {
		return tasks.containsKey(taskId);
	}

	@Override
	public boolean isCurrentlyRunning(int taskId) {
		return running.contains(taskId);
	}

	@Override
	public void cancelTask(int taskId) {
		Task task = tasks.remove(taskId);
		if (task != null && task.future != null) task.future.cancel(false);
	}

	@Override
	public void cancelTasks(Plugin plugin) {
		for (Task task : tasks.values()) if (task.plugin.equals(plugin)) cancelTask(task.id);
	}
}
