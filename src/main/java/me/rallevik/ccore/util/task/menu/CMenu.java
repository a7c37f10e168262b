/*
 * Runs an inventory menu for one player as a task. Running opens a fresh inventory, then blocks
 * the runner thread and polls every 100 ms until the menu closes or setNext supplies a following
 * task. Slot contents come from CEventItemGet events answered by getItem. Clicks while this
 * inventory is on top are cancelled and routed through CEventItemClick to the click hooks, and a
 * true result redraws every slot. Inventories the menu opens itself are queued in
 * futureInventories, so the open and close events they cause are not taken as the player leaving.
 */
package me.rallevik.ccore.util.task.menu;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import me.rallevik.ccore.CorePlugin;
import me.rallevik.ccore.util.CBukkit;
import me.rallevik.ccore.util.CObjects;
import me.rallevik.ccore.util.event.CEventHandler;
import me.rallevik.ccore.util.event.CEventMode;
import me.rallevik.ccore.util.item.CItemInteract;
import me.rallevik.ccore.util.item.CItemStyle;
import me.rallevik.ccore.util.item.CItemStyleProvider;
import me.rallevik.ccore.util.task.CTask;
import me.rallevik.ccore.util.task.event.CEventCancel;
import me.rallevik.ccore.util.task.event.CEventNext;
import me.rallevik.ccore.util.task.event.CEventRun;
import me.rallevik.ccore.util.task.menu.component.CMenuModule;
import me.rallevik.ccore.util.task.menu.event.CEventClose;
import me.rallevik.ccore.util.task.menu.event.CEventItemClick;
import me.rallevik.ccore.util.task.menu.event.CEventItemGet;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public abstract class CMenu extends CTask implements Listener, CItemStyleProvider {
	private final HumanEntity player;
	/**
	 * Row count; the slots filled are size * 9, capped at the inventory's actual size.
	 */
	private final int size;
	private String title;

	/**
	 * Starts true, so the setTitle call in the constructor creates no inventory. It is volatile
	 * because onRunWait polls it on the runner thread.
	 */
	private volatile boolean closed = true;
	/**
	 * Paired with next as a handoff read by onRunWait and reset when the menu opens.
	 */
	private volatile boolean set = false;
	private volatile CTask next = null;
	private boolean updating = false;
	private boolean updateAgain = false;

	private Inventory inventory = null;
	/**
	 * Inventories opened by this menu whose open event has not yet been seen, oldest first.
	 */
	private Deque<Inventory> futureInventories = new ArrayDeque<>(2);

	@CEventHandler private final List<CMenuModule<? super CMenu>> components = CMenuModule.createModuleList(this);

	public CMenu(CorePlugin plugin, int size, String title, HumanEntity player) {
		super(plugin);
		this.player = CObjects.notNull(player);
		this.size = size;

		// Zero rows pass this check; only negative sizes are rejected.
		if(size < 0) {
			throw new IllegalArgumentException("Size not supported (" + size + ")");
		}

		setTitle(title);
	}

	public final List<CMenuModule<? super CMenu>> getModules() {
		return components;
	}

	@Override
	public final CItemStyle getItemStyle() {
		return getPlugin().getItemStyle();
	}

	public final HumanEntity getPlayer() {
		return player;
	}

	public abstract ItemStack getItem(int slot);

	public boolean onLeftClick(int slot, boolean shift) {
		return false;
	}

	public boolean onRightClick(int slot, boolean shift) {
		return false;
	}

	public boolean onDoubleClick(int slot) {
		return false;
	}

	public void onClose() {
		;
	}

	@Override
	public CTask run() {
		return null;
	}

	/**
	 * While a pass is running, this only asks for one more pass instead of nesting.
	 */
	public final void update() {
		if(updating) {
			updateAgain = true;
		} else {
			updateDefault();
		}
	}

	public final void close() {
		// Setting closed before closeInventory makes the resulting close event's call to close()
		// return at once. A second close() therefore does nothing.
		if(closed) {
			return;
		}

		closed = true;
		player.closeInventory();
		inventory = null;

		new CEventClose().invoke(this);
	}

	public final void setNext(CTask task) {
		// next is written first, so the runner that sees set also sees the task.
		next = task;
		set = true;
	}

	public final void setTitle(String title) {
		if(title == null) {
			title = "Inventory";
		}

		// While closed, the title is only stored; onRunOpen later builds the inventory with it.
		if(this.title != title && !closed) {
			changeInventory(CBukkit.createInventory(size, title));
		}

		this.title = title;
	}

	/**
	 * The new inventory is filled before it is shown and queued, so eventInventoryOpen accepts it
	 * as the current one. If the menu's current inventory is no longer the player's top inventory,
	 * it opens through openInventorySilent; otherwise it uses a plain openInventory.
	 */
	private void changeInventory(Inventory i) {
		if(closed) {
			return;
		}

		update(i);
		futureInventories.addLast(i);

		if(inventory != null && !inventory.equals(player.getOpenInventory().getTopInventory())) {
			getPlugin().getCCore().openInventorySilent(player, i);
		} else {
			player.openInventory(i);
		}
	}

	private void updateDefault() {
		int loops = 0;

		do {
			updateAgain = false;

			// The check runs before each pass, so at most six passes run (loops 0 to 5) before the
			// warning.
			if(loops++ > 5) {
				getPlugin().getLogger().warning("Stopped updating items (infinite loop)");
				return;
			}

			update(inventory);
		} while(updateAgain);
	}

	/**
	 * Writes only slots whose item changed, and clears a slot when the event yields null. For a
	 * 3-row menu the loop covers 27 slots, or just 18 if the inventory holds only 18.
	 */
	private void update(Inventory i) {
		if(i == null) {
			return;
		}

		int size = this.size * 9;

		if(size > i.getSize()) {
			size = i.getSize();
		}

		for(int slot = 0; slot < size; slot++) {
			// Going through the event lets handlers such as CMenuPaged's remap the slot before
			// getItem sees it.
			ItemStack item = new CEventItemGet(slot, true).invoke(this);

			if(item != null) {
				if(!item.equals(i.getItem(slot))) {
					i.setItem(slot, item);
				}
			} else {
				if(i.getItem(slot) != null) {
					i.setItem(slot, item);
				}
			}
		}
	}

	private final void eventInventoryClick(InventoryClickEvent e) {
		// Any click in a view topped by this inventory is cancelled, including clicks in the
		// player's own inventory. Only raw slots inside the top inventory reach the click event.
		if(e.getView().getTopInventory().equals(inventory)) {
			e.setCancelled(true);

			boolean update = false;

			if(e.getRawSlot() >= 0 && e.getRawSlot() < e.getView().getTopInventory().getSize()) {
				CItemInteract i = CItemInteract.getFrom(e.getClick(), e.getHotbarButton());

				if(i != null) {
					// Comparing with Boolean.TRUE treats a missing return as false.
					update = new CEventItemClick(e.getRawSlot(), i).invoke(this) == Boolean.TRUE;
				}
			}

			if(update) {
				update();
			}
		}
	}

	private void eventInventoryOpen(InventoryOpenEvent e) {
		// Stops a queued inventory from opening after this menu has closed.
		if(closed && futureInventories.contains(e.getInventory())) {
			e.setCancelled(true);
		}

		if(player.equals(e.getPlayer())) {
			Inventory next = e.getInventory();

			// The expected next inventory becomes current. Any other inventory opening for this
			// player ends the menu.
			if(next.equals(futureInventories.peekFirst())) {
				futureInventories.pollFirst();

				if(futureInventories.size() == 0) {
					futureInventories.clear();
				}

				inventory = next;
			} else {
				close();
			}
		}
	}

	private void eventInventoryClose(InventoryCloseEvent e) {
		if(player.equals(e.getPlayer())) {
			// A close while a queued inventory is pending is only the switch to that inventory, so
			// the menu stays open.
			if(futureInventories.size() == 0) {
				close();
			}
		}
	}

	@CEventHandler(mode=CEventMode.LOCAL_DESCENDING,exact=true)
	private void onClose(CEventClose e) {
		onClose();
	}

	@CEventHandler(mode=CEventMode.LOCAL_DESCENDING,exact=true)
	private void getItem(CEventItemGet e) {
		e.setReturn(getItem(e.getSlot()));
	}

	@CEventHandler(mode=CEventMode.LOCAL_DESCENDING,exact=true)
	private void onClick(CEventItemClick e) {
		// The chosen hook's result becomes the event return that eventInventoryClick reads to
		// decide on a redraw.
		if(e.isLeft()) {
			e.setReturn(onLeftClick(e.getSlot(), e.getShift()));
		} else if(e.isRight()) {
			e.setReturn(onRightClick(e.getSlot(), e.getShift()));
		} else if(e.isDouble()) {
			e.setReturn(onDoubleClick(e.getSlot()));
		}
	}

	@CEventHandler(mode=CEventMode.LOCAL,exact=true)
	private void onCancel(CEventCancel e) {
		close();
	}

	@CEventHandler(mode=CEventMode.LOCAL,exact=true)
	private void onRunOpen(CEventRun e) {
		// closed must be false before changeInventory, which does nothing while closed. Leftovers
		// from a previous run are cleared.
		closed = false;
		set = false;
		futureInventories.clear();
		changeInventory(CBukkit.createInventory(size, title));
	}

	@CEventHandler(mode=CEventMode.LOCAL_DESCENDING,exact=true)
	private void onRunWait(CEventRun e) {
		// Waits only when no earlier handler produced a next task. Interrupts are swallowed and
		// polling continues.
		if(e.getReturn() == null) {
			while(!closed) {
				if(set) {
					e.setReturn(next);

					break;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					;
				}
			}
		}

		// Marked closed without calling close(), so the player's inventory stays open for onNext
		// to hand over or close.
		closed = true;
	}

	@CEventHandler(mode=CEventMode.LOCAL,exact=true)
	private void onNext(CEventNext e) {
		// A following menu takes over the open inventory as its current one, so its own inventory
		// opens in its place through the plain openInventory branch. Otherwise the view is closed
		// if it still shows this menu.
		if(e.getNext() instanceof CMenu) {
			CMenu m = (CMenu)e.getNext();

			m.inventory = inventory;
			inventory = null;
		} else if(inventory != null && inventory.equals(player.getOpenInventory().getTopInventory())) {
			player.closeInventory();
		}
	}
}
