/*
 * Checks CCommand format matching, argument reading and tab completion, CItemInteract mapping from
 * click types, CItemCreator item building with a CItemStyle, the CChecker rescheduling loop, and
 * the CString, CCollections and CObjects helpers. Commands are tested without a running server,
 * using a bare Command and a minimal CommandSender.
 */
package me.rallevik.ccore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.rallevik.ccore.util.CCollections;
import me.rallevik.ccore.util.CObjects;
import me.rallevik.ccore.util.CString;
import me.rallevik.ccore.util.check.CChecker;
import me.rallevik.ccore.util.command.CCommand;
import me.rallevik.ccore.util.item.CItemCreator;
import me.rallevik.ccore.util.item.CItemInteract;
import me.rallevik.ccore.util.item.CItemStyle;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permissible;
import org.junit.jupiter.api.Test;

/** Command matching, item styles, the checker and the small helpers. */
class UtilTest {
	/**
	 * Commands are matched against this Command's name, "mail".
	 */
	static final Command MAIL = new Command("mail") {
	};

	/**
	 * Needs the permission "mail.use"; handleCommand does nothing because only matching is tested.
	 */
	static class Mail extends CCommand {
		Mail(String format) {
			super(format, "mail.use", null);
		}

		@Override
		public void handleCommand(CommandSender sender, Command command, String label, String[] args) {
		}
	}

	@Test
	void commandsMatchFixedWordsAndVariableCounts() {
		// Angle brackets mark a required variable and square brackets an optional one, so the
		// format accepts two or three arguments after "mail".
		Mail send = new Mail("mail send <player> [amount]");
		// Fixed words match without regard to case.
		assertTrue(send.isCommand(MAIL, new String[] { "SEND", "sam" }));
		assertTrue(send.isCommand(MAIL, new String[] { "send", "sam", "3" }));
		assertFalse(send.isCommand(MAIL, new String[] { "send" }));
		// A fourth argument exceeds the format and is rejected, as are a wrong fixed word and a
		// Command of another name.
		assertFalse(send.isCommand(MAIL, new String[] { "send", "sam", "3", "4" }));
		assertFalse(send.isCommand(MAIL, new String[] { "read", "sam" }));
		assertFalse(send.isCommand(new Command("post") {
		}, new String[] { "send", "sam" }));
		// The value is read at the variable's place in the format; the test expects null both when
		// the optional argument is missing and when the text is no integer ("sam").
		assertEquals(3, send.getVarAsInt("amount", new String[] { "send", "sam", "3" }));
		assertNull(send.getVarAsInt("amount", new String[] { "send", "sam" }));
		assertNull(send.getVarAsInt("player", new String[] { "send", "sam" }));
		// getCommand gives the first word of the format.
		assertEquals("mail", send.getCommand());
	}

	@Test
	void tabCompletionOffersTheFixedWordToThoseWithThePermission() {
		Mail read = new Mail("mail read <player> now");
		List<String> list = new ArrayList<>();
		// A one-element array lets the lambda be swapped later, so the same sender first grants
		// and then denies every permission.
		Permissible[] allowed = { p -> true };
		CommandSender sender = new CommandSender() {
			public boolean hasPermission(String name) {
				return allowed[0].hasPermission(name);
			}

			public void sendMessage(String message) {
			}

			public void sendMessage(String[] messages) {
			}
		};
		// Only the fixed word at the position being typed is offered, and only if it starts with
		// the typed text: "re" yields "read", "read sam" with an empty last argument yields "now",
		// and a variable position or a mismatched earlier word adds nothing.
		read.tabComplete(list, sender, MAIL, "mail", new String[] { "re" });
		read.tabComplete(list, sender, MAIL, "mail", new String[] { "read", "sam", "" });
		read.tabComplete(list, sender, MAIL, "mail", new String[] { "read", "" });
		read.tabComplete(list, sender, MAIL, "mail", new String[] { "send", "sam", "" });
		assertEquals(List.of("read", "now"), list);
		// Without the permission nothing more is offered, so the list keeps its two entries.
		allowed[0] = p -> false;
		read.tabComplete(list, sender, MAIL, "mail", new String[] { "" });
		assertEquals(2, list.size());
		// hasPermission follows the sender, which now denies "mail.use".
		assertFalse(read.hasPermission(sender));
	}

	@Test
	void interactionsComeFromClickTypeAndHotbarKey() {
		// The hotbar key counts from 0, so key 4 gives Numberclick5, and 9 gives null.
		assertEquals(CItemInteract.Numberclick5, CItemInteract.getFrom(ClickType.NUMBER_KEY, 4));
		// For a click type other than NUMBER_KEY the key argument is -1.
		assertEquals(CItemInteract.Shiftrightclick, CItemInteract.getFrom(ClickType.SHIFT_RIGHT, -1));
		assertTrue(CItemInteract.Shiftrightclick.isRight() && CItemInteract.Shiftrightclick.getShift());
		assertNull(CItemInteract.getFrom(ClickType.NUMBER_KEY, 9));
	}

	@Test
	void itemCreatorsBuildItemsWithTheStylesInstructions() {
		// Names only the left click; the test still expects QClick to appear as "Press Q" although
		// this method returns null for it.
		CItemStyle style = new CItemStyle() {
			@Override
			public String interactionAsText(CItemInteract interaction) {
				return interaction == CItemInteract.Leftclick ? "Click" : null;
			}
		};
		CItemCreator.CItemInfo info = new CItemCreator.CItemInfo(style) {
			public ItemStack createDefault() {
				return style.getGreenButton("Go", "first");
			}

			public String defaultName() {
				return null;
			}

			public String[] defaultLore() {
				return null;
			}

			public String[] defaultInstructions() {
				return new String[] { style.convertToInstruction(CItemInteract.Leftclick), style.convertToInstruction(CItemInteract.QClick) };
			}
		};
		// With no creator, createDefault supplies the item: the green button's name gets the green
		// colour code, and the instructions follow "first" in the lore in grey italics.
		ItemStack item = CItemCreator.CItemInfo.createFor(info, null);
		assertEquals("\u00a7aGo", item.getItemMeta().getDisplayName());
		assertEquals(List.of("first", "\u00a77\u00a7oClick", "\u00a77\u00a7oPress Q"), item.getItemMeta().getLore());
		// A creator that gives a name replaces the display name, while the item stays the green
		// button's emerald block.
		ItemStack named = CItemCreator.CItemInfo.createFor(info, new CItemCreator<CItemCreator.CItemInfo>() {
			@Override
			public String getName(CItemCreator.CItemInfo i) {
				return "Named";
			}
		});
		assertEquals("Named", named.getItemMeta().getDisplayName());
		assertEquals(Material.EMERALD_BLOCK, named.getType());
	}

	@Test
	void checkerRunsACheckUntilItReturnsMinusOne() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		// The check returns the delay until its next run, here 10, or -1 to stop; the third run
		// returns -1.
		CChecker.ensureRegistered(() -> runs.incrementAndGet() < 3 ? 10 : -1);
		// Waits up to about two seconds for three runs, then 100 ms more to confirm that no fourth
		// run follows.
		for (int i = 0; i < 200 && runs.get() < 3; i++) Thread.sleep(10);
		Thread.sleep(100);
		assertEquals(3, runs.get());
	}

	@Test
	void stringsAndArraysHelpers() {
		// prefix repeats the message's leading colour code after the prefix, so the text after the
		// space keeps its colour; an empty prefix adds no space.
		assertEquals("\u00a7e<P> \u00a7eHello", CString.prefix("<P>", "\u00a7eHello"));
		assertEquals("<P> Hello", CString.prefix("<P>", "Hello"));
		assertEquals("Hello", CString.prefix("", "Hello"));
		// Null values are joined as "null", and an empty list gives an empty string.
		assertEquals("1, 2, null", CString.connect(", ", 1, 2, null));
		assertEquals("", CString.connect(", ", List.of()));
		assertEquals("a+b", CString.connect("+", List.of("a", "b")));
		String[] array = { "a", "b" };
		// The default comes back for any index outside the array or list, including a negative
		// one.
		assertEquals("b", CCollections.getClipped(array, 1, "d"));
		assertEquals("d", CCollections.getClipped(array, 2, "d"));
		assertEquals("d", CCollections.getClipped(List.of("a"), -1, "d"));
		// An array holding a null element is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> CObjects.noNullArray(new String[] { "a", null }));
	}
}
