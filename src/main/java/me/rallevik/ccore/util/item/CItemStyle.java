/*
 * Supplies the look of menu items: coloured block buttons, back and close buttons, page paper and
 * tags, and the grey italic lore lines that tell how to interact with an item. Subclasses restyle
 * by overriding the non-final getters, while the final methods keep the conversion path fixed: an
 * interaction becomes text through interactionAsText or the enum's own text, instructionAsLore
 * formats it, and the line is appended to the item's lore. A style is its own provider, so it can
 * be handed wherever a CItemStyleProvider is expected.
 */
package me.rallevik.ccore.util.item;

import java.util.ArrayList;
import java.util.List;

import me.rallevik.ccore.util.CBukkit;
import me.rallevik.ccore.util.task.menu.item.CItemInfoPage;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public abstract class CItemStyle implements CItemStyleProvider {

	public ItemStack getRedButton(String name, String ... lore) {
		return CBukkit.setNameAndLore(new ItemStack(Material.REDSTONE_BLOCK), ChatColor.DARK_RED + name, lore);
	}
	
	public ItemStack getYellowButton(String name, String ... lore) {
		return CBukkit.setNameAndLore(new ItemStack(Material.GOLD_BLOCK), ChatColor.GOLD + name, lore);
	}
	
	public ItemStack getGreenButton(String name, String ... lore) {
		return CBukkit.setNameAndLore(new ItemStack(Material.EMERALD_BLOCK), ChatColor.GREEN + name, lore);
	}
	
	public ItemStack getBack(String to) {
		String name = ChatColor.DARK_RED + "Back to '" + ChatColor.YELLOW + ChatColor.ITALIC + to + ChatColor.DARK_RED + "'";
		return getRedButton(name);
	}
	
	public ItemStack getClose() {
		String name = ChatColor.RED + "Close";
		return getRedButton(name);
	}
	
	public ItemStack getNextPage(CItemInfoPage info) {
		return CBukkit.setNameAndLore(new ItemStack(Material.PAPER), ChatColor.BLUE + "Next Page", "<" + info.getTargetPage() + ">");
	}
	
	public ItemStack getPreviousPage(CItemInfoPage info) {
		return CBukkit.setNameAndLore(new ItemStack(Material.PAPER), ChatColor.BLUE + "Previous Page", "<" + info.getTargetPage() + ">");
	}
	
	public ItemStack getPage(CItemInfoPage info) {
		int page = info.getCurrentPage();
		int maxPage = info.getMaxPage();
		String lore;
		// A max page of -1 shows only the current page, as "<3>"; otherwise the lore reads like "3
		// of 7".
		if (maxPage == -1) lore = "<" + page + ">";
		else lore = page + " of " + maxPage;
		// The stack size mirrors the page, so page 5 shows 5 items, but a page below 1 or above 64
		// falls back to a single item.
		return CBukkit.setNameAndLore(new ItemStack(Material.NAME_TAG, page < 1 || page > 64 ? 1 : page), ChatColor.DARK_BLUE + "Page", lore);
	}
	
	/**
	 * Checks next, then previous, then indicator, and gives null when the info is none of them.
	 */
	public final ItemStack createPage(CItemInfoPage info) {
		if (info.isNextPage()) return getNextPage(info);
		if (info.isPreviousPage()) return getPreviousPage(info);
		if (info.isPageIndicator()) return getPage(info);
		return null;
	}
	
	public String instructionAsLore(String instruction) {
		return ChatColor.GRAY + "" + ChatColor.ITALIC + instruction;
	}
	
	/**
	 * Returning null here makes convertToInstruction use the enum's own instruction text.
	 */
	public String interactionAsText(CItemInteract interaction) {
		return null;
	}
	
	public final String convertToInstruction(CItemInteract instruction) {
		if (instruction == null) return null;
		String s = interactionAsText(instruction);
		if (s == null) s = instruction.asInstruction();
		return s;
	}
	
	public final ItemStack addInstruction(ItemStack item, String instruction) {
		if (item == null) return item;
		if (instruction == null) return item;
		instruction = instructionAsLore(instruction);
		CBukkit.addLore(item, instruction);
		return item;
	}
	
	public final ItemStack addInstruction(ItemStack item, CItemInteract instructions) {
		return addInstruction(item, convertToInstruction(instructions));
	}
	
	public final ItemStack addInstructions(ItemStack item, String ... instruction) {
		if (item == null) return item;
		if (instruction == null) return item;
		List<String> lore = new ArrayList<String>(instruction.length);
		// The list is sized to the input; null entries and those the style turns into null are dropped.
		for (String s : instruction) if (s != null && (s = instructionAsLore(s)) != null) lore.add(s);
		CBukkit.addLore(item, lore);
		return item;
	}
	
	/**
	 * Null interactions convert to null and are then dropped by the String overload.
	 */
	public final ItemStack addInstructions(ItemStack item, CItemInteract ... instructions) {
		String[] s = new String[instructions.length];
		for (int j = 0; j < instructions.length; j++) s[j] = convertToInstruction(instructions[j]);
		return addInstructions(item, s);
	}
	
	@Override
	public final CItemStyle getItemStyle() {
		return this;
	}
	
}
