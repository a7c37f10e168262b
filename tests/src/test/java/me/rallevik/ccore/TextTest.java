/*
 * Checks CText templates, CPropertyHandler path lookup and CLanguageHandler field binding through
 * their public results. Placeholders take values from a map by key, from a string array by index,
 * or from a CPropertyHolder through its annotated fields and methods. The language test registers
 * a class of annotated static fields, rewrites them with setLanguage, then clears them again.
 */
package me.rallevik.ccore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import me.rallevik.ccore.util.language.CLanguage;
import me.rallevik.ccore.util.language.CLanguageHandler;
import me.rallevik.ccore.util.language.CText;
import me.rallevik.ccore.util.property.CProperty;
import me.rallevik.ccore.util.property.CPropertyHandler;
import me.rallevik.ccore.util.property.CPropertyHolder;

import org.junit.jupiter.api.Test;

/** Text templates, property paths and language fields. */
class TextTest {
	/**
	 * Both a field and a no-argument method serve as properties; name() gives "leaf" when child is
	 * unset and "root" otherwise, which lets the path test tell which Holder answered.
	 */
	static class Holder implements CPropertyHolder {
		@CProperty("Count")
		int count = 3;
		@CProperty("child")
		Holder child;

		@CProperty("Name")
		String name() {
			return child == null ? "leaf" : "root";
		}
	}

	@Test
	void textTakesPropertiesFromMapsArraysAndHolders() {
		// The third placeholder chooses the noun: with count 1 the "=1" branch yields "item", and
		// any other value falls to the bare "?items" default, as the Holder case with count 3
		// shows.
		CText text = new CText("{name} has {count} {count =1?item ?items}");
		assertEquals("Sam has 1 item", text.parse(Map.of("name", "Sam", "count", 1)));
		assertEquals("leaf has 3 items", text.parse(new Holder()));
		// Index 2 is past the two-element array and prints as "null" instead of failing.
		assertEquals("a-b-null", new CText("{0}-{1}-{2}").parse(new String[] { "a", "b" }));
		// With no source every placeholder prints "null", and null fails "=1", so the default
		// "items" is taken.
		assertEquals("null has null items", text.parse());
	}

	@Test
	void conditionsCompareNumbersAndTextInOrderAndNest() {
		// Branches are tried left to right and the first true one wins; the inner "?lots" default
		// applies only inside the nested block.
		CText text = new CText("{n <0?negative =0?zero >9?{big =yes?'so many' ?lots} ?some}");
		assertEquals("negative", text.parse(Map.of("n", -1)));
		// A missing n still reaches "zero", so an absent value is expected to compare as equal to
		// 0.
		assertEquals("zero", text.parse(Map.of()));
		// "5" given as text is read as a number: not below 0, not 0, not above 9, so the outer
		// default "some" is taken.
		assertEquals("some", text.parse(Map.of("n", "5")));
		assertEquals("so many", text.parse(Map.of("n", 10, "big", "yes")));
		// 10.5 is above 9, but big is missing, so the nested equality fails and "lots" is taken.
		assertEquals("lots", text.parse(Map.of("n", 10.5)));
		assertEquals("nested", new CText("{n =1?one ? {m}}").parse(Map.of("m", "nested")));
		// "many" is no number, so every numeric comparison fails and the default is taken.
		assertEquals("some", text.parse(Map.of("n", "many")));
		CText equal = new CText("{s =5?five =abc?\"it's abc\"}");
		// "5.00" equals 5 as a number, so "=5" matches although the text differs.
		assertEquals("five", equal.parse(Map.of("s", "5.00")));
		assertEquals("it's abc", equal.parse(Map.of("s", "abc")));
		// "abcd" matches neither branch and there is no default, so the result is empty.
		assertEquals("", equal.parse(Map.of("s", "abcd")));
	}

	@Test
	void faultsInATemplateAreWrittenIntoTheText() {
		// Faults do not throw: each is written in braces in place of its block, and text before it
		// is kept.
		assertEquals("a {BRACKET NOT CLOSED}", new CText("a {b =1?c").parse());
		assertEquals("{NO '?' AFTER CONDITION}", new CText("{b =1 c}").parse());
		assertEquals("{'x' IS NO NUMBER}", new CText("{b <x?c}").parse());
		assertEquals("{'!' IS NO MODIFIER}", new CText("{b !}").parse());
		assertEquals("{NO INSTRUCTIONS}", new CText("{ }").parse());
	}

	@Test
	void asStringWritesTheTemplateBack() {
		// On the way back numbers gain ".0", bare words get single quotes, and a value holding an
		// apostrophe keeps its double quotes.
		assertEquals("Hi {name}, {n =5.0?'five' <2.0?\"it's low\" ?'other'}!", new CText("Hi {name}, {n =5?five <2?\"it's low\" ?other}!").asString());
	}

	@Test
	void propertyPathsGoThroughHoldersWithDefaultsOnlyForTheFirstName() {
		Holder root = new Holder();
		root.child = new Holder();
		// The first name matches case-insensitively ("CHILD" finds "child"); "name" is then read
		// on the child Holder, whose own child is null, so it gives "leaf".
		assertEquals("leaf", CPropertyHandler.getProperty(root, "CHILD", "name"));
		assertEquals(3, CPropertyHandler.getProperty(root, "child", "count"));
		// Once a step yields a value that is not a holder (the int count), any further name gives
		// null.
		assertNull(CPropertyHandler.getProperty(root, "count", "name"));
		HashMap<String, Object> defaults = new HashMap<>(Map.of("missing", "default"));
		// The defaults map is consulted for the first name, which also matches its lowercase key
		// case-insensitively.
		assertEquals("default", CPropertyHandler.getProperty(root, defaults, "Missing"));
		// The same key after a step through child finds nothing, because defaults are used only
		// for the first name.
		assertNull(CPropertyHandler.getProperty(root, defaults, "child", "missing"));
	}

	/**
	 * Only word and line are expected to change: FIXED is final, notStatic is an instance field
	 * and number is neither String nor CText, and the test checks that all three keep their
	 * values.
	 */
	static class Fields {
		@CLanguage("word")
		static String word = "Hello";
		@CLanguage("line")
		static CText line = new CText("{0}!");
		@CLanguage("word")
		static final String FIXED = "fixed";
		@CLanguage("word")
		String notStatic = "instance";
		@CLanguage("word")
		static Integer number = 1;
	}

	@Test
	void languageRewritesStringAndTextFieldsAndRestoresDefaults() {
		CLanguageHandler language = new CLanguageHandler();
		language.register(Fields.class);
		// Taken before any value is set; it later follows the "line" text and falls back to
		// "unset" once that text is cleared.
		CText bound = language.getLanguageAsCText("line", "unset");
		// Keys match case-insensitively, so "Word" updates the field annotated "word".
		language.setLanguage("Word", "Hej");
		language.setLanguage("line", "{0}?");
		assertEquals("Hej", Fields.word);
		assertEquals("a?", Fields.line.parse(new String[] { "a" }));
		assertEquals("{0}?", bound.asString());
		assertEquals("fixed/instance/1", Fields.FIXED + "/" + new Fields().notStatic + "/" + Fields.number);
		// Setting null puts each field back to the value it held when the class was registered.
		language.setLanguage("word", null);
		language.setLanguage("line", null);
		assertEquals("Hello", Fields.word);
		assertEquals("a!", Fields.line.parse(new String[] { "a" }));
		assertEquals("unset", bound.parse());
	}
}
