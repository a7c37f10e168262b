// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit;

public enum ChatColor {
	DARK_BLUE('1'),
	DARK_RED('4'),
	GOLD('6'),
	GRAY('7'),
	BLUE('9'),
	GREEN('a'),
	RED('c'),
	YELLOW('e'),
	ITALIC('o'),
	RESET('r');

	public static final char COLOR_CHAR = '\u00A7';

	private final String code;

	private ChatColor(char code) {
		this.code = new String(new char[] { COLOR_CHAR, code });
	}

	@Override
	public String toString() {
		return code;
	}

	/** The text without any colour or format code. */
	public static String stripColor(String input) {
		return input == null ? null : input.replaceAll(COLOR_CHAR + "[0-9a-fk-orA-FK-OR]", "");
	}
}
