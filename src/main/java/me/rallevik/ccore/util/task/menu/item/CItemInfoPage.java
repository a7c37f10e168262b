package me.rallevik.ccore.util.task.menu.item;

import me.rallevik.ccore.util.item.CItemCreator;
import me.rallevik.ccore.util.item.CItemInteract;
import me.rallevik.ccore.util.property.CProperty;
import me.rallevik.ccore.util.task.menu.CMenuPaged;

import org.bukkit.inventory.ItemStack;

/**
 * Item info for a paged menu's previous, next or page indicator item.
 */
public final class CItemInfoPage extends CItemCreator.CItemInfo {
	
	private final CMenuPaged menu;
	
	/*
	 * -1 is directionPrevious
	 * 0 is pageIndicator
	 * 1 is directionNext
	 */
	private final int type;
	
	/**
	 * Creates an instance that acts as a page indicator.
	 * 
	 * @param menu the menu
	 */
	public CItemInfoPage(CMenuPaged menu) {
		super(menu);
		this.menu = menu;
		type = 0;
	}
	
	/**
	 * Creates an instance that indicates a direction.
	 * 
	 * @param menu the menu
	 * @param directionNext the direction to indicate
	 */
	public CItemInfoPage(CMenuPaged menu, boolean directionNext) {
		super(menu);
		this.menu = menu;
		// Type is -1 for previous and 1 for next, the offset added to the page.
		type = directionNext ? 1 : -1;
	}
	
	/**
	 * Gets the target page if the next or previous item is clicked, or the current page if this is a page indicator.
	 * 
	 * @return the target page
	 */
	@CProperty("TargetPage")
	public int getTargetPage() {
		// On page 3: previous gives 2, next gives 4, indicator gives 3. The result is not clamped
		// to the page range.
		return menu.getPage()+type;
	}
	
	/**
	 * Gets the current page.
	 * 
	 * @return the current page
	 */
	@CProperty("Page")
	public int getCurrentPage() {
		return menu.getPage();
	}
	
	/**
	 * Gets the maximum page.
	 * 
	 * @return the maximum page
	 */
	@CProperty("MaxPage")
	public int getMaxPage() {
		return menu.getMaxPage();
	}
	
	@CProperty("Interact")
	public CItemInteract getInteract() {
		return menu.getPageClick();
	}
	
	public boolean isPageIndicator() {
		if (type == 0) {
			return true;
		}
		return false;
	}
	
	public boolean isNextPage() {
		if (type == 1) {
			return true;
		}
		return false;
	}
	
	public boolean isPreviousPage() {
		if (type == -1) {
			return true;
		}
		return false;
	}
	
	@Override
	public ItemStack createDefault() {
		// The item style builds the stack from this info.
		return getItemStyle().createPage(this);
	}
	
	@Override
	public String defaultName() {
		return null;
	}
	
	@Override
	public String[] defaultLore() {
		return null;
	}
	
	@Override
	public String[] defaultInstructions() {
		// Only the arrows get an instruction, built from the menu's page click.
		if (isPageIndicator()) {
			return null;
		}
		return new String[] { getItemStyle().convertToInstruction(menu.getPageClick()) };
	}
	
}
