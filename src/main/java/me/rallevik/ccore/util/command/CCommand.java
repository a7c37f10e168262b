package me.rallevik.ccore.util.command;

import java.util.List;

import org.apache.commons.lang.Validate;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permissible;

/**
 * A command given by its usage, such as "mail send &lt;player&gt; [text]": the first word is the
 * command, fixed words must match the arguments at their place, &lt;name&gt; is a required and
 * [name] an optional variable taking the argument at its place.
 */
public abstract class CCommand {

private final String format;
private final String[] words;
private final String permission;
private final String description;

public CCommand(String command)
{
	this(command, null, null);
}

/**
 * @param permission
 *            null lets everyone use the command
 * @param description
 *            null shows only the format in the help
 */
public CCommand(String command, String permission, String description)
{
	Validate.notEmpty(command);
	this.format = command.trim();
	this.words = this.format.split(" +");
	this.permission = permission;
	this.description = description;
}

public String getCommand()
{
	return this.words[0];
}

public String getCommandFormat()
{
	return this.format;
}

public String getDescription()
{
	return this.description;
}

private static boolean isVariable(String word)
{
	return word.length() > 2 && (word.startsWith("<") && word.endsWith(">") || word.startsWith("[") && word.endsWith("]"));
}

/**
 * Whether the command's name and the fixed words match, and the arguments are no fewer than the
 * required words and no more than all words.
 */
public boolean isCommand(Command command, String[] args)
{
	if (!command.getName().equalsIgnoreCase(this.words[0]) || args.length > this.words.length - 1) {
		return false;
	}
	for (int i = 1; i < this.words.length; i++) {
		String word = this.words[i];
		if (i > args.length) {
			if (!word.startsWith("[")) {
				return false;
			}
		} else if (!isVariable(word) && !word.equalsIgnoreCase(args[i - 1])) {
			return false;
		}
	}
	return true;
}

public boolean hasPermission(Permissible permissible)
{
	return this.permission == null || permissible.hasPermission(this.permission);
}

public void sendPermissionMessage(CommandSender sender)
{
	sender.sendMessage(ChatColor.RED + "You don't have permission to use " + this.format);
}

public abstract void handleCommand(CommandSender sender, Command command, String label, String[] args);

/**
 * Adds the fixed word at the last argument's place when the words before match and it starts
 * with that argument.
 */
public void tabComplete(List<String> list, CommandSender sender, Command command, String label, String[] args)
{
	if (args.length == 0 || args.length >= this.words.length || !this.hasPermission(sender)
			|| !command.getName().equalsIgnoreCase(this.words[0])) {
		return;
	}
	for (int i = 1; i < args.length; i++) {
		if (!isVariable(this.words[i]) && !this.words[i].equalsIgnoreCase(args[i - 1])) {
			return;
		}
	}
	String word = this.words[args.length];
	if (!isVariable(word) && word.toLowerCase().startsWith(args[args.length - 1].toLowerCase()) && !list.contains(word)) {
		list.add(word);
	}
}

/**
 * The argument at the variable's place as a number, or null when it is absent or no number.
 */
public Integer getVarAsInt(String name, String[] args)
{
	for (int i = 1; i < this.words.length; i++) {
		if (isVariable(this.words[i]) && this.words[i].substring(1, this.words[i].length() - 1).equals(name)) {
			try {
				return i <= args.length ? Integer.valueOf(args[i - 1]) : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
	return null;
}

}
