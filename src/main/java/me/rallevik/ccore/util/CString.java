package me.rallevik.ccore.util;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.Validate;
import org.bukkit.ChatColor;

public final class CString {

	/**
	 * Prefixes a message, handling chatcolor
	 * 
	 * @param prefix
	 *            the prefix
	 * @param message
	 *            the message
	 * @return the final string
	 */
	public static String prefix(String prefix, String message) {
		StringBuilder builder = new StringBuilder();
		// A null or empty prefix returns the message unchanged, even a null message.
		if (prefix == null || prefix.length() == 0)
			return message;
		if (message.length() >= 2 && message.charAt(0) == ChatColor.COLOR_CHAR)
			builder.append(message, 0, 2).append(prefix).append(' ').append(message);
		else
			builder.append(prefix).append(' ').append(message);
		return builder.toString();
	}

	/**
	 * Connects an array into a string, with the glue between the elements
	 * 
	 * @param glue
	 *            the string between the elements
	 * @param objects
	 *            the array
	 * @return the connected string
	 */
	public static String connect(String glue, Object... objects) {
		// A null array is rejected, but null elements are appended as "null". Example: connect(",
		// ", 1, 2, 3) gives "1, 2, 3".
		Validate.notNull(objects);
		if (objects.length <= 0)
			return "";
		StringBuilder builder = new StringBuilder();
		builder.append(objects[0]);
		// The pre-increment starts at index 1, because element 0 was appended without glue.
		for (int i = 0; ++i < objects.length;)
			builder.append(glue).append(objects[i]);
		return builder.toString();
	}

	/**
	 * Connects a collection into a string, with the glue between the elements
	 * 
	 * @param glue
	 *            the string between the elements
	 * @param objects
	 *            the collection
	 * @return the connected string
	 */
	public static String connect(String glue, Collection<?> objects) {
		Validate.notNull(objects);
		if (objects.size() <= 0)
			return "";
		StringBuilder builder = new StringBuilder();
		Iterator<?> iterator = objects.iterator();
		if (iterator.hasNext())
			builder.append(iterator.next());
		while (iterator.hasNext())
			builder.append(glue).append(iterator.next());
		return builder.toString();
	}



}
