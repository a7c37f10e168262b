/*
 * Reads named properties from CPropertyHolder objects by reflection, caching one handler per
 * concrete class. getProperty walks a path of names, and at each step the current holder's handler
 * looks up the lower-cased name and reads the matching annotated field or method. The value it
 * finds becomes the next holder. Handlers are built on first use, and each lookup pushes their
 * expiry a minute ahead. A checker registered with CChecker removes expired handlers from the
 * shared map.
 */
package me.rallevik.ccore.util.property;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.rallevik.ccore.util.CDebug;
import me.rallevik.ccore.util.CReflection;
import me.rallevik.ccore.util.check.CCheckable;
import me.rallevik.ccore.util.check.CChecker;

public final class CPropertyHandler {
	/**
	 * Milliseconds a handler may go unused before the checker removes it.
	 */
	private static final long TIMEOUT_DELAY = 60_000;

	/**
	 * Keyed by exact runtime class, so a subclass gets its own handler built from its own scan.
	 */
	private static final Map<Class<?>, CPropertyHandler> handlers = new ConcurrentHashMap<>();

	private static final CCheckable checker = new CCheckable() {
		@Override public int performCheck() {
			Iterator<CPropertyHandler> i = handlers.values().iterator();
			long time = System.currentTimeMillis();

			while(i.hasNext()) {
				if(i.next().shouldTimeout(time)) {
					i.remove();
				}
			}

			// Returns -1 once no handlers remain and 10_000 otherwise.
			return handlers.size() == 0 ? -1 : 10_000;
		}
	};

	public static Object getProperty(CPropertyHolder source, String... name) {
		return getProperty(source, null, name);
	}

	/**
	 * Defaults apply only to the first name, looked up lower-cased. For the path {"owner",
	 * "name"}, a missing "owner" falls back to defaultProperties.get("owner"), and "name" is then
	 * read from that default if it is a holder. A missing "name" stays null. A null or empty path
	 * returns null.
	 */
	public static Object getProperty(CPropertyHolder source, HashMap<String, Object> defaultProperties, String... name) {
		if(name == null || name.length == 0) {
			return null;
		}

		Object current = source;
		boolean deep = false;

		for(String s : name) {
			// A null source, or an intermediate value that is not a holder, ends the walk with
			// null.
			if(!(current instanceof CPropertyHolder)) {
				current = null;
				break;
			}

			current = getHandler((CPropertyHolder) current).get(s, (CPropertyHolder) current);

			if(!deep && current == null && defaultProperties != null) {
				current = defaultProperties.get(s.toLowerCase());
			}

			deep = true;
		}

		return current;
	}

	private static CPropertyHandler getHandler(CPropertyHolder holder) {
		Class<? extends CPropertyHolder> clazz = holder.getClass().asSubclass(CPropertyHolder.class);
		CPropertyHandler h = handlers.get(clazz);

		// On a miss the class is scanned now and cached, and the eviction checker is passed to
		// CChecker.ensureRegistered.
		if(h == null) {
			h = new CPropertyHandler(clazz);
			handlers.put(clazz, h);
			CChecker.ensureRegistered(checker, false);
		}

		return h;
	}

	private final HashMap<String, CPropertyEntry> properties = new HashMap<>();
	private long timeout;

	private CPropertyHandler(Class<? extends CPropertyHolder> clazz) {
		Collection<Method> methods = CReflection.getAllMethods(clazz);
		Collection<Field> fields = CReflection.getAllFields(clazz);

		for(Method m : methods) {
			CProperty p = m.getAnnotation(CProperty.class);

			if(p == null) {
				continue;
			}

			// A duplicate is only logged, and the later entry replaces the earlier one. Fields are
			// scanned after methods, so a field wins over a method with the same name.
			if(properties.containsKey(p.value().toLowerCase())) {
				CDebug.debugForSource(clazz, "Duplicate CProperty named '" + p.value() + "' in " + clazz);
			}

			// Methods with parameters are skipped here, which keeps CPropertyMethod's constructor
			// from throwing.
			if(m.getParameterTypes().length > 0) {
				CDebug.debugForSource(clazz, "CProperty method '" + m.toGenericString() + "' takes arguments");
				continue;
			}

			properties.put(p.value().toLowerCase(), new CPropertyMethod(m));
		}

		for(Field f : fields) {
			CProperty p = f.getAnnotation(CProperty.class);

			if(p == null) {
				continue;
			}

			if(properties.containsKey(p.value().toLowerCase())) {
				CDebug.debugForSource(clazz, "Duplicate CProperty named '" + p.value() + "' in " + clazz);
			}

			properties.put(p.value().toLowerCase(), new CPropertyField(f));
		}

		updateTimeout();
	}

	/**
	 * Expiry is strict, so a handler survives a check made exactly at its timeout.
	 */
	private boolean shouldTimeout(long currentTime) {
		if(timeout < currentTime) {
			return true;
		}

		return false;
	}

	private void updateTimeout() {
		timeout = System.currentTimeMillis() + TIMEOUT_DELAY;
	}

	/**
	 * Every lookup refreshes the expiry, even for unknown names. An unknown name and a property
	 * whose value is null both return null.
	 */
	private Object get(String property, CPropertyHolder h) {
		updateTimeout();
		CPropertyEntry e = properties.get(property.toLowerCase());

		if(e == null) {
			return null;
		}

		return e.get(h);
	}

	/**
	 * Reads one annotated member from a holder.
	 */
	private static abstract class CPropertyEntry {
		public abstract Object get(CPropertyHolder source);
	}

	private static class CPropertyMethod extends CPropertyEntry {
		private final Method m;

		public CPropertyMethod(Method m) {
			if(m.getParameterTypes().length != 0) {
				throw new IllegalArgumentException("Method takes parameters");
			}

			this.m = m;
			// Lets private methods and fields be read.
			m.setAccessible(true);
		}

		@Override
		public Object get(CPropertyHolder source) {
			// Returns null when the holder is not of the declaring type. Reflection failures print
			// a stack trace and also yield null.
			if(m.getDeclaringClass().isInstance(source)) {
				try {
					return m.invoke(source);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	}

	private static class CPropertyField extends CPropertyEntry {
		private final Field f;

		public CPropertyField(Field f) {
			this.f = f;
			f.setAccessible(true);
		}

		@Override
		public Object get(CPropertyHolder source) {
			if(f.getDeclaringClass().isInstance(source)) {
				try {
					return f.get(source);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	}
}
