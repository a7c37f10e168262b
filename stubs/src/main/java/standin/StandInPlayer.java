// Stand-in server, not a real game server (see README): runs plugins on a console, nothing of a world.
package standin;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player known by name; ops have every permission, others none. */
final class StandInPlayer implements Player {
	private final StandInServer server;
	private final String name;
	/**
	 * On a Bukkit server the top of a player's own view is the crafting grid with its result, five
	 * slots; this stub gives nine, the smallest size StandInInventory accepts.
	 */
	private final InventoryView own = new View(new StandInInventory(9, "Crafting"));
	private volatile InventoryView open = null;
	volatile boolean op = false;

	StandInPlayer(StandInServer server, String name) {
		this.server = server;
		this.name = name;
	}

	private final class View extends InventoryView {
		private final Inventory top;

		View(Inventory top) {
			this.top = top;
		}

		@Override
		public Inventory getTopInventory() {
			return top;
		}

		@Override
		public HumanEntity getPlayer() {
			return StandInPlayer.this;
		}
	}

	@Override
	public boolean hasPermission(String permission) {
		return op;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[to " + name + "] " + message);
	}

	@Override
	public void sendMessage(String[] messages) {
		for (String message : messages) sendMessage(message);
	}

	@Override
	public InventoryView getOpenInventory() {
		InventoryView view = open;
		return view == null ? own : view;
	}

	/** Closes the open inventory first, as a client does. */
	@Override
	public InventoryView openInventory(Inventory inventory) {
		closeInventory();
		InventoryOpenEvent event = new InventoryOpenEvent(new View(inventory));
		server.getPluginManager().callEvent(event);
		if (event.isCancelled()) return null;
		open = event.getView();
		return open;
	}

	@Override
	public void closeInventory() {
		InventoryView view = open;
		if (view == null) return;
		open = null;
		server.getPluginManager().callEvent(new InventoryCloseEvent(view));
	}

	void click(int rawSlot, ClickType click, int hotbarKey) {
		InventoryView view = open;
		if (view == null) server.print(name + " has no inventory open");
		else server.getPluginManager().callEvent(new InventoryClickEvent(view, rawSlot, click, hotbarKey));
	}

	/** The open inventory's title, then each item that is not empty. */
	String describe() {
		InventoryView view = open;
		if (view == null) return name + " has no inventory open";
		Inventory top = view.getTopInventory();
		StringBuilder b = new StringBuilder(name + " sees '" + top.getTitle() + "' (" + top.getSize() + " slots)");
		for (int slot = 0; slot < top.getSize(); slot++) {
			if (top.getItem(slot) != null) b.append("\n  ").append(slot).append(": ").append(top.getItem(slot));
		}
		return b.toString();
	}
}
