/*
 * Adds two commands to "demo": a CCommandHelp at "demo help [page]", and "demo menu". For a
 * player, "demo menu" raises the "opened" counter in the config, saves it, reports the new count
 * and opens a paged menu of stones, counted by "menu.items" and titled by "menu.title".
 */
package me.rallevik.example;

import java.util.Collections;

import me.rallevik.ccore.CorePlugin;
import me.rallevik.ccore.util.CBukkit;
import me.rallevik.ccore.util.command.CCommand;
import me.rallevik.ccore.util.command.CCommandHelp;
import me.rallevik.ccore.util.command.CCommands;
import me.rallevik.ccore.util.language.CLanguage;
import me.rallevik.ccore.util.language.CText;
import me.rallevik.ccore.util.task.menu.CMenuPaged;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** An example core plugin: "demo help [page]" and "demo menu", which opens a paged menu. */
@CCommands("demo")
public final class ExamplePlugin extends CorePlugin {
	@CLanguage("example.opened")
	private static CText opened = new CText("Opened the menu {count} {count =1?time ?times}");

	@Override
	public void onEnable() {
		saveDefaultConfig();
		addCommand(new CCommandHelp(this, "demo help [page]"));
		addCommand(new CCommand("demo menu", null, "Opens a menu of stones") {
			@Override
			public void handleCommand(CommandSender sender, Command command, String label, String[] args) {
				if (!(sender instanceof Player)) {
					sender.sendMessage("Only players can open menus");
					return;
				}
				final int items = getConfig().getInt("menu.items");
				// The counter is raised and saved before the message is sent, so the first use
				// reports 1; a missing "opened" reads as 0.
				getConfig().set("opened", getConfig().getInt("opened") + 1);
				saveConfig();
				sender.sendMessage(prefix(opened.parse(Collections.singletonMap("count", getConfig().get("opened")))));
				new CMenuPaged(ExamplePlugin.this, 3, getConfig().getString("menu.title"), (Player) sender) {
					@Override
					public int getMaxPage() {
						// Rounds up: with a page size of 9, 10 items give 9 / 9 + 1 = 2 pages and
						// 9 items give 1. With 0 items, integer division gives -1 / 9 = 0, so
						// there is still 1 page.
						return (items - 1) / getPageSize() + 1;
					}

					@Override
					public ItemStack getItem(int slot) {
						return slot < items ? CBukkit.setName(new ItemStack(Material.STONE), "Stone " + (slot + 1)) : null;
					}
				}.start();
			}
		});
	}
}
