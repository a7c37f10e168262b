// Stand-in for the Bukkit API, not Bukkit itself (see README): only the members CCore and the stand-in server use.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
	void sendMessage(String message);

	void sendMessage(String[] messages);
}
