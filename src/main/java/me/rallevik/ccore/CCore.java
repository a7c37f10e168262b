/*
 * Provides shared services for plugins built on this core. It keeps listeners registered on the
 * plugin's fake instance only while the threads tied to them are alive, and a checker thread
 * prunes them. It runs chains of CTask steps on their own threads, where each step's CEventRun
 * result becomes the next step, with support for cancel and going back. It queues runnables onto
 * the server's main thread through a repeating scheduler task, swaps a player's open inventory
 * without closing the client window, and tracks per-plugin debug flags. The map unsafeEvents is
 * guarded by this object's monitor, and the tasks set is a synchronized set.
 */
package me.rallevik.ccore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.rallevik.ccore.util.CDebug;
import me.rallevik.ccore.util.CObjects;
import me.rallevik.ccore.util.CReflection;
import me.rallevik.ccore.util.check.CCheckable;
import me.rallevik.ccore.util.check.CChecker;
import me.rallevik.ccore.util.item.CItemStyle;
import me.rallevik.ccore.util.task.CRunner;
import me.rallevik.ccore.util.task.CTask;
import me.rallevik.ccore.util.task.CTaskBackable;
import me.rallevik.ccore.util.task.event.CEventCancel;
import me.rallevik.ccore.util.task.event.CEventGetNext;
import me.rallevik.ccore.util.task.event.CEventNext;
import me.rallevik.ccore.util.task.event.CEventRun;

import org.apache.commons.lang.Validate;
import org.bukkit.Server;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.RegisteredListener;

public final class CCore {
	
	private final Server server;
	
	private final PluginCCore plugin;
	
	private final CCoreChecker checker = new CCoreChecker();
	/**
	 * Maps each listener to the threads that keep it registered, with duplicates allowed. It is
	 * read and written only under this object's monitor. An entry whose collection becomes empty
	 * is removed, and its listener unregistered, only by the checker, not by
	 * unregisterUnsafeEvents.
	 */
	private final Map<Listener, Collection<Thread>> unsafeEvents = new HashMap<>();
	/**
	 * Holds the runners that are currently inside run(). Each runner adds itself on entry and
	 * removes itself in a finally block.
	 */
	private Set<CoreTaskRunner> tasks = Collections.synchronizedSet(new HashSet<CoreTaskRunner>());
	private Set<String> debug = new HashSet<>();
	
	/**
	 * Refuses a second core for the same plugin, so this must run before the plugin stores the
	 * core it returns.
	 */
	CCore(PluginCCore plugin) {
		this.plugin = CObjects.notNull(plugin);
		if(plugin.getCCore() != null) {
			throw new IllegalStateException("CCore already created");
		}
		this.server = CObjects.notNull(plugin.getServer());
	}
	
	private final CItemStyle itemStyle = new CItemStyle() {
		
		@Override
		public String toString() {
			return "Default ItemStyle";
		}
		
	};
	
	public CItemStyle getDefaultItemStyle() {
		return itemStyle;
	}
	
	/**
	 * The listener is unregistered first so it is never registered twice for the fake instance. It
	 * stays registered while any of its threads is alive. The same thread may be added more than
	 * once, and each unregister removes one occurrence. The checker is woken outside this lock,
	 * since the checker's thread takes this lock while it holds the checker's own.
	 */
	public void registerUnsafeEvents(Listener l, Thread t) {
		Validate.notNull(l);
		Validate.notNull(t);
		synchronized(this) {
			HandlerList.unregisterAll(l);
			server.getPluginManager().registerEvents(l, plugin.getFakeInstance());
			Collection<Thread> thr = unsafeEvents.get(l);
			if(thr == null) {
				thr = new ArrayDeque<>(1);
				unsafeEvents.put(l, thr);
			}
			thr.add(t);
		}
		checker.ensure();
	}
	
	public void unregisterUnsafeEvents(Listener l, Thread t) {
		synchronized(this) {
			Collection<Thread> th = unsafeEvents.get(l);
			if(th == null) return;
			// Only one occurrence of the thread is dropped here. The listener stays registered
			// until the checker next finds no live thread for it.
			th.remove(t);
		}
		checker.ensure();
	}
	
	private final class CCoreChecker implements CCheckable {

		public void ensure() {
			CChecker.ensureRegistered(this);
		}

		@Override
		public int performCheck() {
			synchronized(CCore.this) {
				return handleUnsafeEvents();
			}
		}
		
		/**
		 * Prunes dead threads from each entry. Listeners that still have a live thread are
		 * registered again if they fell off the fake instance; the rest are removed and
		 * unregistered. Example: threads [A, A, B] with A dead become [B] and the listener stays;
		 * if B is dead too, the entry goes and the result is -1 when nothing else remains,
		 * otherwise 1.
		 */
		public int handleUnsafeEvents() {
			if(unsafeEvents.size() == 0) {
				return -1;
			}
			Iterator<Map.Entry<Listener, Collection<Thread>>> i = unsafeEvents.entrySet().iterator();
			HashSet<Listener> active = new HashSet<>();
			// Collecting the registered listeners once turns each membership test below into a set
			// lookup.
			List<RegisteredListener> lis = HandlerList.getRegisteredListeners(plugin.getFakeInstance());
			for(RegisteredListener l : lis) {
				active.add(l.getListener());
			}
			while(i.hasNext()) {
				Map.Entry<Listener, Collection<Thread>> e = i.next();
				Iterator<Thread> j = e.getValue().iterator();
				while(j.hasNext()) {
					if(!j.next().isAlive()) {
						j.remove();
					}
				}
				if(e.getValue().size() > 0) {
					Listener l = e.getKey();
					if(!active.contains(l)) {
						server.getPluginManager().registerEvents(l, plugin.getFakeInstance());
					}
				} else {
					Listener l = e.getKey();
					i.remove();
					HandlerList.unregisterAll(l);
				}
			}
			return unsafeEvents.size() == 0 ? -1 : 1;
		}
		
	}
	
	/**
	 * When the player or inventory is null, or the inventory is already on top, the callbacks run
	 * at once on the caller's thread. Otherwise the swap and the callbacks run later on the main
	 * thread. The callbacks run in a finally block even if the swap throws, and a failing callback
	 * is only printed.
	 */
	public void openInventorySilent(HumanEntity player, Inventory inventory, Runnable ... onComplete) {
		InventoryView view = player != null ? player.getOpenInventory() : null;
		if(player == null || inventory == null || (view != null && inventory.equals(view.getTopInventory()))) {
			if(onComplete != null) {
				for(Runnable r : onComplete) {
					if(r != null) {
						try {
							r.run();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return;
		}
		runInMainThread(new Runnable() {
			
			public void run() {
				try {
					InventoryView v = player.getOpenInventory();
					// The check is repeated on the main thread because the open view may have
					// changed since the call was queued.
					if(!inventory.equals(v.getTopInventory())) {
						try {
							// Switch back to the default container without closing the client window
							Object handle = CReflection.invokeMethod(player, 
									"getHandle",
									"CraftHumanEntity", new Object[] {}, null, new Object[] {});
							// The active container is pointed back at the default one, and the old
							// container's contents are handed over with transferTo, so no real
							// close happens. The close event is then fired by hand so listeners
							// still see the previous view end.
							Object old = CReflection.getField(handle, 
									"activeContainer",
									"Container", "EntityHuman", null);
							Object def = CReflection.getField(handle, 
									"defaultContainer",
									"Container", "EntityHuman", null);
							if(def != old) {
								CReflection.setField(handle, 
										"activeContainer",
										"Container", "EntityHuman", null, def);
								CReflection.invokeMethod(old, 
										"transferTo", "Container",
										new Object[] { "Container", "CraftHumanEntity" },
										null, new Object[] { def, player });
							}
							server.getPluginManager().callEvent(new InventoryCloseEvent(v));
						} catch(Exception e) {
							e.printStackTrace();
							// If reflection fails, a normal close is the fallback; the new
							// inventory is opened on both paths.
							player.closeInventory();
						}
						player.openInventory(inventory);
					}
				} finally {
					if(onComplete != null) {
						for(Runnable r : onComplete) {
							if(r != null) {
								try {
									r.run();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			
		});
	}
	
	public void startCoreTask(CorePlugin plugin, CTask task) {
		// The constructor starts the thread itself, and the runner registers itself in tasks, so
		// nothing needs to be kept here.
		new CoreTaskRunner(plugin, task);
	}
	
	public void interruptTasks(CorePlugin plugin) {
		// Iterating a copy lets runners remove themselves from the set while this loop runs.
		for(CoreTaskRunner r : new ArrayList<>(tasks)) {
			if(r.getPlugin().equals(plugin)) {
				r.interruptRunner();
			}
		}
	}
	
	private static final class CoreTaskRunner extends Thread implements CRunner {
		
		private final CorePlugin plugin;
		private final CCore ccore;
		/**
		 * This is non-null only while a step's CEventRun is executing, so interruptRunner can
		 * cancel the running step; between steps it is null.
		 */
		private volatile CTask task;
		private Deque<CTaskBackable> backingList = new ArrayDeque<>();
		/**
		 * This records the back task just popped, so that moving to it does not push the step
		 * being left back onto backingList.
		 */
		private CTask polledBackTask = null;
		private boolean run = false;
		private volatile boolean interrupt = false;
		private volatile boolean externalIgnored = false;
		
		private CoreTaskRunner(CorePlugin plugin, CTask task) {
			this.plugin = CObjects.notNull(plugin);
			this.ccore = plugin.getCCore();
			this.task = CObjects.notNull(task);
			start();
		}
		
		public CorePlugin getPlugin() {
			return plugin;
		}
		
		@Override
		public CTaskBackable peekBackable() {
			return backingList.peekLast();
		}
		
		@Override
		public CTask pollBackTask() {
			CTaskBackable b = backingList.pollLast();
			if(b == null) return null;
			this.polledBackTask = b.getBackTask();
			return polledBackTask;
		}
		
		@Override
		public void run() {
			// The guard makes sure the body executes only once and only on this thread; a direct
			// call from another thread throws.
			if(Thread.currentThread() != this || this.run) {
				throw new IllegalStateException();
			}
			this.run = true;
			CTask next = task;
			CTask last = null;
			boolean wasCanceled;
			boolean wasIgnored;
			task = null;
			try {
				ccore.tasks.add(this);
				do {
					// After the first step, the previous task may replace the proposed next task
					// through CEventGetNext. A null result ends the chain.
					if(last != null) {
						next = new CEventGetNext(next).invoke(last);
					}
					if(next == null) {
						break;
					}
					if(last != null) {
						new CEventNext(next).invoke(last);
						CTaskBackable b = last.getBackableInstance();
						if(b != null && polledBackTask != next) {
							backingList.addLast(b);
						}
					}
					// Unregistering the old listener before registering the new one keeps each
					// listener's thread count balanced, even when both steps are the same object.
					if(last instanceof Listener) {
						ccore.unregisterUnsafeEvents((Listener) last, this);
					}
					if(next instanceof Listener) {
						ccore.registerUnsafeEvents((Listener) next, this);
					}
					// An interrupt that arrives between steps cancels the step about to run unless
					// it ignores cancel. The step still runs either way.
					wasCanceled = interrupt;
					wasIgnored = false;
					if(interrupt) {
						boolean ignore = next.ignoreCancel();
						if(!ignore) {
							new CEventCancel().invoke(next);
						} else {
							wasIgnored = true;
						}
					}
					task = next;
					last = next;
					next = new CEventRun().invoke(next);
					task = null;
				} while((!wasCanceled || wasIgnored) && (wasCanceled || !interrupt || externalIgnored));
				if(last != null) {
					// The last step is told it has no successor, both on a normal end and after
					// the null break above.
					new CEventNext(null).invoke(last);
				}
				if(last instanceof Listener) {
					ccore.unregisterUnsafeEvents((Listener) last, this);
				}
			} finally {
				// Setting the flag in finally makes later interruptRunner calls no-ops once the
				// thread ends.
				interrupt = true;
				ccore.tasks.remove(this);
			}
		}

		/**
		 * Only the first call acts. If a step is running, it is canceled unless it ignores cancel;
		 * otherwise the flag is picked up before the next step.
		 */
		public void interruptRunner() {
			if(interrupt) return;
			interrupt = true;
			if(task != null) {
				boolean ignored = task.ignoreCancel();
				externalIgnored = ignored;
				if(!ignored) {
					new CEventCancel().invoke(task);
				}
			}
		}
		
	}
	
	public void runInMainThread(Runnable r) {
		sync.registerAction(r);
	}
	
	private final CoreSync sync = new CoreSync();
	
	private final class CoreSync implements Runnable {
		
		private Deque<Runnable> runnables = new ArrayDeque<>();
		/**
		 * The value -1 is never queued, so the first registerAction schedules the timer.
		 */
		private int id = -1;
		
		private synchronized void registerAction(Runnable r) {
			runnables.addLast(r);
			ensureRunning();
		}
		
		private synchronized void ensureRunning() {
			// A zero delay and zero period make the task run every tick until it is canceled.
			if(!server.getScheduler().isQueued(id)) {
				id = server.getScheduler().runTaskTimer(plugin.getFakeInstance(), this, 0L, 0L).getTaskId();
			}
		}
		
		private synchronized Runnable nextRun() {
			Runnable r = runnables.pollFirst();
			if(r != null && runnables.size() == 0) {
				runnables.clear();
			}
			return r;
		}

		@Override
		public void run() {
			if(!server.isPrimaryThread()) {
				throw new IllegalStateException("Not primary thread");
			}
			// A disabled plugin stops the timer, but the actions already queued are still drained
			// in this pass.
			if(!plugin.isEnabled()) {
				if(server.getScheduler().isQueued(id)) {
					synchronized(this) {
						server.getScheduler().cancelTask(id);
					}
				}
			}
			Runnable r;
			// Actions queued while draining run in the same pass, in FIFO order.
			while((r = nextRun()) != null) {
				try {
					r.run();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public void setDebugAll(boolean b) {
		CDebug.DEBUG_ALL = b;
	}
	
	public void setDebug(CorePlugin plugin, boolean b) {
		if(b) {
			debug.add(plugin.getName());
		} else {
			debug.remove(plugin.getName());
		}
	}
	
	public Set<String> getDebugSet() {
		// Returns the live set, so changes made through it affect isDebugEnabled.
		return debug;
	}
	
	public boolean isDebugEnabled() {
		return CDebug.DEBUG_ALL;
	}
	
	public boolean isDebugEnabled(CorePlugin plugin) {
		if(isDebugEnabled() || debug.contains(plugin.getName())) {
			return true;
		}
		return false;
	}
	
}
