/*
 * A second CorePlugin with one command, "other debug", which writes a line through CDebug.debug
 * and then replies "other done" to the sender.
 */
package other;

import me.rallevik.ccore.CorePlugin;
import me.rallevik.ccore.util.CDebug;
import me.rallevik.ccore.util.command.CCommands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** A second core plugin, whose debug lines are not asked for. */
@CCommands("other")
public class Other extends CorePlugin {
	@Override
	public void onEnable() {
		// Built from a format alone, so it carries no permission.
		addCommand(new me.rallevik.ccore.util.command.CCommand("other debug") {
			@Override
			public void handleCommand(CommandSender sender, Command command, String label, String[] args) {
				CDebug.debug("debug from Other");
				sender.sendMessage("other done");
			}
		});
	}
}
