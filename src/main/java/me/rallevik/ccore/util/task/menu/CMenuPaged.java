/*
 * Adds paging to CMenu by reserving one extra bottom row as a control bar. Content slots are
 * shifted by page before getItem and the click hooks see them, so slot s on page p reaches s +
 * getPageSize() * (p - 1). Bar positions 3, 4 and 5 show the previous, current and next page
 * items, built from CItemInfoPage with optional creators. Clicking 3 or 5 with the page click
 * turns the page. The other six bar positions are exchanged for button events numbered 0 to 5,
 * answered by getButton and the button click hooks.
 */
package me.rallevik.ccore.util.task.menu;

import me.rallevik.ccore.CorePlugin;
import me.rallevik.ccore.util.event.CEventHandler;
import me.rallevik.ccore.util.event.CEventMode;
import me.rallevik.ccore.util.item.CItemCreator;
import me.rallevik.ccore.util.item.CItemInteract;
import me.rallevik.ccore.util.task.menu.event.CEventButtonClick;
import me.rallevik.ccore.util.task.menu.event.CEventButtonGet;
import me.rallevik.ccore.util.task.menu.event.CEventItemClick;
import me.rallevik.ccore.util.task.menu.event.CEventItemGet;
import me.rallevik.ccore.util.task.menu.item.CItemInfoPage;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;

public abstract class CMenuPaged extends CMenu {
	private int page = 1;
	/**
	 * Number of content slots per page, which is also the raw slot where the bar starts.
	 */
	private int offset;
	private CItemInteract pageInteract = CItemInteract.Leftclick;

	private final CItemInfoPage infoNext = new CItemInfoPage(this, true);
	private final CItemInfoPage infoPrevious = new CItemInfoPage(this, false);
	private final CItemInfoPage infoCurrent = new CItemInfoPage(this);

	private CItemCreator<? super CItemInfoPage> creatorNext = null;
	private CItemCreator<? super CItemInfoPage> creatorPrevious = null;
	private CItemCreator<? super CItemInfoPage> creatorCurrent = null;

	public CMenuPaged(CorePlugin plugin, int size, String title, HumanEntity player) {
		// One more row holds the bar. With size 2 the menu has 3 rows: 18 content slots and bar
		// slots 18 to 26.
		super(plugin, size + 1, title, player);

		if(size < 1) {
			throw new IllegalArgumentException("Size not supported (" + size + ")");
		}

		offset = size * 9;
	}

	public ItemStack getButton(int slot) {
		return null;
	}

	public boolean onLeftClickButton(int slot, boolean shift) {
		return false;
	}

	public boolean onRightClickButton(int slot, boolean shift) {
		return false;
	}

	public boolean onDoubleClickButton(int slot) {
		return false;
	}

	/**
	 * @return Max Page, -1 for infinite
	 */
	public int getMaxPage() {
		return -1;
	}

	/**
	 * @return Current page
	 */
	public final int getPage() {
		int page = this.page;
		int maxPage = getMaxPage();

		// A maximum of zero or below leaves the page unbounded above. With a maximum of 3, a
		// stored page of 5 becomes 3, is saved and redrawn.
		if(maxPage > 0 && page > maxPage) {
			page = maxPage;
		}

		if(page < 1) {
			page = 1;
		}

		if(page != this.page) {
			this.page = page;
			update();
		}

		return this.page;
	}

	/**
	 * Sets the current page
	 *
	 * @param page New page
	 */
	public final void setPage(int page) {
		if(this.page == page) {
			return;
		}

		this.page = page;
		// getPage refreshes only a page it clamps; a page in range is refreshed here.
		if(getPage() == page) {
			update();
		}
	}

	public final int getPageSize() {
		return offset;
	}

	/**
	 * Derives the page-turn instruction text from the item style and the current page click.
	 */
	public String getPageInstruction(int refer) {
		return getItemStyle().convertToInstruction(pageInteract);
	}

	public final CItemInteract getPageClick() {
		return pageInteract;
	}

	public final CMenuPaged setPageClick(CItemInteract click) {
		// Null falls back to a left click; the bar is redrawn so its instructions match.
		pageInteract = click == null ? CItemInteract.Leftclick : click;
		update();
		return this;
	}

	/**
	 * Creators take effect at the next redraw; setting one does not redraw.
	 */
	public final void setCreatorCurrentPage(CItemCreator<? super CItemInfoPage> creatorCurrent) {
		this.creatorCurrent = creatorCurrent;
	}

	public final void setCreatorNextPage(CItemCreator<? super CItemInfoPage> creatorNext) {
		this.creatorNext = creatorNext;
	}

	public final void setCreatorPreviousPage(CItemCreator<? super CItemInfoPage> creatorPrevious) {
		this.creatorPrevious = creatorPrevious;
	}

	@CEventHandler(mode=CEventMode.LOCAL_DESCENDING,exact=true)
	private void onClickButton(CEventButtonClick e) {
		if(e.isLeft()) {
			e.setReturn(onLeftClickButton(e.getSlot(), e.getShift()));
		} else if(e.isRight()) {
			e.setReturn(onRightClickButton(e.getSlot(), e.getShift()));
		} else if(e.isDouble()) {
			e.setReturn(onDoubleClickButton(e.getSlot()));
		}
	}

	@CEventHandler(mode=CEventMode.LOCAL_DESCENDING,exact=true)
	private void onGetButton(CEventButtonGet e) {
		e.setReturn(getButton(e.getSlot()));
	}

	@CEventHandler(mode=CEventMode.LOCAL,exact=true)
	private void onClick(CEventItemClick e) {
		if(e.getSlot() >= offset) {
			int bar = e.getSlot() - offset;

			if(e.asInteract() == pageInteract) {
				// Going back stops at page 1. Going forward is not checked here, and getPage
				// clamps an overshoot later. A true return makes the menu redraw.
				if(bar == 3 && page > 1) {
					page--;
					e.setReturn(true);
				} else if(bar == 5) {
					page++;
					e.setReturn(true);
				}
			}

			// The page positions are not passed on. Positions 0 to 2 keep their index and 6 to 8
			// become 3 to 5, so raw bar 7 becomes button 4.
			if(bar >= 3 && bar <= 5) {
				e.cancel();
			} else {
				e.exchange(new CEventButtonClick(bar > 5 ? bar - 3 : bar, e.asInteract()));
			}
		} else {
			// With 18 content slots on page 2, slot 5 becomes 23.
			e.setSlot(e.getSlot() + (offset * (getPage() - 1)));
		}
	}

	@CEventHandler(mode=CEventMode.LOCAL,exact=true)
	private void onGet(CEventItemGet e) {
		if(e.getSlot() >= offset) {
			int bar = e.getSlot() - offset;

			// The previous item is omitted on page 1. The next item is omitted only when the page
			// equals a positive maximum, since an unbounded -1 never matches.
			if(bar == 3 && getPage() != 1) {
				e.setReturn(CItemCreator.CItemInfo.createFor(infoPrevious, creatorPrevious));
			} else if(bar == 4) {
				e.setReturn(CItemCreator.CItemInfo.createFor(infoCurrent, creatorCurrent));
			} else if(bar == 5 && getPage() != getMaxPage()) {
				e.setReturn(CItemCreator.CItemInfo.createFor(infoNext, creatorNext));
			}

			if(bar >= 3 && bar <= 5) {
				e.cancel();
			} else {
				// Same bar-to-button numbering as clicks, so shown buttons and clicked buttons
				// line up.
				e.exchange(new CEventButtonGet(bar > 5 ? bar - 3 : bar, true));
			}
		} else {
			e.setSlot(e.getSlot() + (offset * (getPage() - 1)));
		}
	}
}
