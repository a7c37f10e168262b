package me.rallevik.ccore.util.event;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.rallevik.ccore.exception.CoreException;
import me.rallevik.ccore.util.CReflection;
import me.rallevik.ccore.util.CString;
import me.rallevik.ccore.util.check.CCheckable;
import me.rallevik.ccore.util.check.CChecker;

import org.apache.commons.lang.Validate;

/**
 * Events are passed to the {@link CEventHandler}-annotated methods and fields of {@link CEventListener}s.
 * 
 * @param <T>
 *            The type of the return value of your {@link CEvent}.
 */
public abstract class CEvent<T> {

/**
 * Per listener class, caches its handlers sorted once at construction by CEventMode.compare.
 */
private static final class CoreHandlerList {

	private static abstract class CoreHandle implements Comparable<CoreHandle> {

		private final Class<? extends CEventListener> clazz;
		private final CEventMode mode;
		private final int priority;

		public CoreHandle(Class<? extends CEventListener> assignedClass, CEventMode mode, int priority)
		{
			// Negative priorities are clamped to 0 and sort like the default.
			if (priority < 0) {
				priority = 0;
			}
			this.clazz = assignedClass;
			this.mode = mode;
			this.priority = priority;
		}

		public abstract void invoke(CEventListener listener, CEvent<?> event, Set<Object> arguments) throws Exception;

		@Override
		public int compareTo(CoreHandle o)
		{
			return CEventMode.compare(this.mode, this.priority, this.clazz, o.mode, o.priority, o.clazz);
		}

	}

	private long timeout;

	private final Class<?> clazz;

	private final CoreHandle[] handlers;

	private CoreHandlerList(Class<? extends CEventListener> listener)
	{
		this.clazz = listener;
		List<CoreHandle> handles = new ArrayList<CoreHandle>();
		this.addHandlers(handles);
		Collections.sort(handles);
		this.handlers = handles.toArray(new CoreHandle[handles.size()]);
	}

	public boolean shouldTimeout(long time)
	{
		if (this.timeout < time) {
			return true;
		}
		return false;
	}

	public void updateTimeout()
	{
		this.timeout = System.currentTimeMillis() + TIMEOUT_DELAY;
	}

	public int size()
	{
		return this.handlers.length;
	}

	public void invoke(CEvent<?> event, CEventListener listener, int offset, Set<Object> arguments) throws Exception
	{
		if (offset >= 0 && this.handlers.length > offset) {
			this.handlers[offset].invoke(listener, event, arguments);
		} else {
			throw new ArrayIndexOutOfBoundsException(offset);
		}
	}

	private void addHandlers(List<CoreHandle> handles)
	{
		for (Method m : CReflection.getAllMethods(this.clazz)) {
			// Skipped because the handle constructor calls asSubclass(CEventListener.class), which
			// would throw for other declaring classes.
			if (!CEventListener.class.isAssignableFrom(m.getDeclaringClass())) {
				continue;
			}
			CEventHandler h = m.getAnnotation(CEventHandler.class);
			if (h != null) {
				try {
					handles.add(new CoreMethodHandle(m, h.mode(), h.priority(), h.exact()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		for (Field f : CReflection.getAllFields(this.clazz)) {
			// Skipped for the same reason as the methods above.
			if (!CEventListener.class.isAssignableFrom(f.getDeclaringClass())) {
				continue;
			}
			CEventHandler h = f.getAnnotation(CEventHandler.class);
			if (h != null) {
				try {
					handles.add(new CoreFieldHandle(f, h.mode(), h.priority()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static class CoreMethodHandle extends CoreHandle {

		private final Method m;
		private final Class<? extends CEvent<?>>[] eventClass;
		private final boolean exact;

		@SuppressWarnings("unchecked")
		public CoreMethodHandle(Method m, CEventMode mode, int priority, boolean exact)
		{
			super(m.getDeclaringClass().asSubclass(CEventListener.class), mode, priority);
			this.m = m;
			this.exact = exact;
			m.setAccessible(true);
			Class<?>[] parameters = m.getParameterTypes();
			boolean check = true;
			for (Class<?> c : parameters) {
				if (!CEvent.class.isAssignableFrom(c)) {
					check = false;
				}
			}
			// Every parameter must be a CEvent type, and there must be at least one.
			if (parameters.length == 0 || !check) {
				throw new IllegalArgumentException(m.toGenericString() + " has to only use <? extends CoreEvent>s as parameters (at least 1)");
			}
			this.eventClass = (Class<? extends CEvent<?>>[]) parameters;
		}

		@Override
		public void invoke(CEventListener listener, CEvent<?> event, Set<Object> arguments)
		{
			Object[] o;
			int i;
			// With several parameters, the event fills every slot it matches and the rest stay
			// null. The method is called if at least one slot matched.
			if (this.eventClass.length != 1) {
				o = new Object[this.eventClass.length];
				boolean b = false;
				for (i = 0; i < o.length; i++) {
					if (this.exact ? this.eventClass[i] == event.getClass() : this.eventClass[i].isInstance(event)) {
						b = true;
						o[i] = event;
					}
				}
				if (!b) {
					return;
				}
			} else {
				if (this.exact ? this.eventClass[0] != event.getClass() : !this.eventClass[0].isInstance(event)) {
					return;
				}
				o = new Object[] { event };
			}
			try {
				if (!this.m.getDeclaringClass().isInstance(listener)) {
					return;
				}
				this.m.invoke(listener, o);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

	}

	private static class CoreFieldHandle extends CoreHandle {

		private final Field f;

		public CoreFieldHandle(Field f, CEventMode mode, int priority)
		{
			super(f.getDeclaringClass().asSubclass(CEventListener.class), mode, priority);
			this.f = f;
			f.setAccessible(true);
		}

		@Override
		public void invoke(CEventListener listener, CEvent<?> event, Set<Object> arguments)
		{
			if (!this.f.getDeclaringClass().isAssignableFrom(listener.getClass())) {
				return;
			}
			try {
				Object o = this.f.get(listener);
				// A field handler forwards the event to the CEventListener values held in a
				// collection, array or single value. Other values are ignored.
				if (o instanceof Collection<?>) {
					Collection<?> c = (Collection<?>) o;
					for (Object o1 : c) {
						if (o1 instanceof CEventListener) {
							CEventListener l = (CEventListener) o1;
							this.invokeEvent(l, event, arguments);
						}
					}
				} else if (o instanceof Object[]) {
					Object[] a = (Object[]) o;
					for (Object o1 : a) {
						if (o1 instanceof CEventListener) {
							CEventListener l = (CEventListener) o1;
							this.invokeEvent(l, event, arguments);
						}
					}
				} else if (o instanceof CEventListener) {
					CEventListener l = (CEventListener) o;
					this.invokeEvent(l, event, arguments);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		public <T> void invokeEvent(CEventListener listener, CEvent<T> event, Set<Object> arguments)
		{
			// Nested invoke starts at handler 0 and shares the visited set, so cycles stop. An
			// exchange or cancel there is carried back to this event.
			CEvent<? extends T> e = event.invokeInner(listener, event.getInvoker(), 0, arguments, false);
			if (e != event) {
				event.change = e;
			}
		}

	}

}

private final boolean isFinal;

/**
 * this means unchanged, null means cancelled, and any other event is the exchange target.
 */
private CEvent<? extends T> change = this;

private T ret = null;

private CEventListener invoker = null;

{
	this.isFinal = this instanceof CEventFinal;
}

/**
 * A handler list is dropped 30 s after its last use.
 */
private static final long TIMEOUT_DELAY = 30000;

/**
 * Returns the return value the event stored.
 * 
 * @return The return value the event stored.
 */
public T getReturn()
{
	return this.ret;
}

/**
 * Changes the return value of this event, which can still be modified by other {@link CEventListener}s during this
 * event invoke.
 * 
 * @param obj
 *            The new return value this event now holds.
 */
public void setReturn(T obj)
{
	this.ret = obj;
}

/**
 * Called when this event is exchanged to another event. By default the return value of that event is taken over.
 * 
 * @param from
 *            The {@link CEvent} that the listener tried to exchange to.
 */
public void onExchangeTo(CEvent<? extends T> from)
{
	if (from != null) {
		this.setReturn(from.getReturn());
	}
}

/**
 * Returns the {@link CEventListener} that is invoking this <code>CEvent</code>.
 * 
 * @return The {@link CEventListener} that is invoking this <code>CEvent</code>. <br>
 *         <code>null</code> is returned if the <code>CEvent</code> isn't being invoked.
 */
public final CEventListener getInvoker()
{
	return this.invoker;
}

/**
 * Cancels this event, so that no further handlers get called.
 */
public final void cancel()
{
	this.exchange(null);
}

/**
 * Exchanges to a different event which will be passed to the remaining handlers instead of this one.
 * 
 * @param event
 *            The new event to use.
 * @throws UnsupportedOperationException
 *             If this event is a {@link CEventFinal}.
 */
public final void exchange(CEvent<? extends T> event)
{
	if (this.isFinal) {
		throw new UnsupportedOperationException(this.getClass() + " is a " + CEventFinal.class);
	}
	this.change = event;
	if (event != null) {
		this.onExchangeTo(event);
	}
}

/**
 * Invokes this {@link CEvent} on the handlers of the given {@link CEventListener}.
 * 
 * @param eventable
 *            The {@link CEventListener} to invoke this {@link CEvent} on.
 * @return The return value set by the handlers.
 */
public final T invoke(CEventListener eventable)
{
	// If an exchange happened, this is the exchanged event's return value.
	return this.invokeInner(eventable, eventable, 0, null, false).getReturn();
}

/**
 * The invoker is restored afterwards so nested invokes report the right one.
 */
private synchronized CEvent<? extends T> invokeInner(CEventListener eventable, CEventListener invoker, int offset, Set<Object> arguments, boolean isExchange)
{
	// Tracks listeners already reached across nested invokes.
	arguments = arguments == null ? new HashSet<Object>(2) : arguments;

	// listeners already reached during this invoke are skipped to avoid cycles
	if (!isExchange) {
		if (arguments.contains(eventable)) {
			return this;
		}
		arguments.add(eventable);
	}

	CEventListener oldE = this.invoker;
	this.invoker = invoker;
	try {
		// Refreshes this class's timeout, building the list on first use.
		CoreHandlerList listeners = this.getHandlers(eventable);

		//@formatter:off
		for (;offset<listeners.size();offset++) {
			//@formatter:on
			if (this.isFinal || this.change == this) {
				try {
					listeners.invoke(this, eventable, offset, arguments);
				} catch (Exception e) {
					new CoreException("Error while calling " + this, e).printStackTrace();
				}
			} else if (this.change == null) {
				return this;
			} else {
				// The exchanged event continues from the same handler index. isExchange stops the
				// listener being rejected as already visited.
				CEvent<? extends T> change = this.change;
				this.change = this;
				return change.invokeInner(eventable, invoker, offset, arguments, true);
			}
		}
		//@formatter:off
		return this.isFinal || this.change == null || this.change == this ? this : this.change.invokeInner(eventable, invoker, offset, arguments, true);
		//@formatter:on
	} finally {
		this.invoker = oldE;
	}
}

public void addArguments(Collection<String> arguments)
{

}

@Override
public final String toString()
{
	Collection<String> s = new ArrayDeque<String>();
	this.addArguments(s);
	return (this.isFinal ? "CEventFinal" : "CEvent") + "<" + this.getClass().getSimpleName() + ">(" + CString.connect(", ", s) + ")";
}

private static final Map<Class<? extends CEventListener>, CoreHandlerList> handlers = new ConcurrentHashMap<Class<? extends CEventListener>, CoreHandlerList>();
/**
 * Evicts unused handler lists every 10 s and returns -1, unregistering itself, once the map is
 * empty.
 */
private static final CCheckable checker = new CCheckable() {

	@Override
	public int performCheck()
	{
		long time = System.currentTimeMillis();
		for (Iterator<CoreHandlerList> i = handlers.values().iterator(); i.hasNext();) {
			if (i.next().shouldTimeout(time)) {
				i.remove();
			}
		}
		return handlers.size() == 0 ? -1 : 10000;
	}

};

private static final CoreHandlerList getHandlers(CEventListener listener)
{
	Validate.notNull(listener);
	Class<? extends CEventListener> clazz = listener.getClass();
	CoreHandlerList h = handlers.get(clazz);
	if (h == null) {
		h = new CoreHandlerList(clazz);
		handlers.put(clazz, h);
		// Re-adds the evictor after it unregistered on an empty map, without bumping it to high
		// priority if it is still registered.
		CChecker.ensureRegistered(checker, false);
	}

	h.updateTimeout();

	return h;
}

}
