/*
 * Handles the plugin's command for players only, routing on argument count and the admin
 * permission. Console senders are refused with a log line. Players without the admin permission
 * always get the inventory opened, whatever they type. Admins can reload the configuration,
 * simulate a vote for a named user, or receive a help listing for any other input.
 */
package de.dravodor.votestreak.commands;

import de.dravodor.votestreak.VoteStreak;
import de.dravodor.votestreak.listener.PlayerVote;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Commands implements CommandExecutor {
	
	/**
	 * Every path returns true, so Bukkit never falls back to printing the command's usage text.
	 */
	public boolean onCommand(CommandSender pSender, Command pCommand, String pLabel, String[] pArgs) {
		
		// check for correct sender (no console)
		if (!(pSender instanceof Player)) {
			// The refusal goes to the server log rather than back to the sender.
			VoteStreak.getPlugin().getLogger().info("Command cannot be executed via console.");
			return true;
		}
		Player player = (Player) pSender;
		
		// redirect into correct method
		if (pArgs.length == 0) {
			// This same call, with the argument 1, is what every non-admin path ends in.
			VoteStreak.getPlugin().createInventory(player, 1);
			return true;
		} else if (pArgs.length == 1) {
			if (player.hasPermission("votestreak.admin")) {
				// check first argument
				if (pArgs[0].equalsIgnoreCase("reload")) {
					VoteStreak.getPlugin().reloadConfiguration();
					// The check runs after the reload, so the message reports the storage backend
					// from the freshly loaded configuration.
					if (VoteStreak.getPlugin().getConfiguration().isMySQL()) {
						player.sendMessage(ChatColor.GOLD + "[VoteStreak] " + ChatColor.WHITE + "Configuration, language and inventory file reloaded (database: MySQL).");
					} else {
						player.sendMessage(ChatColor.GOLD + "[VoteStreak] " + ChatColor.WHITE + "Configuration, language and inventory file reloaded (database: SQLite).");
					}
					
					return true;
				} else {
					sendAdminHelp(player);
					return true;
				}
			} else {
				VoteStreak.getPlugin().createInventory(player, 1);
				return true;
			}
		} else if (pArgs.length == 2) {
			if (player.hasPermission("votestreak.admin")) {
				// check first argument
				if (pArgs[0].equalsIgnoreCase("simulate")) {
					// The name is passed to the vote handler exactly as typed, on a new handler
					// instance, so results show up wherever that handler logs or stores them.
					new PlayerVote().onPlayerVote(pArgs[1]);
					player.sendMessage(ChatColor.GOLD + "[VoteStreak] " + ChatColor.WHITE + "Simulate vote for " + pArgs[1] + ". Check console or database for results.");
					return true;
				} else {
					sendAdminHelp(player);
					return true;
				}
			} else {
				VoteStreak.getPlugin().createInventory(player, 1);
				return true;
			}
		} else {
			// Three or more arguments match no admin command.
			if (player.hasPermission("votestreak.admin")) {
				sendAdminHelp(player);
				return true;
			} else {
				VoteStreak.getPlugin().createInventory(player, 1);
				return true;
			}
		}
		
	}
	
	
	/**
	 * Lists only the two admin subcommands that onCommand recognises.
	 */
	private void sendAdminHelp(Player pPlayer) {
		pPlayer.sendMessage(ChatColor.GOLD + "[VoteStreak] " + ChatColor.WHITE + ChatColor.ITALIC + "Admin commands");
		pPlayer.sendMessage(ChatColor.GRAY + "/votestreak reload " + ChatColor.WHITE + "- Reload configuration, language and inventory file.");
		pPlayer.sendMessage(ChatColor.GRAY + "/votestreak simulate <username> " + ChatColor.WHITE + "- Simulate vote for <username>.");
	}
	
}
