/*
 * Routes Bukkit and Votifier events: a vote passes its username to PlayerVote, a join passes the
 * player to PlayerJoin, and clicks inside the plugin's reward inventory become page changes,
 * reward claims or a streak restart. The inventory is recognised by its title prefix, and the
 * current page is read back from the last lore line of the clicked page button.
 */
package de.dravodor.votestreak.listener;

import com.vexsoftware.votifier.model.VotifierEvent;

import de.dravodor.votestreak.VoteStreak;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerListener implements Listener {

	/**
	 * Called when a player voted
	 * 
	 * @param pEvent
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onVotifierEvent(VotifierEvent pEvent) {
		PlayerVote playerVote = new PlayerVote();
		playerVote.onPlayerVote(pEvent.getVote().getUsername());
	}

	/**
	 * Called when player join server
	 * 
	 * @param pEvent
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent pEvent) {
		new PlayerJoin().onPlayerJoin(pEvent.getPlayer());
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onInventoryClick(InventoryClickEvent pEvent) {
		if (pEvent.isCancelled()) {
			return;
		}
		if (pEvent.getView() == null) {
			return;
		}
		// Any other inventory is left alone; in this one every click is cancelled so no item can
		// be taken or moved.
		if (!(pEvent.getView().getTitle().startsWith("§6[VS]"))) {
			return;
		}

		pEvent.setCancelled(true);

		if (pEvent.getCurrentItem() == null) {
			return;
		}
		if (pEvent.getSlot() == 48) {
			int page = 0;
			try {
				// The page number is the text after the marker in the button's last lore line; a
				// non-numeric value abandons the click.
				String[] split = pEvent.getCurrentItem().getItemMeta().getLore().get((pEvent.getCurrentItem().getItemMeta().getLore().size()) - 1).split("§0");
				page = Integer.parseInt(split[1]);
			} catch (NumberFormatException e) {
				return;
			}
			// Page 1 has no previous page, so nothing happens.
			if (page <= 1) {
				return;
			}
			pEvent.getWhoClicked().closeInventory();
			page -= 1;
			VoteStreak.getPlugin().createInventory(((Player) pEvent.getWhoClicked()), page);
			return;

		} else if (pEvent.getSlot() == 50) {
			int page = 0;
			try {
				String[] split = pEvent.getCurrentItem().getItemMeta().getLore().get((pEvent.getCurrentItem().getItemMeta().getLore().size()) - 1).split("§0");
				page = Integer.parseInt(split[1]);
			} catch (NumberFormatException e) {
				return;
			}
			int maxpages = 1;
			// Ceiling division of the configured day count by 28 days per page, e.g. 30 days give
			// 2 pages and 28 days give 1.
			if (VoteStreak.getPlugin().getConfiguration().getDays().size() % 28 == 0) {
				maxpages = VoteStreak.getPlugin().getConfiguration().getDays().size() / 28;
			} else {
				maxpages = (VoteStreak.getPlugin().getConfiguration().getDays().size() / 28) + 1;
			}
			if (page >= maxpages) {
				return;
			}
			pEvent.getWhoClicked().closeInventory();
			page += 1;
			VoteStreak.getPlugin().createInventory(((Player) pEvent.getWhoClicked()), page);
			return;

		} else {
			// A ready item runs its commands first, then onRewardGet receives the same display
			// name.
			if (pEvent.getCurrentItem().getType().equals(VoteStreak.getPlugin().getInventoryFile().getITEM_ready().getType())) {
				pEvent.getWhoClicked().closeInventory();
				this.executeCommands(((Player) pEvent.getWhoClicked()), pEvent.getCurrentItem().getItemMeta().getDisplayName());
				VoteStreak.getPlugin().onRewardGet(((Player) pEvent.getWhoClicked()), pEvent.getCurrentItem().getItemMeta().getDisplayName());
				return;
			} else if (pEvent.getCurrentItem().getType().equals(VoteStreak.getPlugin().getInventoryFile().getITEM_restart().getType())) {
				// The restart item only acts in slot 4; elsewhere the click is just cancelled.
				if (pEvent.getSlot() == 4) {
					pEvent.getWhoClicked().closeInventory();
					VoteStreak.getPlugin().restartVoteStreak(((Player) pEvent.getWhoClicked()));
					return;
				}
			}
		}
	}

	/**
	 * Runs the reward commands configured for the day named in the item's
	 * display name as console.
	 * 
	 * @param pPlayer
	 * @param pDisplayName
	 */
	private void executeCommands(Player pPlayer, String pDisplayName) {
		// The day is parsed from the second space-separated word of the display name, e.g. a
		// second word 7 selects day 7's commands; each runs as the console with %player replaced
		// by the clicker's name.
		String[] out = pDisplayName.split(" ");
		int day = Integer.parseInt(out[1]);
		List<String> rewards = VoteStreak.getPlugin().getConfiguration().getRewards().get(day);
		for (int i = 0; i < rewards.size(); i++) {
			String command = rewards.get(i).replaceAll("%player", pPlayer.getName());
			VoteStreak.getPlugin().getServer().dispatchCommand(VoteStreak.getPlugin().getServer().getConsoleSender(), command);
		}
	}
}
