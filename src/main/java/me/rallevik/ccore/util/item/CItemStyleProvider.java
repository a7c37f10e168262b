/*
 * Supplies the CItemStyle used to add instruction lore to items.
 */
package me.rallevik.ccore.util.item;

public interface CItemStyleProvider {

	CItemStyle getItemStyle();
	
}
