/*
 * Checks the order in which CEvent.invoke runs a listener's @CEventHandler methods and fields. Log
 * is an event that records each call in a shared list. The listeners are nested classes whose
 * handlers only add to that list, set the return value, exchange the event or cancel it. The
 * expected lists fix the order: LOCAL handlers from base class to subclass, then plain handlers by
 * falling priority, then LOCAL_DESCENDING handlers from subclass to base.
 */
package me.rallevik.ccore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import me.rallevik.ccore.util.event.CEvent;
import me.rallevik.ccore.util.event.CEventFinal;
import me.rallevik.ccore.util.event.CEventHandler;
import me.rallevik.ccore.util.event.CEventListener;
import me.rallevik.ccore.util.event.CEventMode;

import org.junit.jupiter.api.Test;

/** The CEvent system: order of modes and priorities, exact, exchange, cancel and field handlers. */
class EventTest {
	static class Log extends CEvent<String> {
		final List<String> calls;

		Log(List<String> calls) {
			this.calls = calls;
		}

		void add(String call) {
			// For a SubLog the entry ends in its simple name, as in "sub local SubLog", so the
			// lists show which event each handler received.
			calls.add(call + (getClass() == Log.class ? "" : " " + getClass().getSimpleName()));
		}
	}

	static class SubLog extends Log {
		SubLog(List<String> calls) {
			super(calls);
		}
	}

	static class Base implements CEventListener {
		@CEventHandler(mode = CEventMode.LOCAL_DESCENDING)
		private void baseDescending(Log e) {
			e.add("base descending");
		}

		@CEventHandler(mode = CEventMode.LOCAL)
		private void baseLocal(Log e) {
			e.add("base local");
		}

		@CEventHandler(priority = 1)
		private void baseNormal(Log e) {
			e.add("base normal 1");
		}
	}

	static class Sub extends Base {
		@CEventHandler(mode = CEventMode.LOCAL_DESCENDING)
		private void subDescending(Log e) {
			e.add("sub descending");
		}

		@CEventHandler(mode = CEventMode.LOCAL)
		private void subLocal(Log e) {
			e.add("sub local");
		}

		@CEventHandler(priority = 5)
		private void subNormal(Log e) {
			e.add("sub normal 5");
		}

		/**
		 * Runs only for an event whose class is exactly Log, which is why it is missing from the
		 * SubLog run; at priority -3 it comes after the priority 5 and 1 handlers.
		 */
		@CEventHandler(exact = true, priority = -3)
		private void exact(Log e) {
			e.add("exact");
		}
	}

	@Test
	void handlersRunByModeClassAndPriority() {
		List<String> calls = new ArrayList<>();
		new Log(calls).invoke(new Sub());
		assertEquals(List.of("base local", "sub local", "sub normal 5", "base normal 1", "exact", "sub descending", "base descending"), calls);
		calls.clear();
		new SubLog(calls).invoke(new Sub());
		assertEquals(List.of("base local SubLog", "sub local SubLog", "sub normal 5 SubLog", "base normal 1 SubLog", "sub descending SubLog",
				"base descending SubLog"), calls);
	}

	static class Changer implements CEventListener {
		@CEventHandler(mode = CEventMode.LOCAL)
		private void swap(Log e) {
			e.add("swap");
			e.setReturn("old");
			// Only the first Log is exchanged; the SubLog that replaces it fails this check, so it
			// is not swapped again.
			if (e.getClass() == Log.class) e.exchange(new SubLog(e.calls));
		}

		@CEventHandler
		private void seen(Log e) {
			e.add("seen");
			e.setReturn("new");
		}

		/**
		 * Priority 1 puts this handler ahead of after, whose priority is 0, so the cancel stops
		 * the run before after is reached, and invoke returns the last value set, new.
		 */
		@CEventHandler(mode = CEventMode.LOCAL_DESCENDING, priority = 1)
		private void stop(Log e) {
			e.add("stop");
			e.cancel();
		}

		@CEventHandler(mode = CEventMode.LOCAL_DESCENDING)
		private void after(Log e) {
			e.add("after");
		}
	}

	@Test
	void anExchangedEventGoesOnFromTheSameHandlerAndACancelledOneStops() {
		List<String> calls = new ArrayList<>();
		assertEquals("new", new Log(calls).invoke(new Changer()));
		assertEquals(List.of("swap", "seen SubLog", "stop SubLog"), calls);
	}

	static class Final extends CEventFinal<String> {
	}

	@Test
	void finalEventsCanBeNeitherExchangedNorCancelled() {
		assertThrows(UnsupportedOperationException.class, () -> new Final().cancel());
		assertThrows(UnsupportedOperationException.class, () -> new Final().exchange(new Final()));
	}

	static class Part implements CEventListener {
		final String name;

		Part(String name) {
			this.name = name;
		}

		@CEventHandler
		private void part(Log e) {
			e.add("part " + name);
		}
	}

	static class Whole implements CEventListener {
		@CEventHandler(mode = CEventMode.LOCAL)
		final List<Object> list = List.of(new Part("a"), "no listener", new Part("b"));
		@CEventHandler(priority = 1)
		final Part[] array = { new Part("c") };
		@CEventHandler(mode = CEventMode.LOCAL_DESCENDING)
		final Part single = new Part("d");

		@CEventHandler
		private void own(Log e) {
			e.add("own");
		}
	}

	@Test
	void fieldHandlersHandTheEventToTheListenersTheyHold() {
		List<String> calls = new ArrayList<>();
		new Log(calls).invoke(new Whole());
		assertEquals(List.of("part a", "part b", "part c", "own", "part d"), calls);
	}
}
