/*
 * Finds fields and methods by walking a class's superclass chain and matching names and types
 * through isClass, then reads, writes or invokes them after making them accessible. getField,
 * setField and invokeMethod build on getFieldInstance and getMethodInstance. Both of those first
 * search only the classes in the chain that match expectedClass, and search the whole chain again
 * if that finds nothing. getAllFields and getAllMethods collect members from every class in the
 * chain. getAllMethods keys methods with OverrideComparator so the first version met of an
 * overridden method is kept, and it adds interface default methods only when checkInterface is
 * set.
 */
package me.rallevik.ccore.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import me.rallevik.ccore.exception.CoreException;
import me.rallevik.ccore.exception.CoreInnerException;
import me.rallevik.ccore.exception.CoreNotFound;

/**
 * Reflection
 */
public final class CReflection {

	/**
	 * Set once at class load to whether Method has isDefault; getAllMethods reads it before
	 * calling m.isDefault().
	 */
	private static final boolean checkInterface;

	static {
		boolean b;
		try {
			// Looking isDefault up by name means a runtime without it ends in the catch, where any
			// exception sets the flag false.
			Method.class.getMethod("isDefault");
			b = true;
		} catch (Exception e) {
			b = false;
		}
		checkInterface = b;
	}

	public static enum ClassCompare {

		/** Only checks for the exactly same class, it's for check Instances of a Class */
		EXACT,
		
		/** This method also compares the simple name */
		SIMPLE,
		
		/** This method also compare with all the parents of the target class */
		PARENT,
		
		/** This method also compare with all the parents of the target class and the simple name */
		SIMPLE_AND_PARENT;
		
		/**
		 * True for the two modes that also accept superclasses (or, for a Class compare, any
		 * supertype).
		 */
		public boolean checkParent() {
			return this == PARENT || this == SIMPLE_AND_PARENT;
		}
		
		/**
		 * True for the two modes that also accept a match on the simple name.
		 */
		public boolean isSimple() {
			return this == SIMPLE || this == SIMPLE_AND_PARENT;
		}

	}

	/**
	 * Check if a given class {@code Class<?>}, {@code String} or {@code Object} is matching a certain class.
	 * 
	 * @param clazz
	 *            the class that needs to be compared to
	 * @param compare
	 *            {@code Class<?>}, {@code String} or {@code Object}
	 * @param method
	 *            how to compare, {@code null} means {@link ClassCompare#SIMPLE_AND_PARENT}
	 * @return <b>true</b> if the target matches the {@code Class<?>}
	 */
	public static boolean isClass(Class<?> clazz, Object compare, ClassCompare method) {
		CObjects.notNull(clazz);
		if (method == null)
			method = ClassCompare.SIMPLE_AND_PARENT;
		// For a String, the parent modes test only the superclass chain, never interfaces.
		// Example: with clazz ArrayList and SIMPLE_AND_PARENT, "AbstractList" matches on the
		// second step; PARENT alone needs "java.util.AbstractList".
		if (compare instanceof String) {
			String string = (String) compare;
			if (method.checkParent()) {
				Class<?> search = clazz;
				while (search != null) {
					if (string.equals(search.getName()))
						return true;
					if (method.isSimple())
						if (string.equals(search.getSimpleName()))
							return true;
					search = search.getSuperclass();
				}
				return false;
			} else {
				if (string.equals(clazz.getName()))
					return true;
				if (method.isSimple())
					if (string.equals(clazz.getSimpleName()))
						return true;
				return false;
			}
		} else if (compare instanceof Class<?>)
			return method.checkParent() ? ((Class<?>) compare).isAssignableFrom(clazz) : (compare == clazz);
		else if (compare != null)
			return compare.equals(clazz);
		// A null compare never matches.
		return false;
	}

	/**
	 * Requires: either the exact {@code Class} or {@code String} on any class detail
	 * Returns: {@code null} whether the reflection instance is not found
	 */
	public static Field getFieldInstance(Class<?> clazz, String name, Object type, Object expectedClass,
			ClassCompare method) {
		CObjects.notNull(clazz, "The class can't be null");
		CObjects.notNull(name, "The name can't be null");
		// The outer loop runs at most twice: once filtered by expectedClass, and once more with
		// the filter cleared, but only if a filter was given.
		boolean again = true;
		while (again) {
			Class<?> search = clazz;
			while (search != null) {
				// Each class in the chain is tested against expectedClass by its own name or
				// simple name, without parents.
				if ((expectedClass == null) ? true : isClass(search, expectedClass, ClassCompare.SIMPLE))
					try {
						// getDeclaredField also finds private fields but only those declared on
						// this class. A missing field throws, and the search moves on to the
						// superclass.
						Field field = search.getDeclaredField(name);
						if ((type == null) ? true : isClass(field.getType(), type, method))
							return field;
					} catch (NoSuchFieldException e) {
					}
				search = search.getSuperclass();
			}
			// A null expectedClass makes this the last pass, because the first pass already
			// covered the whole chain.
			again = expectedClass != null;
			expectedClass = null;
		}
		return null;
	}
	
	/**
	 * Requires: either the exact {@code Class} or {@code String} on any class/parameter detail
	 * Returns: {@code null} if the reflection instance is not found
	 */
	public static Method getMethodInstance(Class<?> clazz, String name, Object expectedClass, Object[] parameters,
			ClassCompare method) {
		CObjects.notNull(clazz, "The class can't be null");
		CObjects.notNull(name, "The name can't be null");
		CObjects.noNullArray(parameters, "The parameters can't be null");
		boolean again = true;
		while (again) {
			Class<?> search = clazz;
			while (search != null) {
				if ((expectedClass == null) ? true : isClass(search, expectedClass, ClassCompare.SIMPLE)) {
					Method[] methods = search.getDeclaredMethods();
					for (Method m : methods)
						if (name.equals(m.getName())) {
							Class[] paramters = m.getParameterTypes();
							// Only methods with the same parameter count are compared, each type
							// through isClass with the caller's mode. Example: the String "int"
							// matches a primitive int parameter, because int.class.getName() is
							// "int". The first match in getDeclaredMethods order is returned.
							if (paramters.length == parameters.length) {
								boolean hit = true;
								for (int a = 0; hit && a < paramters.length; a++)
									if (!isClass(paramters[a], parameters[a], method))
										hit = false;
								if (hit)
									return m;
							}
						}
				}
				search = search.getSuperclass();
			}
			again = expectedClass != null;
			expectedClass = null;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getField(Object target, String name, Object type, Object expectedClass, ClassCompare method)
			throws CoreNotFound, CoreException {
		// A null target fails here on getClass.
		Field field = getFieldInstance(target.getClass(), name, type, expectedClass, method);
		if (field == null)
			throw new CoreNotFound("Field '" + name + "' in " + target.getClass().getName());
		try {
			// Needed so that private or otherwise inaccessible fields can be read.
			field.setAccessible(true);
			// The cast is unchecked; a wrong T only fails where the caller uses the result.
			return (T) field.get(target);
		} catch (IllegalAccessException e) {
			throw new CoreException("Could not access field '" + name + "' in " + target.getClass().getName());
		}
	}

	public static void setField(Object target, String name, Object type, Object expectedClass, ClassCompare method,
			Object newValue) throws CoreNotFound, ClassCastException, CoreException {
		Field field = getFieldInstance(target.getClass(), name, type, expectedClass, method);
		if (field == null)
			throw new CoreNotFound("Field '" + name + "' in " + target.getClass().getName());
		try {
			field.setAccessible(true);
			// Field.set throws IllegalArgumentException when the value does not fit the field
			// type, and that is rethrown as ClassCastException.
			field.set(target, newValue);
		} catch (IllegalArgumentException e) {
			throw new ClassCastException("Could not cast '" + (newValue == null ? null : newValue.getClass()) + "' to '" + field.getType() + "' in ");
		} catch (IllegalAccessException e) {
			throw new CoreException("Could not access field '" + name + "' in " + target.getClass().getName());
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T invokeMethod(Object target, String name, Object expectedClass, Object[] parameters,
			ClassCompare method, Object[] arguments) throws CoreNotFound, CoreInnerException, CoreException {
		// The lengths are compared before any lookup, so a mismatch fails without searching.
		if (CObjects.notNull(parameters, "The parameters can't be null").length != 
				CObjects.notNull(arguments, "The arguments array can't be null").length)
			throw new IllegalArgumentException("Parameters and arguments can't have diffrent lengths");
		Method m = getMethodInstance(target.getClass(), name, expectedClass, parameters, method);
		if (m == null)
			throw new CoreNotFound("Field '" + name + "' in " + target.getClass().getName());
		try {
			m.setAccessible(true);
			// Method.invoke boxes primitive results and returns null for void methods.
			return (T) m.invoke(target, arguments);
		} catch (IllegalAccessException e) {
			throw new CoreException("Could not access method '" + name + "' in " + target.getClass().getName());
		} catch (InvocationTargetException e) {
			// Wraps the exception thrown by the invoked method itself, not a reflection failure.
			throw new CoreInnerException(e.getTargetException());
		}
	}

	public static Collection<Field> getAllFields(Class<?> clazz) {
		Collection<Field> fields = new ArrayList<>();
		Class<?> search = clazz;
		while (search != null) {
			try {
				// A class whose fields cannot be read is logged and skipped, and the walk
				// continues with its superclass.
				CCollections.addAll(fields, search.getDeclaredFields());
			} catch (SecurityException e) {
				CDebug.debug("SecurityManager denied access to " + search);
			}
			search = search.getSuperclass();
		}
		return fields;
	}

	public static Collection<Method> getAllMethods(Class<?> clazz) {
		HashMap<OverrideComparator, Method> methods = new HashMap<>();
		Class<?> search = clazz;
		while (search != null) {
			try { // Non abstract methods
				for (Method m : search.getDeclaredMethods()) {
					// Abstract methods are skipped so that only implementations are collected.
					if ((m.getModifiers() & Modifier.ABSTRACT) == 0) {
						OverrideComparator mc = new OverrideComparator(m);
						// Classes are visited subclass first, and OverrideComparator.equals treats
						// an overriding pair as equal. So the version found first is kept, and
						// overridden ones further up are dropped.
						if (!methods.containsKey(mc))
							methods.put(mc, m);
					}
				}
			} catch (SecurityException e) {
				CDebug.debug("SecurityManager denied access to " + search);
			}
			// getInterfaces gives only the direct interfaces of each class, but getMethods on an
			// interface also returns public methods it inherits.
			if (checkInterface)
				for (Class<?> c : search.getInterfaces()) {
					try { // Default methods
						for (Method m : c.getMethods()) {
							if (m.isDefault()) {
								OverrideComparator mc = new OverrideComparator(m);
								if (!methods.containsKey(mc))
									methods.put(mc, m);
							}
						}
					} catch (SecurityException e) {
						CDebug.debug("SecurityManager denied access to " + c);
					}
				}
			search = search.getSuperclass();
		}
		return new ArrayList<>(methods.values());
	}

	/**
	 * Map key under which a method equals another method that it overrides or is overridden by.
	 * hashCode uses only name and parameter count, which every equal pair shares.
	 */
	private static class OverrideComparator {
		private final Method method;
		private final String name;
		private final Class<?> declaring;
		private final int count;
		private final int modifier;
		private final Class<?>[] parameter;
		private boolean[] generic;

		public OverrideComparator(Method m) {
			this.method = m;
			this.name = m.getName();
			this.declaring = m.getDeclaringClass();
			this.parameter = m.getParameterTypes();
			this.count = parameter.length;
			this.modifier = m.getModifiers();
		}

		public void ensureCreated() {
			if (this.generic != null)
				return;
			// Built lazily, only once two methods reach the parameter comparison.
			generic = new boolean[this.parameter.length];
			Type[] types = this.method.getGenericParameterTypes();
			for (int i = 0; i < types.length; i++)
				this.generic[i] = types[i] instanceof TypeVariable;
		}

		public boolean isOverriding(OverrideComparator other) {
			OverrideComparator superMethod = null;
			OverrideComparator subMethod = null;
			if (!name.equals(other.name))
				return false;
			if (count != other.count)
				return false;
			// Private methods never override or get overridden.
			if ((other.modifier & Modifier.PRIVATE) != 0 || (modifier & Modifier.PRIVATE) != 0)
				return false;
			if (other.declaring == this.declaring) // Same declaring class, so only the same method matches
				return other.method.equals(this.method);
			// The two checks pick which side is the supertype. If neither declaring class is
			// assignable from the other, superMethod stays null and the result is false.
			if (other.declaring.isAssignableFrom(this.declaring))
				superMethod = other;
			else
				subMethod = other;
			if (this.declaring.isAssignableFrom(other.declaring))
				superMethod = this;
			else
				subMethod = this;
			if (superMethod == null || subMethod == null)
				return false; // No inheritance!
			// A package-private method is only overridden from the same package. Example: for
			// a.b.X and a.b.Y both last dots are at 3, and the first 3 characters "a.b" agree.
			if ((superMethod.modifier & (Modifier.PUBLIC | Modifier.PROTECTED)) == 0) {
				// Package-private: overridden only from the same package.
				int hit = superMethod.declaring.getName().lastIndexOf(".");
				if (hit != subMethod.declaring.getName().lastIndexOf(".") || !superMethod.declaring.getName()
						.regionMatches(0, subMethod.declaring.getName(), 0, hit))
					return false;
			}
			ensureCreated();
			other.ensureCreated();
			// A super parameter typed by a type variable is erased to its bound, so the sub
			// parameter may be any assignable type. Other parameter types must be identical.
			for (int i = 0, len = superMethod.parameter.length; i < len; i++)
				if (superMethod.generic[i]) {
					if (!superMethod.parameter[i].isAssignableFrom(subMethod.parameter[i]))
						return false;
				} else if (!superMethod.parameter[i].equals(subMethod.parameter[i]))
					return false;
			return true;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof OverrideComparator) {
				OverrideComparator m = (OverrideComparator) other;
				return isOverriding(m);
			}
			return super.equals(other);
		}

		@Override
		public int hashCode() {
			return name.hashCode() + count;
		}
	}



}
