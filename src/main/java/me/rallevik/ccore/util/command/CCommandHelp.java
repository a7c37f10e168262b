/*
 * Answers a help command by sending the sender the plugin's help text for a requested page. The
 * page comes from the command's "page" variable, and the layout is either the plugin's default or
 * the one stored by setHelpFormat, chosen by a flag.
 */
package me.rallevik.ccore.util.command;

import me.rallevik.ccore.CorePlugin;

import org.apache.commons.lang.Validate;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class CCommandHelp extends CCommand {

CorePlugin plugin;
private boolean useDefaultFormat;
private int perPage;
private String head;
private String seperator;
private String noCommandsFound;
private ChatColor flip1;
private ChatColor flip2;

public CCommandHelp(CorePlugin plugin, String command)
{
	super(command);
	Validate.notNull(plugin);
	this.plugin = plugin;

	this.resetHelpFormat();

}

/**
 * Only clears the custom-format flag; values stored by setHelpFormat stay in the fields but go
 * unused until setHelpFormat is called again.
 */
public CCommandHelp resetHelpFormat()
{
	this.useDefaultFormat = true;
	return this;
}

public CCommandHelp setHelpFormat(int perPage, String head, String seperator, String noCommandsFound, ChatColor flip1, ChatColor flip2)
{
	this.useDefaultFormat = false;
	this.perPage = perPage;
	this.head = head;
	this.seperator = seperator;
	this.noCommandsFound = noCommandsFound;
	this.flip1 = flip1;
	this.flip2 = flip2;
	return this;
}

//@formatter:off
@Override
//@formatter:on
public void handleCommand(CommandSender sender,
			Command command, String label, String[] args)
{
	// A null result means no page was given, so page 0 is requested in either format.
	Integer i = this.getVarAsInt("page", args);
	if (i == null) {
		if (this.useDefaultFormat) {
			sender.sendMessage(this.plugin.getHelp(sender, 0));
		} else {
			sender.sendMessage(this.plugin.getHelp(sender, 0, this.perPage, this.head,
					this.seperator, this.noCommandsFound, this.flip1,
					this.flip2));
		}
	} else {
		if (this.useDefaultFormat) {
			sender.sendMessage(this.plugin.getHelp(sender,
					i.intValue()));
		} else {
			sender.sendMessage(this.plugin.getHelp(sender, i.intValue(),
					this.perPage, this.head, this.seperator,
					this.noCommandsFound, this.flip1, this.flip2));
		}
	}
}

}
