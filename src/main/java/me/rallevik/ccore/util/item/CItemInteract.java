/*
 * Maps an inventory click type, plus a hotbar number for number keys, to a named interaction with
 * readable instruction text. getFrom finds the constant for a click, the is and get methods
 * classify it, and asInstruction gives the text that CItemStyle turns into lore.
 */
package me.rallevik.ccore.util.item;

import org.bukkit.event.inventory.ClickType;

public enum CItemInteract {

	Leftclick(ClickType.LEFT, -1, "Leftclick"),
	Rightclick(ClickType.RIGHT, -1, "Rightclick"),
	ShiftLeftclick(ClickType.SHIFT_LEFT, -1, "Shift+Leftclick"),
	Shiftrightclick(ClickType.SHIFT_RIGHT, -1, "Shift+Rightclick"),
	Doubleclick(ClickType.DOUBLE_CLICK, -1, "Doubleclick"),
	QClick(ClickType.DROP, -1, "Press Q"),
	CtrlQClick(ClickType.CONTROL_DROP, -1, "Press Ctrl+Q"),
	
	Numberclick1(ClickType.NUMBER_KEY, 1, "Press 1"),
	Numberclick2(ClickType.NUMBER_KEY, 2, "Press 2"),
	Numberclick3(ClickType.NUMBER_KEY, 3, "Press 3"),
	Numberclick4(ClickType.NUMBER_KEY, 4, "Press 4"),
	Numberclick5(ClickType.NUMBER_KEY, 5, "Press 5"),
	Numberclick6(ClickType.NUMBER_KEY, 6, "Press 6"),
	Numberclick7(ClickType.NUMBER_KEY, 7, "Press 7"),
	Numberclick8(ClickType.NUMBER_KEY, 8, "Press 8"),
	Numberclick9(ClickType.NUMBER_KEY, 9, "Press 9"),
	
	;
	
	private final String name;
	private final ClickType click;
	/**
	 * Number key 1 to 9 for the number entries and -1 for every other entry, which getNumber also
	 * returns.
	 */
	private final int hotbar;
	
	private CItemInteract(ClickType click, int hotbar, String name) {
		this.name = name;
		this.click = click;
		this.hotbar = hotbar;
	}

	public final boolean isQ() {
		return this.click == ClickType.DROP || this.click == ClickType.CONTROL_DROP;
	}
	
	public final boolean isDouble() {
		return this.click == ClickType.DOUBLE_CLICK;
	}
	
	public final boolean isLeft() {
		return this.click == ClickType.LEFT || this.click == ClickType.SHIFT_LEFT;
	}
	
	public final boolean isRight() {
		return this.click == ClickType.RIGHT || this.click == ClickType.SHIFT_RIGHT;
	}
	
	public final boolean isNumber() {
		return this.click == ClickType.NUMBER_KEY;
	}
	
	public final boolean getShift() {
		return this.click == ClickType.SHIFT_LEFT || this.click == ClickType.SHIFT_RIGHT;
	}
	
	public final boolean getCtrl() {
		return this.click == ClickType.CONTROL_DROP;
	}
	
	public final int getNumber() {
		return this.hotbar;
	}

	public String asInstruction() {
		return this.name;
	}
	
	@Override
	public String toString() {
		return asInstruction();
	}
	
	/**
	 * Returns the first constant in declaration order whose click type matches and whose number is
	 * -1 or equals the shifted hotbar, or null when no constant uses that click type.
	 */
	public static CItemInteract getFrom(ClickType click, int hotbar) {
		// hotbar slots are zero-based, the number keys start at 1
		hotbar++;
		for (CItemInteract interact : values()) {
			if (interact.click != click) continue;
			// For example, NUMBER_KEY with hotbar 2 becomes 3, skips Numberclick1 and Numberclick2
			// and returns Numberclick3, while LEFT matches Leftclick whatever the hotbar.
			if (interact.hotbar != -1 && interact.hotbar != hotbar) continue;
			return interact;
		}
		return null;
	}
	
}
