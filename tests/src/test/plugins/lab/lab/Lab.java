/*
 * A CorePlugin whose "lab" commands each exercise one CCore feature and report the outcome to the
 * sender. onEnable creates the Entry table when the first query fails, then registers two help
 * commands and the rest through command, which wraps each action so an exception is sent back as
 * "failed: ...". The nested CTask classes exercise chaining, back tasks, listening, cancelling and
 * interrupting, and LabMenu with its Marker module exercises paged menus. The latch interrupted
 * links the interrupt command to the Ignoring task.
 */
package lab;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.persistence.PersistenceException;

import me.rallevik.ccore.CorePlugin;
import me.rallevik.ccore.util.CBukkit;
import me.rallevik.ccore.util.CDebug;
import me.rallevik.ccore.util.command.CCommand;
import me.rallevik.ccore.util.command.CCommandHelp;
import me.rallevik.ccore.util.command.CCommands;
import me.rallevik.ccore.util.event.CEventHandler;
import me.rallevik.ccore.util.language.CLanguage;
import me.rallevik.ccore.util.language.CText;
import me.rallevik.ccore.util.task.CTask;
import me.rallevik.ccore.util.task.CTaskBackable;
import me.rallevik.ccore.util.task.menu.CMenu;
import me.rallevik.ccore.util.task.menu.CMenuPaged;
import me.rallevik.ccore.util.task.menu.component.CMenuModule;
import me.rallevik.ccore.util.task.menu.event.CEventItemGet;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.ItemStack;

import com.avaje.ebeaninternal.api.SpiEbeanServer;
import com.avaje.ebeaninternal.server.ddl.DdlGenerator;

/** A core plugin whose commands run CCore's jobs for the tests. */
@CCommands("lab")
public class Lab extends CorePlugin {
	/**
	 * Bound to language keys; "lab lang" rewrites them and prints both.
	 */
	@CLanguage("lab.word")
	static String word = "Hello";
	@CLanguage("lab.text")
	static CText text = new CText("{0} from {1}");
	/**
	 * Set by onLoad and reported by "lab info", showing whether onLoad was called.
	 */
	private boolean loaded = false;
	/**
	 * Evaluated while the plugin is constructed, so it records whether getPlugin already maps Lab
	 * to this instance at that point.
	 */
	private final boolean found = getPlugin(Lab.class) == this;
	/** Counted down once "lab interrupt" has interrupted the tasks. */
	private final CountDownLatch interrupted = new CountDownLatch(1);

	interface Action {
		void run(CommandSender sender, String[] args) throws Exception;
	}

	/**
	 * The description is "needs <permission>" only when a permission is given; every exception
	 * from the action, checked or not, is caught and sent to the sender.
	 */
	private void command(String format, String permission, Action action) {
		addCommand(new CCommand(format, permission, permission == null ? null : "needs " + permission) {
			@Override
			public void handleCommand(CommandSender sender, Command command, String label, String[] args) {
				try {
					action.run(sender, args);
				} catch (Exception e) {
					sender.sendMessage("failed: " + e);
				}
			}
		});
	}

	@Override
	public void onLoad() {
		loaded = true;
	}

	@Override
	public List<Class<?>> getDatabaseClasses() {
		return List.of(Entry.class);
	}

	@Override
	public void onEnable() {
		try {
			// The row count fails with PersistenceException when the table is absent; the catch
			// then generates and runs the create script so later saves find the table.
			getDatabase().find(Entry.class).findRowCount();
		} catch (PersistenceException e) {
			DdlGenerator ddl = ((SpiEbeanServer) getDatabase()).getDdlGenerator();
			ddl.runScript(false, ddl.generateCreateDdl());
		}
		addCommand(new CCommandHelp(this, "lab help [page]"));
		addCommand(new CCommandHelp(this, "lab guide [page]").setHelpFormat(2, "Guide {page}/{maxpage}", ": ", "none", ChatColor.RED, ChatColor.GREEN));
		command("lab info", null, (s, a) -> s.sendMessage("folder=" + getDataFolder() + " loaded=" + loaded + " plugin=" + found
				+ " providing=" + (getProvidingPlugin(Entry.class) == this)));
		// Argument indexes include the fixed words, so a[1] is the word after "secret".
		command("lab secret <word>", "lab.secret", (s, a) -> s.sendMessage("secret " + a[1]));
		command("lab config get <key>", null, (s, a) -> s.sendMessage(a[2] + "=" + getConfig().get(a[2])));
		command("lab config set <key> <value>", null, (s, a) -> {
			getConfig().set(a[2], a[3]);
			saveConfig();
			s.sendMessage("saved " + a[3]);
		});
		command("lab config reload", null, (s, a) -> {
			reloadConfig();
			s.sendMessage("reloaded");
		});
		command("lab config reset", null, (s, a) -> {
			// Deleting the saved config lets saveDefaultConfig write the jar's copy again before
			// reloading; the reply shows the first line of the jar's config.yml.
			new File(getDataFolder(), "config.yml").delete();
			saveDefaultConfig();
			reloadConfig();
			s.sendMessage("reset, jar's first line: " + new BufferedReader(getTextResource("config.yml")).readLine());
		});
		command("lab db <text>", null, (s, a) -> {
			Entry entry = new Entry();
			entry.setText(a[1]);
			getDatabase().save(entry);
			// After each save every row is listed in id order.
			s.sendMessage("rows: " + getDatabase().find(Entry.class).orderBy("id").findList().stream().map(Entry::getText).collect(Collectors.joining(", ")));
		});
		command("lab chain", null, (s, a) -> new First(this, s).start());
		// The sender is cast to Player, so from the console the cast fails and is reported as
		// "failed: ...".
		command("lab watch", null, (s, a) -> new Watch(this, (Player) s).start());
		command("lab wait", null, (s, a) -> {
			// Waiting loops until onCancel sets its flag, while Ignoring returns true from
			// ignoreCancel and waits on the interrupted latch instead.
			new Waiting(this, s).start();
			new Ignoring(this, s).start();
		});
		command("lab interrupt", null, (s, a) -> {
			getCCore().interruptTasks(this);
			// Counted down only after interruptTasks returns, which releases Ignoring.
			interrupted.countDown();
		});
		command("lab menu", null, (s, a) -> new LabMenu(this, (Player) s).start());
		command("lab lang <key> [value]", null, (s, a) -> {
			// A missing value passes null, which clears the key back to the field's default.
			getLanguage().setLanguage(a[1], a.length > 2 ? a[2] : null);
			s.sendMessage("word=" + word + " text=" + text.parse(new String[] { "Hi", "Lab" }));
		});
		command("lab debug", null, (s, a) -> {
			CDebug.debug("debug from Lab");
			s.sendMessage("lab done");
		});
		command("lab lib <file>", null, (s, a) -> {
			try (InputStream in = new FileInputStream(a[1])) {
				// Adds the library read from the given file to this plugin's class loader;
				// greeter.Greeter is then loaded through that loader and its toString is reported.
				getClassLoader().addLibraray(in);
			}
			s.sendMessage("library says " + Class.forName("greeter.Greeter", true, getClassLoader()).getDeclaredConstructor().newInstance());
		});
	}

	@Override
	public void onDisable() {
		getLogger().info("Lab onDisable");
	}

	/** Runs twice: first to Back, which goes back here, then to Last through continueWith. */
	static class First extends CTask implements CTaskBackable {
		final CommandSender to;
		/**
		 * Counts runs; the first returns Back, any later one returns null.
		 */
		int runs = 0;

		First(CorePlugin plugin, CommandSender to) {
			super(plugin);
			this.to = to;
		}

		@Override
		public CTask run() {
			to.sendMessage("first run " + ++runs);
			return runs == 1 ? new Back(getPlugin(), to) : null;
		}

		@Override
		public CTask continueWith(CTask next) {
			// A null successor becomes Last, so the second run, which returns null, still ends in
			// Last.
			return next == null ? new Last(getPlugin(), to) : next;
		}

		@Override
		public CTask getBackTask() {
			// Returning itself lets Back resume this same task.
			return this;
		}

		@Override
		public String getBackDescription() {
			return "first";
		}
	}

	static class Back extends CTask {
		final CommandSender to;

		Back(CorePlugin plugin, CommandSender to) {
			super(plugin);
			this.to = to;
		}

		@Override
		public CTask run() {
			// Reads the description of the top back task, then returns the task polled from the
			// runner, so execution resumes there.
			to.sendMessage("back to " + getRunner().peekBackable().getBackDescription());
			return getRunner().pollBackTask();
		}
	}

	/**
	 * Takes only the field and constructor from Back; its run reports whether it is on the
	 * server's main thread and ends the chain.
	 */
	static class Last extends Back {
		Last(CorePlugin plugin, CommandSender to) {
			super(plugin, to);
		}

		@Override
		public CTask run() {
			to.sendMessage("last on main thread=" + getPlugin().getServer().isPrimaryThread());
			return null;
		}
	}

	/** A listener while it runs: sees the inventory it opens. */
	static class Watch extends CTask implements Listener {
		final Player player;
		/**
		 * Released by onOpen; run waits on it for up to five seconds.
		 */
		final CountDownLatch seen = new CountDownLatch(1);
		/**
		 * volatile because onOpen writes it and run reads it, possibly on different threads.
		 */
		volatile boolean main;

		Watch(CorePlugin plugin, Player player) {
			super(plugin);
			this.player = player;
		}

		@Override
		public CTask run() {
			getPlugin().openInventorySilent(player, getPlugin().createInventory(1, "Watched"));
			try {
				player.sendMessage("open seen=" + seen.await(5, TimeUnit.SECONDS) + " on main thread=" + main);
			} catch (InterruptedException e) {
				player.sendMessage("interrupted");
			}
			return null;
		}

		void onOpen(InventoryOpenEvent e) {
			// The thread is recorded before the latch is released, so run sees the value once
			// await returns.
			main = getPlugin().getServer().isPrimaryThread();
			seen.countDown();
		}
	}

	static class Waiting extends Back {
		/**
		 * volatile so the flag set in onCancel is seen by the loop in run.
		 */
		volatile boolean cancelled = false;

		Waiting(CorePlugin plugin, CommandSender to) {
			super(plugin, to);
		}

		@Override
		public CTask run() {
			to.sendMessage("waiting");
			// Interrupts are swallowed, so only onCancel ends this loop.
			while (!cancelled) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ignore) {
				}
			}
			return null;
		}

		@Override
		public void onCancel() {
			cancelled = true;
			// Uses the runtime class name, so the message tells Waiting from Ignoring.
			to.sendMessage(getClass().getSimpleName() + " cancelled");
		}
	}

	static class Ignoring extends Waiting {
		Ignoring(CorePlugin plugin, CommandSender to) {
			super(plugin, to);
		}

		@Override
		public CTask run() {
			to.sendMessage("ignoring");
			// Blocks until the interrupt command counts down the plugin's latch; if this thread is
			// interrupted the wait ends and the task finishes as well.
			try {
				((Lab) getPlugin()).interrupted.await();
			} catch (InterruptedException ignore) {
			}
			to.sendMessage("ignoring task finished");
			return null;
		}

		@Override
		public boolean ignoreCancel() {
			return true;
		}
	}

	static ItemStack item(Material type, String name) {
		// Gives a new item of the given type the given name through CBukkit.
		return CBukkit.setName(new ItemStack(type), name);
	}

	/** Three pages; slot 0 comes from its module, 1 changes on a right click, 2 closes, 3 hands over, 4 renames; button 1 goes to page 1. */
	static class LabMenu extends CMenuPaged {
		/**
		 * Set by a right click on slot 1 and read by getItem for that slot's name.
		 */
		boolean clicked = false;
		/**
		 * Set by a left click on button 0 and shown in that button's name.
		 */
		boolean pressed = false;

		LabMenu(CorePlugin plugin, Player player) {
			super(plugin, 3, "A menu title longer than thirty-two characters", player);
			// Added in the constructor, before start, so Marker's handler can supply slot 0.
			getModules().add(new Marker());
		}

		@Override
		public int getMaxPage() {
			return 3;
		}

		@Override
		public ItemStack getItem(int slot) {
			return item(Material.STONE, slot == 1 && clicked ? "Clicked" : slot == 2 ? "Close" : slot == 3 ? "Hand over" : "Item " + slot);
		}

		@Override
		public ItemStack getButton(int slot) {
			return slot == 0 ? item(Material.GOLD_BLOCK, pressed ? "Button pressed" : "Button") : null;
		}

		@Override
		public boolean onRightClick(int slot, boolean shift) {
			// A right click on any other slot clears the mark; the result is whether slot 1 was
			// clicked.
			clicked = slot == 1;
			return clicked;
		}

		@Override
		public boolean onLeftClick(int slot, boolean shift) {
			// Slot 2 sets no next menu and slot 3 a new Single for the same player; every left
			// click returns false.
			if (slot == 2) setNext(null);
			if (slot == 3) setNext(new Single(getPlugin(), (Player) getPlayer()));
			if (slot == 4) setTitle("Renamed");
			return false;
		}

		@Override
		public boolean onLeftClickButton(int slot, boolean shift) {
			if (slot == 1) setPage(1);
			// A press on any button other than 0 clears the mark.
			pressed = slot == 0;
			return pressed;
		}

		@Override
		public void onClose() {
			((Player) getPlayer()).sendMessage("menu closed");
		}
	}

	static class Marker extends CMenuModule<CMenu> {
		@CEventHandler
		void onGet(CEventItemGet e) {
			// Sets a paper item for slot 0 only, named after the menu's runtime class; other slots
			// keep the menu's own items.
			if (e.getSlot() == 0) e.setReturn(item(Material.PAPER, "From module of " + getMenu().getClass().getSimpleName()));
		}
	}

	static class Single extends CMenu {
		Single(CorePlugin plugin, Player player) {
			super(plugin, 1, "Handed over", player);
		}

		@Override
		public ItemStack getItem(int slot) {
			// Only slot 0 holds an item; every other slot is empty.
			return slot == 0 ? item(Material.STONE, "Second menu") : null;
		}
	}
}
