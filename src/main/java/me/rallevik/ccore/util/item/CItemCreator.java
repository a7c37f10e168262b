/*
 * Builds a Bukkit ItemStack from a CItemInfo: createItem asks the creator for the base item, name,
 * lore and instructions, and the stock getters just return the info's own defaults. A subclass
 * overrides any of these getters to change one part, while createItem keeps the order fixed. The
 * item style from the info adds the instruction lines last, after the name and lore are set.
 */
package me.rallevik.ccore.util.item;

import me.rallevik.ccore.util.CBukkit;
import me.rallevik.ccore.util.CObjects;
import me.rallevik.ccore.util.property.CProperty;
import me.rallevik.ccore.util.property.CPropertyHolder;

import org.bukkit.inventory.ItemStack;

public abstract class CItemCreator<T extends CItemCreator.CItemInfo> {

	/**
	 * Overrides nothing, so each call falls through to the info's defaults; that is why one
	 * instance can serve every T.
	 */
	private static final CItemCreator<CItemInfo> DEFAULT = new CItemCreator<CItemInfo>() {};
	
	@SuppressWarnings("unchecked")
	public static final <T extends CItemInfo> CItemCreator<T> getDefaultCreator() {
		return (CItemCreator<T>) DEFAULT;
	}
	
	public ItemStack getItem(T info) {
		return info.createDefault();
	}
	
	public String getName(T info) {
		return info.defaultName();
	}
	
	public String[] getLore(T info) {
		return info.defaultLore();
	}

	public String[] getInstructions(T info) {
		return info.defaultInstructions();
	}
	
	public final ItemStack createItem(T info) {
		ItemStack item = getItem(info);
		// A null base item stops the build before any name, lore or style is applied.
		if (item == null) return null;
		String name = getName(info);
		if (name != null) CBukkit.setName(item, getName(info));
		String[] lore = getLore(info);
		if (lore != null) CBukkit.setLore(item, getLore(info));
		return info.getItemStyle().addInstructions(item, getInstructions(info));
	}
	
	public abstract static class CItemInfo implements CPropertyHolder {
		
		private CItemStyleProvider style;
		
		public CItemInfo(CItemStyleProvider provider) {
			this.style = provider;
		}
		
		public abstract ItemStack createDefault();
		public abstract String defaultName();
		public abstract String[] defaultLore();
		public abstract String[] defaultInstructions();
		
		@CProperty("ItemStyle")
		public final CItemStyle getItemStyle() {
			return CObjects.notNull(this.style.getItemStyle(), CItemStyleProvider.class + " returned null as ItemStyle");
		}
		
		@Override
		public String toString() {
			return CItemInfo.class.getSimpleName() + '<' + getClass().getSimpleName() + '>';
		}
	
		public static final <T extends CItemInfo> ItemStack createFor(T info, CItemCreator<? super T> creator) {
			if (creator == null) creator = getDefaultCreator();
			return creator.createItem(info);
		}
		
	}
	
}
