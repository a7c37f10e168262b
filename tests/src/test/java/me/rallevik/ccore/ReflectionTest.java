/*
 * Exercises CReflection's class comparison, field and method lookup and getAllMethods, plus
 * CUnsafe.getCallingClass, on a small Parent and Child pair whose private members share names.
 * Child hides Parent's secret field and private who method, so each lookup's result shows which
 * class it chose.
 */
package me.rallevik.ccore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import me.rallevik.ccore.exception.CoreInnerException;
import me.rallevik.ccore.exception.CoreNotFound;
import me.rallevik.ccore.util.CReflection;
import me.rallevik.ccore.util.CReflection.ClassCompare;
import me.rallevik.ccore.util.CUnsafe;

import org.junit.jupiter.api.Test;

/** CReflection's lookups and CUnsafe's caller. */
class ReflectionTest {
	static class Parent implements Comparable<Parent> {
		private String secret = "parent";
		int count = 1;

		public String greet(String name) {
			return "parent " + name;
		}

		String tag() {
			return "parent";
		}

		private String who(String name) {
			return "parent " + name;
		}

		@Override
		public int compareTo(Parent o) {
			return 0;
		}
	}

	static class Child extends Parent {
		private String secret = "child";

		@Override
		public String greet(String name) {
			return "child " + name;
		}

		@Override
		public int compareTo(Parent o) {
			return 1;
		}

		@Override
		String tag() {
			return "child";
		}

		private String who(String name) {
			return "child " + name;
		}

		private void fail() {
			throw new IllegalStateException("inner");
		}
	}

	@Test
	void isClassComparesByNameSimpleNameAndParents() {
		// With no compare mode the simple name of a superclass matches; under PARENT only the full
		// name matches, and SIMPLE ignores superclasses.
		assertTrue(CReflection.isClass(ArrayList.class, "AbstractList", null));
		// The simple name of the List interface gives false here, although List.class gives true
		// under PARENT below.
		assertFalse(CReflection.isClass(ArrayList.class, "List", ClassCompare.SIMPLE_AND_PARENT));
		assertTrue(CReflection.isClass(ArrayList.class, "java.util.AbstractList", ClassCompare.PARENT));
		assertFalse(CReflection.isClass(ArrayList.class, "AbstractList", ClassCompare.PARENT));
		assertFalse(CReflection.isClass(ArrayList.class, "AbstractList", ClassCompare.SIMPLE));
		assertTrue(CReflection.isClass(ArrayList.class, List.class, ClassCompare.PARENT));
		// EXACT needs the class itself, not a superclass, and a null class is never matched.
		assertFalse(CReflection.isClass(ArrayList.class, AbstractList.class, ClassCompare.EXACT));
		assertFalse(CReflection.isClass(ArrayList.class, null, null));
	}

	@Test
	void fieldsAndMethodsPreferTheExpectedClass() throws Exception {
		Child child = new Child();
		assertEquals("child", CReflection.<String>getField(child, "secret", null, null, null));
		// String and Parent name the expected type and declaring class, which picks Parent's
		// secret; Nothing matches no class, so the next lookup falls back to Child's own secret.
		assertEquals("parent", CReflection.<String>getField(child, "secret", "String", "Parent", null));
		assertEquals("child", CReflection.<String>getField(child, "secret", String.class, "Nothing", null));
		CReflection.setField(child, "count", int.class, null, ClassCompare.EXACT, 5);
		assertEquals(5, child.count);
		// Parameter types may be given as names or as classes; with no class given Child's private
		// who is called, and with Parent.class Parent's is called.
		assertEquals("child x", CReflection.invokeMethod(child, "who", null, new Object[] { "String" }, null, new Object[] { "x" }));
		assertEquals("parent x", CReflection.invokeMethod(child, "who", Parent.class, new Object[] { String.class }, null, new Object[] { "x" }));
	}

	@Test
	void missingMembersAndThrownExceptionsAreReported() {
		Child child = new Child();
		// No secret field has type Integer and greet takes a String, so neither lookup matches; an
		// exception thrown inside the called method comes back wrapped, with the thrown exception
		// kept.
		assertThrows(CoreNotFound.class, () -> CReflection.getField(child, "secret", Integer.class, null, null));
		assertThrows(CoreNotFound.class, () -> CReflection.invokeMethod(child, "greet", null, new Object[0], null, new Object[0]));
		CoreInnerException e = assertThrows(CoreInnerException.class, () -> CReflection.invokeMethod(child, "fail", null, new Object[0], null, new Object[0]));
		assertInstanceOf(IllegalStateException.class, e.getThrownException());
		// count is an int, so a String and also null are both refused with ClassCastException.
		assertThrows(ClassCastException.class, () -> CReflection.setField(child, "count", null, null, null, "text"));
		assertThrows(ClassCastException.class, () -> CReflection.setField(child, "count", null, null, null, null));
	}

	@Test
	void getAllMethodsKeepsOnlyTheMostDerivedOverride() {
		List<String> found = new ArrayList<>();
		for (Method m : CReflection.getAllMethods(Child.class)) {
			// && binds tighter than ||, so bridge methods are skipped only for compareTo; Child's
			// compareTo(Object) bridge is left out, and none of Parent's overridden versions
			// remain.
			if (m.getName().equals("greet") || m.getName().equals("tag") || m.getName().equals("compareTo") && !m.isBridge())
				found.add(m.getDeclaringClass().getSimpleName() + "." + m.getName());
		}
		found.sort(null);
		assertEquals(List.of("Child.compareTo", "Child.greet", "Child.tag"), found);
	}

	/**
	 * Both this method and the test belong to ReflectionTest, so the test holds whichever of the
	 * two frames depth 0 names.
	 */
	static Class<?> caller() {
		return CUnsafe.getCallingClass(0);
	}

	@Test
	void getCallingClassGivesTheCallersClass() {
		assertEquals(ReflectionTest.class, caller());
	}
}
