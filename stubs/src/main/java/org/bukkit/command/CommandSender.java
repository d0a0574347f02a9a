// Stand-in for the Bukkit server API (1.12 era): only the members VoteStreak calls.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	String getName();

	boolean hasPermission(String name);
}
