/*
 * Builds the 54-slot chest view of a player's vote streak for one page. A border of placeholder
 * items leaves a 4-by-7 interior of 28 slots. addItem then drops one item per configured day into
 * the next free slot, so days fill the interior left to right and top to bottom. Each day's item
 * is chosen from the player's day-to-status map and labelled with the day number and the
 * configured reward descriptions. Page arrows, and for a stopped streak a restart item, are placed
 * last so they overwrite border slots.
 */
package de.dravodor.votestreak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class VoteStreakInventory {
	
	/**
	 * Page counts from 1. days maps a streak day number to a status text: COLLECTED and READY are
	 * matched ignoring case, and any other value or a missing day shows the not-reached item. Item
	 * templates come from the plugin's InventoryFile and the ordered day list from its
	 * Configuration.
	 */
	public static Inventory createInventory(int day, int page, HashMap<Integer, String> days, boolean running)  {
		
		Inventory inv = null;
		
		if (running) {
			// The page total is rounded up, as the page arrows count it: 28 days give "1/1" and 29
			// give "1/2".
			inv = Bukkit.createInventory(null, 54, ChatColor.GOLD + "[VS] " + ChatColor.DARK_GRAY + VoteStreak.getPlugin().getInventoryFile().getTitle_day() + " " + day + " | " + 
						   VoteStreak.getPlugin().getInventoryFile().getTitle_page() + " " + page + "/" + ((VoteStreak.getPlugin().getConfiguration().getDays().size() + 27) / 28) + ChatColor.GREEN + 
						   " (" + VoteStreak.getPlugin().getInventoryFile().getTitle_running() + ")");
		} else {
			inv = Bukkit.createInventory(null, 54, ChatColor.GOLD + "[VS] " + ChatColor.DARK_GRAY + VoteStreak.getPlugin().getInventoryFile().getTitle_day() + " " + day + " | " + 
					   VoteStreak.getPlugin().getInventoryFile().getTitle_page() + " " + page + "/" + ((VoteStreak.getPlugin().getConfiguration().getDays().size() + 27) / 28) + ChatColor.RED + 
					   " (" + VoteStreak.getPlugin().getInventoryFile().getTitle_stopped() + ")");
		}
		
		// The border goes in before any day item because addItem fills the first empty slot;
		// otherwise days would land in the top row or the side columns.
		for(int i = 0; i < 9; i ++) {
			inv.setItem(i, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		}
		
		for(int i = 45; i < 54; i ++) {
			inv.setItem(i, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		}
		
		// Left column slots 9, 18, 27, 36 and right column slots 17, 26, 35, 44. Together with the
		// top and bottom rows, this leaves slots 10-16, 19-25, 28-34 and 37-43 free for days.
		inv.setItem(9, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		inv.setItem(18, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		inv.setItem(27, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		inv.setItem(36, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		inv.setItem(17, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		inv.setItem(26, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		inv.setItem(35, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		inv.setItem(44, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
		
		// These are positions in the sorted day list, not day numbers. Page 2 covers positions 28
		// to 55, so with 30 configured days only positions 28 and 29 are shown.
		int begin = 28 * (page - 1);
		int end = 28 * (page);
		
		for(int it = begin; it < end; it ++) {
			
			int i = 0;
			
			// Reading past the end of the day list ends the page early, which is how a short last
			// page stops.
			try {
				i = VoteStreak.getPlugin().getConfiguration().getDays().get(it);
			} catch(IndexOutOfBoundsException e) {
				break;
			}
			
			if (days.containsKey(i) && days.get(i).equalsIgnoreCase("COLLECTED")) {
				
				// Templates are cloned so the shared item held by InventoryFile keeps its %day
				// name and its lore. For day 5 a name of day %day becomes day 5, and each
				// description line is appended below the template lore with an arrow and gray
				// colour.
				ItemStack collected = VoteStreak.getPlugin().getInventoryFile().getITEM_collected().clone();
				ItemMeta collected_meta = collected.getItemMeta();
				List<String> collected_lore = collected_meta.getLore();
				collected_meta.setDisplayName(collected_meta.getDisplayName().replaceAll("%day", i + ""));
				
				for(int x = 0; x < VoteStreak.getPlugin().getConfiguration().getDescriptions().get(i).size(); x ++) {
					collected_lore.add("➡ " + ChatColor.GRAY + VoteStreak.getPlugin().getConfiguration().getDescriptions().get(i).get(x));
				}
				collected_meta.setLore(collected_lore);
				collected.setItemMeta(collected_meta);
				
				inv.addItem(collected);
				
			} else if (days.containsKey(i) && days.get(i).equalsIgnoreCase("READY")) {
				
				ItemStack ready = VoteStreak.getPlugin().getInventoryFile().getITEM_ready().clone();
				ItemMeta ready_meta = ready.getItemMeta();
				List<String> ready_lore = ready_meta.getLore();
				ready_meta.setDisplayName(ready_meta.getDisplayName().replaceAll("%day", i + ""));
				
				for(int x = 0; x < VoteStreak.getPlugin().getConfiguration().getDescriptions().get(i).size(); x ++) {
					ready_lore.add("➡ " + ChatColor.GRAY + VoteStreak.getPlugin().getConfiguration().getDescriptions().get(i).get(x));
				}
				
				ready_meta.setLore(ready_lore);
				ready.setItemMeta(ready_meta);
				
				inv.addItem(ready);
				
			} else {
				
				ItemStack not_reached = VoteStreak.getPlugin().getInventoryFile().getITEM_not_reached().clone();
				ItemMeta not_reached_meta = not_reached.getItemMeta();
				List<String> not_reached_lore = not_reached_meta.getLore();
				not_reached_meta.setDisplayName(not_reached_meta.getDisplayName().replaceAll("%day", i + ""));
				
				for(int x = 0; x < VoteStreak.getPlugin().getConfiguration().getDescriptions().get(i).size(); x ++) {
					not_reached_lore.add("➡ " + ChatColor.GRAY + VoteStreak.getPlugin().getConfiguration().getDescriptions().get(i).get(x));
				}
				
				not_reached_meta.setLore(not_reached_lore);
				not_reached.setItemMeta(not_reached_meta);
				
				
				inv.addItem(not_reached);
			
			}
			
		}
		
		// Fills interior slots left empty on a short last page, treating an AIR stack the same as
		// an empty slot.
		for(int i = 0; i < 54; i ++) {
			if (inv.getItem(i) == null) {
				inv.setItem(i, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
			} else if (inv.getItem(i).getType().equals(Material.AIR)) {
				inv.setItem(i, VoteStreak.getPlugin().getInventoryFile().getITEM_placeholder().clone());
			}
		}
		
		// Both arrows carry the current page as an extra black lore line. It is appended after any
		// configured lore, or is the only line when the template has none, so the item itself
		// records which page it was shown on.
		ItemStack ITEM_previous = VoteStreak.getPlugin().getInventoryFile().getITEM_previous_page().clone();
		if (ITEM_previous.getItemMeta().getLore() != null) {
			ItemMeta previous_meta = ITEM_previous.getItemMeta();
			List<String> previous_lore = previous_meta.getLore();
			
			previous_lore.add(ChatColor.BLACK + "" + page);
			
			previous_meta.setLore(previous_lore);
			ITEM_previous.setItemMeta(previous_meta);
		} else {
			ItemMeta previous_meta = ITEM_previous.getItemMeta();
			List<String> previous_lore = new ArrayList<String>();
			
			previous_lore.add(ChatColor.BLACK + "" + page);
			
			previous_meta.setLore(previous_lore);
			ITEM_previous.setItemMeta(previous_meta);
		}
		// Slots 48 and 50 sit in the bottom border row on either side of its centre slot 49.
		inv.setItem(48, ITEM_previous);
		
		ItemStack ITEM_next = VoteStreak.getPlugin().getInventoryFile().getITEM_next_page().clone();
		if (ITEM_next.getItemMeta().getLore() != null) {
			ItemMeta next_meta = ITEM_next.getItemMeta();
			List<String> next_lore = next_meta.getLore();
			
			next_lore.add(ChatColor.BLACK + "" + page);
			
			next_meta.setLore(next_lore);
			ITEM_next.setItemMeta(next_meta);
		} else {
			ItemMeta next_meta = ITEM_next.getItemMeta();
			List<String> next_lore = new ArrayList<String>();
			
			next_lore.add(ChatColor.BLACK + "" + page);
			
			next_meta.setLore(next_lore);
			ITEM_next.setItemMeta(next_meta);
		}
		inv.setItem(50, ITEM_next);
		
		// The restart item replaces the placeholder in the middle of the top row, and only when
		// the streak is stopped.
		if (!running) {
			inv.setItem(4, VoteStreak.getPlugin().getInventoryFile().getITEM_restart().clone());
		}
		
		return inv;
		
	}

}
