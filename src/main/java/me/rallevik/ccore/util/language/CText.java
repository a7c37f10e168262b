/*
 * Compiles a template text into parse components and renders them against an argument, either as a
 * string or as a message to a command sender. The components are literal text, {name} lookups, and
 * {name cond?value ...} branches in which the first matching condition picks the output.
 * ParseReader builds the components and reports syntax errors as literal text in braces instead of
 * throwing. Every render first goes through check(). When a language handler is set and reports a
 * change since the stored stamp, check() recompiles from the handler's text for this name, or from
 * the default text. Names are read by index from an array argument, by key from a map, or through
 * CPropertyHandler from a property holder.
 */
package me.rallevik.ccore.util.language;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Map;

import me.rallevik.ccore.util.property.CPropertyHandler;
import me.rallevik.ccore.util.property.CPropertyHolder;

import org.bukkit.command.CommandSender;

public class CText {
	/**
	 * Null for texts built from a fixed string; then check never recompiles, and the components
	 * compiled in the constructor stay.
	 */
	private CLanguageHandler handler;
	private String name;
	private String defaultText;
	/**
	 * Handler stamp taken at the last recompile; -1 until check first recompiles.
	 */
	private long stamp;

	/**
	 * Sum of the components' expected lengths, used only as the starting capacity of the result
	 * builder.
	 */
	private int expectedLength = 0;
	private ParseComponent[] components;

	/**
	 * creates a text instance without a language handler, the text is compiled once
	 *
	 * @param text the text to compile
	 */
	public CText(String text) {
		this.handler = null;
		compile(text);
	}

	/**
	 * Leaves components null; check builds them on the first parse or asString, from the handler's
	 * text for the upper-cased name or else from defaultText.
	 */
	public CText(CLanguageHandler handler, String name, String defaultText) {
		this.handler = handler;
		this.name = name.toUpperCase();
		this.defaultText = defaultText;
		this.stamp = -1;
		this.components = null;
	}

	public void sendAsMessage(CommandSender sender) {
		sender.sendMessage(parse());
	}

	public void sendAsMessage(CommandSender sender, Map<String, ?> arguments) {
		sender.sendMessage(parse(arguments));
	}

	public <T> void sendAsMessage(CommandSender sender, T[] arguments) {
		sender.sendMessage(parse(arguments));
	}

	public void sendAsMessage(CommandSender sender, CPropertyHolder arguments) {
		sender.sendMessage(parse(arguments));
	}

	public String parse() {
		return parseArg(null);
	}

	public String parse(Map<String, ?> arguments) {
		return parseArg(arguments);
	}

	public <T> String parse(T[] arguments) {
		return parseArg(arguments);
	}

	public String parse(CPropertyHolder arguments) {
		return parseArg(arguments);
	}

	/**
	 * The argument may be null, an array, a Map or a CPropertyHolder; getProperty decides on each
	 * lookup how to read it.
	 */
	private String parseArg(Object argument) {
		check();

		StringBuilder b = new StringBuilder(expectedLength);
		for (ParseComponent c : components) {
			c.append(b, this, argument);
		}

		return b.toString();
	}

	// checks for a new language and compiles it if it has been loaded
	private synchronized void check() {
		// Recompiles only when the handler reports a change since the stored stamp, and stores the
		// new stamp before compiling.
		if (handler != null && handler.wasChanged(stamp)) {
			stamp = handler.getStamp();
			if (handler.isLanguageSet(name)) {
				compile(handler.getLanguage(name));
			} else {
				compile(defaultText);
			}
		}
	}

	/**
	 * Reads components until the reader returns null at the end of the text, then replaces the
	 * component array in one assignment.
	 */
	private void compile(String text) {
		ParseReader reader = new ParseReader(text);
		ArrayList<ParseComponent> list = new ArrayList<>();
		ParseComponent com;
		while ((com = reader.nextComponent()) != null) {
			list.add(com);
		}

		this.components = list.toArray(new ParseComponent[list.size()]);

		expectedLength = 0;
		for (ParseComponent co : components) {
			expectedLength += co.getExpectedLength();
		}
	}

	/**
	 * For an array the name must be a decimal index: "1" on {"a","b"} gives "b", while "2", "-1"
	 * or "x" give null. A Map is read by key, and a null or unsupported argument gives null.
	 */
	private Object getProperty(String name, Object argument) {
		if (argument == null) {
			return null;
		} else if (argument.getClass().isArray()) {
			try {
				int i = Integer.valueOf(name);
				if (i < 0 || i >= Array.getLength(argument)) {
					return null;
				} else {
					return Array.get(argument, i);
				}
			} catch (NumberFormatException e) {
				return null;
			}
		} else if (argument instanceof Map) {
			return ((Map) argument).get(name);
		} else if (argument instanceof CPropertyHolder) {
			return CPropertyHandler.getProperty((CPropertyHolder) argument, name);
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		return parse();
	}

	/**
	 * builds the text back from its compiled components after a language check
	 *
	 * @return the unparsed text
	 */
	public String asString() {
		check();
		StringBuilder b = new StringBuilder();
		// Each component writes its source form, so numbers in conditions come back in double
		// form, e.g. =1 as =1.0.
		for (ParseComponent c : components) {
			b.append(c.toString());
		}

		return b.toString();
	}

	private static abstract class Condition {
		/**
		 * ParseCondition appends a non-null result and moves on to the next branch; every
		 * condition shown keeps the null default.
		 */
		public String errorAppend(Object o) { return null; }; //if severe error, returns string to append to result, else null
		public abstract boolean isTrue(Object o);
	}

	/**
	 * Written by a bare '?' branch; since it matches anything, it acts as the fallback when placed
	 * last.
	 */
	private static class ConditionTrue extends Condition {
		@Override
		public boolean isTrue(Object o) { return true; }

		@Override
		public String toString() { return ""; }
	}

	private static class ConditionEqualsStr extends Condition {
		private String compare;

		public ConditionEqualsStr(String compare) {
			this.compare = compare;
		}

		@Override
		public boolean isTrue(Object o) {
			// A null property compares as the text null, so =null matches a missing value.
			return compare.equals(o == null ? "null" : o.toString());
		}

		@Override
		public String toString() {
			// Values are written in quotes because the reader takes an unquoted value as one word
			// only. Quotes have no escape, so a value holding a single quote goes in double
			// quotes, and a value holding both kinds has its double quotes turned into single
			// ones.
			String t = compare;
			if (t.contains("'")) {
				if (t.contains("\"")) {
					t = t.replaceAll("\"", "'");
				}
				t = '"' + t + '"';
			} else {
				t = '\'' + t + '\'';
			}
			return "=" + t;
		}
	}

	private static class ConditionEqualsNum extends Condition {
		private double compare;

		public ConditionEqualsNum(double compare) {
			this.compare = compare;
		}

		@Override
		public boolean isTrue(Object o) {
			// Numbers compare by their double value, null counts as 0, and other values are parsed
			// from their text; e.g. "5" matches =5, while "five" fails the test.
			double d;
			if (o instanceof Number) {
				d = ((Number) o).doubleValue();
			} else if (o == null) {
				d = 0.0;
			} else {
				try {
					d = Double.valueOf(o.toString());
				} catch (NumberFormatException e) {
					return false;
				}
			}

			if (d == compare) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "=" + compare;
		}
	}

	private static class ConditionLess extends Condition {
		private double compare;

		public ConditionLess(double compare) {
			this.compare = compare;
		}

		@Override
		public boolean isTrue(Object o) {
			// Same conversion as ConditionEqualsNum, so a missing property counts as 0 and matches
			// <1.
			double d;
			if (o instanceof Number) {
				d = ((Number) o).doubleValue();
			} else if (o == null) {
				d = 0.0;
			} else {
				try {
					d = Double.valueOf(o.toString());
				} catch (NumberFormatException e) {
					return false;
				}
			}

			if (d < compare) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "<" + compare;
		}
	}

	private static class ConditionGreater extends Condition {
		private double compare;

		public ConditionGreater(double compare) {
			this.compare = compare;
		}

		@Override
		public boolean isTrue(Object o) {
			double d;
			if (o instanceof Number) {
				d = ((Number) o).doubleValue();
			} else if (o == null) {
				d = 0.0;
			} else {
				try {
					d = Double.valueOf(o.toString());
				} catch (NumberFormatException e) {
					return false;
				}
			}

			if (d > compare) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return ">" + compare;
		}
	}

	private static abstract class ParseComponent {
		/**
		 * Estimated output length for sizing the builder; property lookups keep the default 0
		 * because their values are unknown.
		 */
		public int getExpectedLength() { return 0; }
		public abstract void append(StringBuilder b, CText text, Object argument);
	}

	private static class ParseCondition extends ParseComponent {
		private String prop;
		/**
		 * compare[i] guards task[i]; the constructor requires both arrays to have the same length.
		 */
		private Condition[] compare;
		private ParseComponent[] task;

		public ParseCondition(String prop, Condition[] compare, ParseComponent[] task) {
			if (compare.length != task.length) {
				throw new IllegalArgumentException();
			}
			this.prop = prop;
			this.compare = compare;
			this.task = task;
		}

		@Override
		public int getExpectedLength() {
			// minimum of expected length for all possible paths
			int i = task[0].getExpectedLength();
			// Keeps the shortest branch and stops early at 0, since no branch can go lower.
			for (ParseComponent c : task) {
				if (c.getExpectedLength() < i) {
					i = c.getExpectedLength();
				}

				if (i <= 0) {
					return 0;
				}
			}
			return i;
		}

		@Override
		public void append(StringBuilder b, CText text, Object argument) {
			// Conditions test the looked-up property, while errorAppend and nested branches get
			// the whole argument so they can look up other names.
			Object prop = text.getProperty(this.prop, argument);
			// The first branch whose condition holds is rendered and ends the search; if none
			// holds, nothing is appended. E.g. for {count =1?'one' >1?'many' ?'none'} with count
			// 3: 3.0 is not 1.0 but is above 1.0, so many is written. With count missing, 0 fails
			// both tests and the bare ? gives none.
			for (int i = 0; i < compare.length; i++) {
				Condition c = compare[i];
				String e = c.errorAppend(argument);
				if (e == null) {
					if (c.isTrue(prop)) {
						task[i].append(b, text, argument);
						return;
					}
				} else {
					b.append(e);
					continue;
				}
			}
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append('{');
			b.append(prop);
			for (int i = 0; i < compare.length; i++) {
				b.append(' ');
				b.append(compare[i].toString());
				b.append('?');

				// Literal branches are quoted the same way as ConditionEqualsStr values, so the
				// reader takes them back as one value; nested instructions write their own braces.
				boolean s = task[i] instanceof ParseString;
				if (s) {
					String t = task[i].toString();
					if (t.contains("'")) {
						if (t.contains("\"")) {
							t = t.replaceAll("\"", "'");
						}
						b.append('"').append(t).append('"');
					} else {
						b.append('\'').append(t).append('\'');
					}
				} else {
					b.append(task[i].toString());
				}
			}
			b.append('}');

			return b.toString();
		}
	}

	private static class ParseProperty extends ParseComponent {
		private String prop;

		public ParseProperty(String property) {
			prop = property;
		}

		@Override
		public void append(StringBuilder b, CText text, Object argument) {
			Object prop = text.getProperty(this.prop, argument);
			// A null value, from a missing name or an unsupported argument, is written as the text
			// null by StringBuilder.
			b.append(prop);
		}

		@Override
		public String toString() {
			return "{" + prop + "}";
		}
	}

	private static class ParseString extends ParseComponent {
		private String s;

		public ParseString(String s) {
			this.s = s;
		}

		@Override
		public int getExpectedLength() {
			return s.length();
		}

		@Override
		public void append(StringBuilder b, CText text, Object argument) {
			b.append(s);
		}

		@Override
		public String toString() {
			return s;
		}
	}

	private static class ParseReader {
		private String text;
		/**
		 * Index of the next character to read. Right after next reports the end it is
		 * text.length()+1, so that a following back restores text.length().
		 */
		private int loc;

		public ParseReader(String text) {
			this.text = text;
		}

		/**
		 * At the end, loc steps past the length only once, so repeated end reads never push it
		 * further and one back undoes them. E.g. for "ab" at loc 2: next returns -1 with loc 3,
		 * and back gives 2.
		 */
		public int next() {
			if (loc >= text.length()) {
				if (loc == text.length()) {
					loc++;
				}
				return -1;
			} else {
				return text.charAt(loc++);
			}
		}

		public void back() {
			if (loc == 0) {
				throw new IndexOutOfBoundsException();
			}

			loc--;
		}

		/**
		 * Stops on the first non-space and unreads it; at the end, back undoes the extra step next
		 * made.
		 */
		public void skipSpaces() {
			int c;
			while ((c = next()) != -1) {
				if (!Character.isWhitespace(c)) {
					break;
				}
			}
			back();
		}

		// returns null if text ended
		public ParseComponent nextComponent() {
			// test for end (lazy)
			if (next() == -1) {
				return null;
			} else {
				back();
			}

			int start = loc;
			int c = next();
			if (c == '{') {
				return nextInstruction();
			}
			// Literal text runs up to the next '{' or the end, with no escape for a literal brace.
			// E.g. "Hi {name}!" yields "Hi ", then a property, then "!".
			while ((c = next()) != -1) {
				if (c == '{') {
					break;
				}
			}

			// length holds the end index: the '{' position when one was found. loc is then stepped
			// back so the next call starts on that brace.
			int length = c == -1 ? text.length() : loc - 1;
			if (c != -1) {
				loc--;
			}
			return new ParseString(text.substring(start, length));
		}

		/**
		 * Called with loc just after an opening '{'. Finds the matching '}' by counting brace
		 * depth, skipping quoted text so that braces inside quotes don't count, then parses the
		 * content from its start.
		 */
		private ParseComponent nextInstruction() {
			int end = loc; // end of component text
			int c;
			int d = 1;
			while ((c = next()) != -1) {
				if (c == '"' || c == '\'') { // skip quoted text
					char quote = (char) c;
					while ((c = next()) != -1) {
						if (c == quote) {
							break;
						}
					}
				}

				if (c == '{') {
					d++;
				} else if (c == '}') {
					d--;
					if (d == 0) {
						break;
					}
				}
			}
			// If the scan hit the end, back restores text.length() and next returns -1 again;
			// after a closing '}' it rereads that brace instead.
			back();
			if (next() == -1) {
				return new ParseString("{BRACKET NOT CLOSED}");
			}
			// end now points just after the matching '}'.
			int b = end;
			end = loc;
			loc = b; // end = end of property core, loc = start

			try {
				skipSpaces();

				int c1 = next();
				if (c1 == '}') {
					return new ParseString("{NO INSTRUCTIONS}");
				} else {
					back();
				}

				String property = nextWord();
				// E.g. "{#}" starts with a character outside the word set.
				if (property.length() == 0) {
					return new ParseString("{NO PARAMETER NAME}");
				}
				skipSpaces();

				c1 = next();
				if (c1 == '}') {
					return new ParseProperty(property);
				} else {
					back();
				}

				// Only reached when something other than '}' follows the name, so the result has
				// at least one branch or is an error text.
				return nextCondition(property);
			} finally {
				// Whatever branch returns, including the error texts, reading resumes after the
				// matching brace, so the text that follows is still parsed.
				loc = end;
			}
		}

		private ParseComponent nextCondition(String property) {
			skipSpaces();

			ArrayList<Condition> cond = new ArrayList<>();
			ArrayList<ParseComponent> comp = new ArrayList<>();

			while (true) {
				// Branches may be separated by spaces, as toString writes them.
				skipSpaces();
				int c = next();
				// Each branch adds one condition and one task, keeping both lists the same length
				// as ParseCondition requires.
				if (c == '}') {
					return new ParseCondition(property, cond.toArray(new Condition[cond.size()]), comp.toArray(new ParseComponent[comp.size()]));
				} else if (c == '=') {
					String co = nextTextValue();
					skipSpaces();

					c = next();
					if (c != '?') {
						return new ParseString("{NO '?' AFTER CONDITION}");
					}
					skipSpaces();
					try {
						// A value that parses as a number compares numerically, so =1 also matches
						// "1.0"; any other value, e.g. =yes, compares as text.
						double d = Double.valueOf(co);
						cond.add(new ConditionEqualsNum(d));
					} catch (NumberFormatException e) {
						cond.add(new ConditionEqualsStr(co));
					}

					c = next();
					// A branch is a nested instruction or one text value; an unquoted value is a
					// single word, so text with spaces must be quoted.
					if (c == '{') {
						comp.add(nextInstruction());
						continue;
					}
					back();
					String text = nextTextValue();
					comp.add(new ParseString(text));
				} else if (c == '<') {
					String co = nextTextValue();
					skipSpaces();

					c = next();
					if (c != '?') {
						return new ParseString("{NO '?' AFTER CONDITION}");
					}
					skipSpaces();
					try {
						double d = Double.valueOf(co);
						cond.add(new ConditionLess(d));
					} catch (NumberFormatException e) {
						// '<' and '>' need a number; a word such as abc gives an error text.
						return new ParseString("{'" + co + "' IS NO NUMBER}");
					}

					c = next();
					if (c == '{') {
						comp.add(nextInstruction());
						continue;
					}
					back();
					String text = nextTextValue();
					comp.add(new ParseString(text));
				} else if (c == '>') {
					String co = nextTextValue();
					skipSpaces();

					c = next();
					if (c != '?') {
						return new ParseString("{NO '?' AFTER CONDITION}");
					}
					skipSpaces();
					try {
						double d = Double.valueOf(co);
						cond.add(new ConditionGreater(d));
					} catch (NumberFormatException e) {
						return new ParseString("{'" + co + "' IS NO NUMBER}");
					}

					c = next();
					if (c == '{') {
						comp.add(nextInstruction());
						continue;
					}
					back();
					String text = nextTextValue();
					comp.add(new ParseString(text));
				} else if (c == '?') {
					// A bare '?' always matches, so branches after it are never rendered.
					cond.add(new ConditionTrue());
					skipSpaces();

					c = next();
					if (c == '{') {
						comp.add(nextInstruction());
						continue;
					}
					back();
					String text = nextTextValue();
					comp.add(new ParseString(text));
				} else {
					// Any other character ends parsing with an error text; the finally in
					// nextInstruction still moves on past the closing brace.
					return new ParseString("{'" + (char) c + "' IS NO MODIFIER}");
				}
			}
		}

		/**
		 * Reads letters, digits, '.', '_' and '-' after skipping spaces; e.g. "player.name =x"
		 * gives player.name.
		 */
		private String nextWord() {
			skipSpaces();

			int start = loc;
			int c;
			while ((c = next()) != -1) {
				if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-')) {
					break;
				}
			}

			// loc - 1 excludes the character that stopped the scan, and back unreads it. At the
			// end, loc - 1 is text.length() because next oversteps once.
			String name = text.substring(start, loc - 1);
			back();
			return name;
		}

		/**
		 * A quoted value ends at the same quote character, with no escape, and its quotes are left
		 * out: 'it is' gives it is. An unquoted value is read as a single word.
		 */
		private String nextTextValue() {
			skipSpaces();

			int start = loc;
			int c = next();
			if (c == '"' || c == '\'') { // quoted value
				char quote = (char) c;
				start = loc;
				while ((c = next()) != -1) {
					if (c == quote) {
						break;
					}
				}

				// Without a closing quote, the value runs to the end of the text.
				String name = text.substring(start, loc - 1);
				return name;
			} else {
				back();
				return nextWord();
			}
		}
	}
}
