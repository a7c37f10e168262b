// Stand-in server, not a real game server (see README): runs plugins on a console, nothing of a world.
package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class StandInInventory implements Inventory {
	private final ItemStack[] items;
	private final String title;

	StandInInventory(int size, String title) {
		if (size < 0 || size % 9 != 0) throw new IllegalArgumentException("Size must be a multiple of 9, not " + size);
		items = new ItemStack[size];
		this.title = title;
	}

	@Override
	public int getSize() {
		return items.length;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public ItemStack getItem(int index) {
		return items[index];
	}

	@Override
	public void setItem(int index, ItemStack item) {
		items[index] = item;
	}
}
