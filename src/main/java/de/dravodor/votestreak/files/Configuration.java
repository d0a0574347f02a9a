/*
 * Loads the plugin's main settings from plugins/VoteStreak/config.yml, creating an empty file
 * first when none exists. The constructor loads the YAML and then calls load, which reads each
 * setting through helpers that write the default back into the YAML whenever a key is absent. The
 * final save therefore leaves a file listing every setting, including entries for newly enabled
 * days. After construction the results are only read through getters, which hand out the stored
 * objects themselves.
 */
package de.dravodor.votestreak.files;

import de.dravodor.votestreak.VoteStreak;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

public class Configuration {
	
	private File file;
	private YamlConfiguration cfg;
	
	private boolean isMySQL;
	private String mysql_host;
	private String mysql_port;
	private String mysql_database;
	private String mysql_user;
	private String mysql_pass;
	
	private int votepages;
	private List<Integer> days;
	private HashMap<Integer, List<String>> descriptions = new HashMap<Integer, List<String>>();
	private HashMap<Integer, List<String>> rewards = new HashMap<Integer, List<String>>();
	
	/**
	 * Paths are relative to the server's working directory. A failed file creation is only
	 * printed, and loading still runs afterwards.
	 */
	public Configuration() {
		
		File folder = new File("plugins/VoteStreak");
		
		if (!folder.exists()) {
			folder.mkdir();
		}
		
		file = new File("plugins/VoteStreak/config.yml");
		
		if (!file.exists()) {
			VoteStreak.getPlugin().getLogger().info("No configuration file found. Creating new one...");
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
	
	private void load() {
		
		// The port is kept as a string defaulting to 3306; the database name, user and password
		// default to empty strings.
		isMySQL = getBoolean("database.use-mysql", false);
		mysql_host = getString("database.mysql.hostname", "localhost");
		mysql_port = getString("database.mysql.port", "3306");
		mysql_database = getString("database.mysql.database", "");
		mysql_user = getString("database.mysql.user", "");
		mysql_pass = getString("database.mysql.pass", "");
		
		// Votes needed to complete a streak day.
		votepages = getInt("streak.vote-pages", 1);
		
		List<Integer> days_value = new ArrayList<Integer>();
		for(int i = 1; i <= 7; i ++) {
			days_value.add(i);
		}
		
		// The default is days 1 to 7. A HashSet removes duplicates, then the list is refilled and
		// sorted ascending, so a configured 3, 1, 3 becomes 1, 3 and is written back.
		// VoteStreakInventory pages through this list by position, so its order decides where each
		// day appears.
		days = getIntegerList("streak.enabled-days", days_value);
		Set<Integer> days_set = new HashSet<Integer>();
		days_set.addAll(days);
		
		days.clear();
		days.addAll(days_set);
		
		// sorting
		Collections.sort(days, new Comparator<Integer>() {
			@Override
			public int compare(Integer day1, Integer day2) {
				return day1 - day2;
			}		
		});
		
		cfg.set("streak.enabled-days", days);
		
		// Built-in defaults for days 1 to 7, where list index i - 1 belongs to day i; day 5, for
		// example, gets two description lines and two commands.
		List<List<String>> description_list = new ArrayList<List<String>>();
		List<List<String>> reward_list = new ArrayList<List<String>>();
		
		List<String> description_1 = new ArrayList<String>();
		description_1.add("64 stones");
		List<String> reward_1 = new ArrayList<String>();
		reward_1.add("give %player stone 64");
		description_list.add(description_1);
		reward_list.add(reward_1);
		
		List<String> description_2 = new ArrayList<String>();
		description_2.add("8 iron ore");
		List<String> reward_2 = new ArrayList<String>();
		reward_2.add("give %player iron_ore 8");
		description_list.add(description_2);
		reward_list.add(reward_2);
		
		List<String> description_3 = new ArrayList<String>();
		description_3.add("16 books");
		List<String> reward_3 = new ArrayList<String>();
		reward_3.add("give %player book 16");
		description_list.add(description_3);
		reward_list.add(reward_3);
		
		List<String> description_4 = new ArrayList<String>();
		description_4.add("1 iron helmet");
		List<String> reward_4 = new ArrayList<String>();
		reward_4.add("give %player iron_helmet 1");
		description_list.add(description_4);
		reward_list.add(reward_4);
		
		List<String> description_5 = new ArrayList<String>();
		description_5.add("1 diamond pickaxe");
		description_5.add("32 logs");
		List<String> reward_5 = new ArrayList<String>();
		reward_5.add("give %player diamond_pickaxe 1");
		reward_5.add("give %player log 32");
		description_list.add(description_5);
		reward_list.add(reward_5);
		
		List<String> description_6 = new ArrayList<String>();
		description_6.add("1 diamond block");
		List<String> reward_6 = new ArrayList<String>();
		reward_6.add("give %player diamond_block 1");
		description_list.add(description_6);
		reward_list.add(reward_6);
		
		List<String> description_7 = new ArrayList<String>();
		description_7.add("epic sword");
		List<String> reward_7 = new ArrayList<String>();
		reward_7.add("give %player diamond_sword 1 name:&4&n%player's_sword lore:&7One_sword_to_rule_them_all!");
		description_list.add(description_7);
		reward_list.add(reward_7);
		
		// Every enabled day gets an entry in both maps, so VoteStreakInventory can look up
		// descriptions for any day in the list. A day already in the file keeps its own lists;
		// otherwise the default is written under streak.<day>.description and
		// streak.<day>.commands.
		for(int i : days) {
			
			if (description_list.size() >= i && reward_list.size() >= i) { // days beyond the default lists get empty defaults instead of an IndexOutOfBoundsException
				descriptions.put(i, getStringList("streak." + i + ".description", description_list.get((i - 1))));
				rewards.put(i, getStringList("streak." + i + ".commands", reward_list.get((i - 1))));
			} else {
				descriptions.put(i, getStringList("streak." + i + ".description", new ArrayList<String>()));
				rewards.put(i, getStringList("streak." + i + ".commands", new ArrayList<String>()));
			}
			
			
		}
		
		try {
			cfg.save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Each helper treats a key as missing only when getString returns null. It then stores the
	 * given default in the YAML, to be saved at the end of load, and returns that same default
	 * object.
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
	
	private List<Integer> getIntegerList(String entry, List<Integer> value) {
		if (cfg.getString(entry) == null) {
			cfg.set(entry, value);
			return value;
		} else {
			return cfg.getIntegerList(entry);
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
	
	private boolean getBoolean(String entry, boolean value) {
		if (cfg.getString(entry) == null) {
			cfg.set(entry, value);
			return value;
		} else {
			return cfg.getBoolean(entry);
		}
	}
	
	public boolean isMySQL() {
		return isMySQL;
	}
	
	public String getMySQLHost() {
		return mysql_host;
	}
	
	public String getMySQLPort() {
		return mysql_port;
	}
	
	public String getMySQLDatabase() {
		return mysql_database;
	}
	
	public String getMySQLUser() {
		return mysql_user;
	}
	
	public String getMySQLPassword() {
		return mysql_pass;
	}
	
	public int getVotepages() {
		return votepages;
	}
	
	/**
	 * The live sorted list is returned, not a copy, so a caller that changes it changes the order
	 * every other caller sees.
	 */
	public List<Integer> getDays() {
		return days;
	}
	
	/**
	 * Keyed by day number; both maps hold an entry for every day in the enabled list.
	 */
	public HashMap<Integer, List<String>> getDescriptions() {
		return descriptions;
	}
	
	public HashMap<Integer, List<String>> getRewards() {
		return rewards;
	}

}
