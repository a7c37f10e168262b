/*
 * Static helpers over the Bukkit API. They create titled inventories, read the online players
 * whether the server returns an array or a collection, read the server's implementation package
 * name, and set or append item names and lore. Each item helper edits the stack's meta, writes it
 * back, and returns the same stack for chaining.
 */
package me.rallevik.ccore.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CBukkit {
	/**
	 * The size is rows times 9 slots. A title over 32 characters is cut to 29 characters plus
	 * "...", which totals 32.
	 */
	public static Inventory createInventory(int rows, String name) {
		if (name == null) return Bukkit.createInventory(null, rows *9);
		return Bukkit.createInventory(null, rows *9, name.length() > 32? name.substring(0, 29) + "..." : name);
	}//end createInventory
	
	@SuppressWarnings("unchecked")
	public static Collection<Player> getOnlinePlayers() {
		// The result is read as Object, so this works whether the server's method returns Player[]
		// or a Collection; any other type throws.
		Object o = Bukkit.getOnlinePlayers();
		if (o instanceof Player[])
			return Arrays.asList((Player[])o);
		if (o instanceof Collection<?>)
			return (Collection<Player>) o;
		throw new UnsupportedOperationException("Bukkit.getOnlinePlayers() returns neither Player[] nor Collection<Player>");}//end getOnlinePlayers
	public static String getBukkitVersionPacket() {
		Class<?> c = Bukkit.getServer().getClass();
		String s = c.getName();
		int begin = s.lastIndexOf(".");
		// Returns the package segment just before the simple class name, so "x.y.z.Server" gives
		// "z".
		return s.substring(s.lastIndexOf(".", begin -1) +1, begin);}//end getBukkitVersionPacket
	
	public static ItemStack setNameAndLore(ItemStack stack, String name, String... lores) {return setLore(setName(stack, name), lores);}
	public static ItemStack setNameAndLore(ItemStack stack, String name, List<String> lores) {return setLore(setName(stack, name), lores);}
	public static ItemStack setName(ItemStack stack, String name) {
		ItemMeta meta = stack.getItemMeta();
		// A stack with no meta is returned unchanged.
		if (meta == null) return stack;
		meta.setDisplayName(name);
		stack.setItemMeta(meta);
		return stack;}
	public static ItemStack setLore(ItemStack stack, String... lores) {return setLore(stack, lores == null? null : Arrays.asList(lores));}
	
	public static ItemStack setLore(ItemStack stack, List<String> lores) {
		ItemMeta meta = stack.getItemMeta();
		if (meta == null) return stack;
		meta.setLore(lores);
		stack.setItemMeta(meta);
		return stack;}
	public static ItemStack addLore(ItemStack stack, String... lores) {return addLore(stack, lores == null? null : Arrays.asList(lores));}
	/**
	 * Appends to the existing lore, or to an empty list when there is none; null lores leave the
	 * stack unchanged.
	 */
	public static ItemStack addLore(ItemStack stack, List<String> lores) {
		ItemMeta meta = stack.getItemMeta();
		if (meta == null || lores == null) return stack;
		List<String> current = meta.getLore();
		if (current == null) current = new ArrayList<String>();
		current.addAll(lores);
		meta.setLore(current);
		stack.setItemMeta(meta);
		return stack;}
}
