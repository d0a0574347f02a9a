/*
 * Reads the streak menu's title words and item templates from plugins/VoteStreak/inventory.yml,
 * creating an empty file when none exists. load turns each group of material, sub-id, display name
 * and lore keys into a one-item ItemStack. Defaults for absent keys are written back into the YAML
 * before it is saved. The resulting items are shared templates, and VoteStreakInventory clones
 * each one before placing or editing it.
 */
package de.dravodor.votestreak.files;

import de.dravodor.votestreak.VoteStreak;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class InventoryFile {

	private File file;
	private YamlConfiguration cfg;
	
	private String title_day;
	private String title_page;
	private String title_running;
	private String title_stopped;
	
	/**
	 * Templates built once by load. The collected, not-reached and ready display names contain
	 * %day, which VoteStreakInventory replaces with the day number.
	 */
	private ItemStack ITEM_placeholder;
	private ItemStack ITEM_previous_page;
	private ItemStack ITEM_next_page;
	private ItemStack ITEM_collected;
	private ItemStack ITEM_not_reached;
	private ItemStack ITEM_ready;
	private ItemStack ITEM_restart;
	
	public InventoryFile() {
		
		File folder = new File("plugins/VoteStreak");
		
		if (!folder.exists()) {
			folder.mkdir();
		}
		
		file = new File("plugins/VoteStreak/inventory.yml");
		
		if (!file.exists()) {
			VoteStreak.getPlugin().getLogger().info("No inventory file found. Creating new one...");
			try {
				file.createNewFile();
				
				YamlConfiguration cfg = new YamlConfiguration();
				cfg.save(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		cfg = YamlConfiguration.loadConfiguration(file);
		load();
		
	}
	
	@SuppressWarnings("deprecation")
	private void load() {
		
		// With the defaults, these words make a menu title such as [VS] day 3 | page 1/1
		// (running).
		title_day = getString("title.DAY", "day");
		title_page = getString("title.PAGE", "page");
		title_running = getString("title.RUNNING", "running");
		title_stopped = getString("title.STOPPED", "stopped");
		
		// The placeholder fills the menu border and any empty day slots, so by default it has an
		// empty display name and no lore.
		ITEM_placeholder = getItemStack(getString("items.PLACEHOLDER-ITEM.material", "STAINED_GLASS_PANE"), getInt("items.PLACEHOLDER-ITEM.sub-id", 15), 
										getString("items.PLACEHOLDER-ITEM.display-name", ""), getStringList("items.PLACEHOLDER-ITEM.lore", new ArrayList<String>()));
		
		ITEM_previous_page = getItemStack(getString("items.PREVIOUS-PAGE-ITEM.material", "ARROW"), getInt("items.PREVIOUS-PAGE-ITEM.sub-id", 0), 
										  getString("items.PREVIOUS-PAGE-ITEM.display-name", "§7<< previous page <<"), getStringList("items.PREVIOUS-PAGE-ITEM.lore", new ArrayList<String>()));
		
		ITEM_next_page = getItemStack(getString("items.NEXT-PAGE-ITEM.material", "ARROW"), getInt("items.NEXT-PAGE-ITEM.sub-id", 0), 
										  getString("items.NEXT-PAGE-ITEM.display-name", "§7>> next page >>"), getStringList("items.NEXT-PAGE-ITEM.lore", new ArrayList<String>()));
		
		// On a day item these lore lines come first, and VoteStreakInventory appends the day's
		// reward descriptions after them.
		List<String> collected_lore = new ArrayList<String>();
		collected_lore.add("§aalready collected");
		collected_lore.add("§8-=-=-");
		
		ITEM_collected = getItemStack(getString("items.COLLECTED-ITEM.material", "EMERALD_BLOCK"), getInt("items.COLLECTED-ITEM.sub-id", 0), 
				getString("items.COLLECTED-ITEM.display-name", "§eday %day"), getStringList("items.COLLECTED-ITEM.lore", collected_lore));
		
		List<String> not_reached_lore = new ArrayList<String>();
		not_reached_lore.add("§cnot reached yet");
		not_reached_lore.add("§8-=-=-");
		
		ITEM_not_reached = getItemStack(getString("items.NOT-REACHED-ITEM.material", "REDSTONE_BLOCK"), getInt("items.NOT-REACHED-ITEM.sub-id", 0), 
				getString("items.NOT-REACHED-ITEM.display-name", "§eday %day"), getStringList("items.NOT-REACHED-ITEM.lore", not_reached_lore));
		
		List<String> ready_lore = new ArrayList<String>();
		ready_lore.add("§acollect now");
		ready_lore.add("§8-=-=-");
		ready_lore.add("§7§o[click]");
		ready_lore.add("§8-=-=-");
		
		ITEM_ready = getItemStack(getString("items.READY-ITEM.material", "CHEST"), getInt("items.READY-ITEM.sub-id", 0), 
				getString("items.READY-ITEM.display-name", "§eday %day"), getStringList("items.READY-ITEM.lore", ready_lore));
		
		// The restart item appears in the menu only while the streak is stopped.
		List<String> restart_lore = new ArrayList<String>();
		restart_lore.add("§7§o[click]");
		restart_lore.add("§8-=-=-");
		restart_lore.add("§cAll pending");
		restart_lore.add("§crewards will");
		restart_lore.add("§cget lost!");
		
		ITEM_restart = getItemStack(getString("items.RESTART-ITEM.material", "DIAMOND_BLOCK"), getInt("items.RESTART-ITEM.sub-id", 0), 
									getString("items.RESTART-ITEM.display-name", "§crestart streak"), getStringList("items.RESTART-ITEM.lore", restart_lore));
		
		// Saving here writes every default added above, so a newly created file ends up listing
		// all keys.
		try {
			cfg.save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Looks up the material by its name and passes the sub-id, cast to short, as the stack's
	 * damage value, with an amount of 1.
	 */
	private ItemStack getItemStack(String type, int damage, String displayName, List<String> lore) {
		
		ItemStack stack = new ItemStack(Material.getMaterial(type), 1, (short) damage);
		ItemMeta stack_meta = stack.getItemMeta();
		
		stack_meta.setDisplayName(displayName);
		stack_meta.setLore(lore);
		
		stack.setItemMeta(stack_meta);
		
		return stack;
	}
	
	/**
	 * As in Configuration's helpers, a key counts as absent only when getString returns null. The
	 * default is then stored for the save at the end of load and returned as is.
	 */
	private String getString(String entry, String value) {
		if (cfg.getString(entry) == null) {
			cfg.set(entry, value);
			return value;
		} else {
			return cfg.getString(entry);
		}
	}
	
	private List<String> getStringList(String entry, List<String> value) {
		if (cfg.getString(entry) == null) {
			cfg.set(entry, value);
			return value;
		} else {
			return cfg.getStringList(entry);
		}
	}
	
	private int getInt(String entry, int value) {
		if (cfg.getString(entry) == null) {
			cfg.set(entry, value);
			return value;
		} else {
			return cfg.getInt(entry);
		}
	}

	public String getTitle_day() {
		return title_day;
	}

	public String getTitle_page() {
		return title_page;
	}

	public String getTitle_running() {
		return title_running;
	}

	public String getTitle_stopped() {
		return title_stopped;
	}

	/**
	 * Getters return the shared template, not a copy. Callers must clone before editing, as
	 * VoteStreakInventory does, or the change would show in every later menu.
	 */
	public ItemStack getITEM_placeholder() {
		return ITEM_placeholder;
	}

	public ItemStack getITEM_previous_page() {
		return ITEM_previous_page;
	}

	public ItemStack getITEM_next_page() {
		return ITEM_next_page;
	}

	public ItemStack getITEM_collected() {
		return ITEM_collected;
	}

	public ItemStack getITEM_not_reached() {
		return ITEM_not_reached;
	}

	public ItemStack getITEM_ready() {
		return ITEM_ready;
	}

	public ItemStack getITEM_restart() {
		return ITEM_restart;
	}
	
}
