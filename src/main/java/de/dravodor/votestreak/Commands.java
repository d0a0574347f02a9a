/*
 * Handles the votestreak command for players only. With no arguments, and for any sender without
 * votestreak.admin, it opens page 1 of the reward inventory. Admins can reload the configuration
 * or simulate a vote, and any other input shows them the admin help. Every path returns true, so
 * Bukkit never prints its own usage text.
 */
package de.dravodor.votestreak;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * VoteStreak, determine how many days in a row players vote
 */
public class Commands implements CommandExecutor {
    /**
     * Receive and define commands for VoteStreak.
     *
     * @param sender  Person who sent the command.
     * @param command Command that was sent.
     * @param label   The alias of the command used.
     * @param args    Arguments passed by the person.
     * @return Did the command succeed?
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console has no inventory to open, so it is only logged and refused.
        if (!(sender instanceof Player)) {
            VoteStreak.getPlugin().getLogger().info("Command cannot be executed via console.");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            VoteStreak.getPlugin().createInventory(player, 1);
            return true;
        } else if (args.length == 1) {
            // A non-admin's argument is ignored rather than rejected, so any single word still
            // opens the inventory.
            if (!player.hasPermission("votestreak.admin")) {
                VoteStreak.getPlugin().createInventory(player, 1);
                return true;
            }

            if (args[0].equalsIgnoreCase("reload")) {
                VoteStreak.getPlugin().reloadConfiguration();

                // The database type is read after the reload, so the message names the newly
                // loaded setting.
                if (VoteStreak.getPlugin().getConfiguration().isMySQL())
                    player.sendMessage(ChatColor.GOLD + "[VoteStreak] " + ChatColor.WHITE + "Configuration, language and inventory file reloaded (database: MySQL).");
                else
                    player.sendMessage(ChatColor.GOLD + "[VoteStreak] " + ChatColor.WHITE + "Configuration, language and inventory file reloaded (database: SQLite).");

                return true;
            }

            sendAdminHelp(player);
            return true;
        } else if (args.length == 2) {
            if (!player.hasPermission("votestreak.admin")) {
                VoteStreak.getPlugin().createInventory(player, 1);
                return true;
            }

            if (args[0].equalsIgnoreCase("simulate")) {
                // The untrimmed name goes to the same onPlayerVote entry point that Votifier
                // events use; trim only tidies the chat message.
                VoteStreak.getPlugin().onPlayerVote(args[1]);
                player.sendMessage(ChatColor.GOLD + "[VoteStreak] " + ChatColor.WHITE + "Simulate vote for " + args[1].trim() + ". Check console or database for results.");
                return true;
            }

            sendAdminHelp(player);
            return true;
        }

        // Reached only with three or more arguments, for which no subcommand exists.
        if (player.hasPermission("votestreak.admin"))
            sendAdminHelp(player);
        else
            VoteStreak.getPlugin().createInventory(player, 1);

        return true;
    }

    /**
     * Send help message to the player.
     */
    private void sendAdminHelp(Player player) {
        // Lists just the two subcommands that onCommand actually recognises.
        player.sendMessage(ChatColor.GOLD + "[VoteStreak] " + ChatColor.WHITE + ChatColor.ITALIC + "Admin commands");
        player.sendMessage(ChatColor.GRAY + "/votestreak reload " + ChatColor.WHITE + "- Reload configuration, language and inventory file.");
        player.sendMessage(ChatColor.GRAY + "/votestreak simulate <username> " + ChatColor.WHITE + "- Simulate vote for <username>.");
    }
}
