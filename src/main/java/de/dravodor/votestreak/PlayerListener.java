package de.dravodor.votestreak;

import com.vexsoftware.votifier.model.VotifierEvent;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * VoteStreak, determine how many days in a row players vote
 */
public class PlayerListener implements Listener {
    /**
     * When player is voting, call plugin method with player name.
     *
     * @param event VotifierEvent
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onVotifierEvent(VotifierEvent event) {
        // Only the username from the vote is passed on; the voter does not have to be online.
        VoteStreak.getPlugin().onPlayerVote(event.getVote().getUsername());
    }

    /**
     * When player is joining, pass the player on to the plugin.
     *
     * @param event PlayerJoinEvent
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (event.getPlayer() == null)
            return;

        VoteStreak.getPlugin().onPlayerJoin(event.getPlayer());
    }

    /**
     * Handle actions in the inventory.
     *
     * @param event InventoryClickEvent
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getClickedInventory() == null)
            return;

        // The "§6[VS]" title prefix marks this plugin's inventories, and clicks in any other
        // inventory are left alone. The prefix has to match the title used when the inventory is
        // created.
        if (!event.getClickedInventory().getTitle().startsWith("§6[VS]"))
            return;

        // Every click in these inventories is cancelled, so no item can be taken out.
        event.setCancelled(true);

        // Previous page button; current page is stored in the last lore line
        if (event.getSlot() == 48) {
            int page = 0;

            try {
                // The page number is the text after the "§0" marker in the last lore line. For
                // example, a line ending in "§05" gives 5.
                String[] split = event.getCurrentItem().getItemMeta().getLore().get(event.getCurrentItem().getItemMeta().getLore().size() - 1).split("§0");
                page = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                return;
            }

            if (page <= 1)
                return;

            // The open view is closed before the neighbouring page is built.
            event.getWhoClicked().closeInventory();
            page--;
            VoteStreak.getPlugin().createInventory((Player) event.getWhoClicked(), page);

            return;
        }

        // Next page button; current page is stored in the last lore line
        if (event.getSlot() == 50) {
            int page = 0;

            try {
                String[] split = event.getCurrentItem().getItemMeta().getLore().get(event.getCurrentItem().getItemMeta().getLore().size() - 1).split("§0");
                page = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                return;
            }

            // Pages hold 28 days, rounded up. For example, 30 days give (30 + 27) / 28 = 2 pages,
            // so the last page has no next page.
            if (page >= (VoteStreak.getPlugin().getConfiguration().getDays().size() + 27) / 28)
                return;

            event.getWhoClicked().closeInventory();
            page++;
            VoteStreak.getPlugin().createInventory((Player) event.getWhoClicked(), page);

            return;
        }

        // The ready item is recognised by type and durability, not by name. Commands run before
        // onRewardGet records the reward.
        if (event.getCurrentItem().getType().equals(VoteStreak.getPlugin().getInventoryFile().getITEM_ready().getType()) &&
                event.getCurrentItem().getDurability() == VoteStreak.getPlugin().getInventoryFile().getITEM_ready().getDurability()) {
            event.getWhoClicked().closeInventory();
            executeCommands((Player) event.getWhoClicked(), event.getCurrentItem().getItemMeta().getDisplayName());
            VoteStreak.getPlugin().onRewardGet((Player) event.getWhoClicked(), event.getCurrentItem().getItemMeta().getDisplayName());

            return;
        }

        if (event.getCurrentItem().getType().equals(VoteStreak.getPlugin().getInventoryFile().getITEM_restart().getType())) {
            // The restart item only acts in slot 4, so the same material in other slots does
            // nothing.
            if (event.getSlot() == 4) {
                event.getWhoClicked().closeInventory();
                VoteStreak.getPlugin().restartVoteStreak((Player) event.getWhoClicked());
                return;
            }
        }
    }

    /**
     * Execute commands parsed from config while replacing %player by player name.
     *
     * @param player      Player who gets the rewards.
     * @param displayName Display name of the item.
     */
    private void executeCommands(Player player, String displayName) {
        String[] out = displayName.split(" ");
        // The second space-separated word of the display name is the day number. For example, a
        // name with "3" there selects the rewards for day 3.
        int day = Integer.parseInt(out[1]);

        List<String> rewards = VoteStreak.getPlugin().getConfiguration().getRewards().get(day);

        for (int i = 0; i < rewards.size(); i++) {
            // Each reward runs as the console, with every %player replaced by the clicking
            // player's name.
            String command = rewards.get(i).replaceAll("%player", player.getName());
            VoteStreak.getPlugin().getServer().dispatchCommand(VoteStreak.getPlugin().getServer().getConsoleSender(), command);
        }
    }

}
