// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class; the lists of all classes are kept here. */
public class HandlerList {
	private static final Map<Class<? extends Event>, HandlerList> lists = new ConcurrentHashMap<Class<? extends Event>, HandlerList>();

	private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<RegisteredListener>();

	/** The list of listeners for events of that class and its subclasses. */
	public static HandlerList getHandlerList(Class<? extends Event> type) {
		return lists.computeIfAbsent(type, t -> new HandlerList());
	}

	/** Every listener that takes the event, by priority. */
	public static List<RegisteredListener> getHandlers(Event event) {
		List<RegisteredListener> result = new ArrayList<RegisteredListener>();
		for (Map.Entry<Class<? extends Event>, HandlerList> e : lists.entrySet()) {
			if (e.getKey().isInstance(event)) result.addAll(e.getValue().handlers);
		}
		result.sort(Comparator.comparing(RegisteredListener::getPriority));
		return result;
	}

	public void registerAll(Collection<RegisteredListener> listeners) {
		handlers.addAll(listeners);
	}

	public static void unregisterAll(Plugin plugin) {
		for (HandlerList list : lists.values()) list.handlers.removeIf(l -> l.getPlugin().equals(plugin));
	}

	public static void unregisterAll(Listener listener) {
		for (HandlerList list : lists.values()) list.handlers.removeIf(l -> l.getListener() == listener);
	}

	public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
		ArrayList<RegisteredListener> result = new ArrayList<RegisteredListener>();
		for (HandlerList list : lists.values()) {
			for (RegisteredListener l : list.handlers) if (l.getPlugin().equals(plugin)) result.add(l);
		}
		return result;
	}
}
