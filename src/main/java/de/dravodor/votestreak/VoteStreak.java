/*
 * Tracks each player's daily vote streak in one "votestreak" table, kept in MySQL or SQLite
 * depending on the configuration. Player joins, votes, streak restarts, reward collection and menu
 * opening each run as an asynchronous task. Each task opens a new DatabaseHandler through
 * openDatabaseConnection, which also creates the table if it is missing, then reads or updates the
 * player's row, sends messages from the language file, and closes the connection. A row holds the
 * last vote date, the streak day, the collected days as space-separated numbers and a running
 * flag. checkNewDay turns the last vote date into a gap in days, and that gap decides whether a
 * vote extends, restarts, ignores or stops the streak.
 */
package de.dravodor.votestreak;

import de.dravodor.votestreak.files.Configuration;
import de.dravodor.votestreak.files.InventoryFile;
import de.dravodor.votestreak.files.LanguageFile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class VoteStreak extends JavaPlugin {
	
	/**
	 * Set in onEnable; the anonymous tasks and other classes reach the configuration and messages
	 * through getPlugin(), which returns null before that.
	 */
	private static VoteStreak plugin = null;
	/**
	 * These three are replaced on every reloadConfiguration call, so readers always get the most
	 * recently loaded objects.
	 */
	private Configuration cfgFile = null;
	private LanguageFile langFile = null;
	private InventoryFile invFile = null;
	
	@Override
	public void onEnable() {
		// Must be assigned before the command executor and listener are registered, because they
		// can call getPlugin() as soon as events arrive.
		VoteStreak.plugin = this;
		// Loads the files and opens the database once, so the table exists before the first player
		// event.
		this.reloadConfiguration();
		
		//Register Commands
		getCommand("votestreak").setExecutor(new de.dravodor.votestreak.commands.Commands());
		
		//Register Events
		PluginManager pm = Bukkit.getPluginManager();
		pm.registerEvents(new de.dravodor.votestreak.listener.PlayerListener(),this);
		
		if(cfgFile.isMySQL()) getLogger().info("Plugin enabled (database: MySQL).");
		else getLogger().info("Plugin enabled (database: SQLite).");
	}
	
	@Override
	public void onDisable() { getServer().getLogger().info("Plugin disabled."); }
	
	/**
	 * A failed connection here is only logged by openDatabaseConnection; the newly loaded files
	 * stay in use either way.
	 */
	public void reloadConfiguration () {
		this.cfgFile = new Configuration();
		this.langFile = new LanguageFile();
		this.invFile = new InventoryFile();
		DatabaseHandler dbHandler = openDatabaseConnection();
		closeDatabaseConnection(dbHandler);
	}
	
	public DatabaseHandler getSqlHandler () {
		// Builds an unopened handler on each call from the current configuration, passing the
		// table name, the plugin folder path and the MySQL flag.
		return new DatabaseHandler(getLogger(),cfgFile.getMySQLHost(),cfgFile.getMySQLPort(),cfgFile.getMySQLDatabase(),cfgFile.getMySQLUser(),
				cfgFile.getMySQLPassword(),"votestreak","plugins/VoteStreak",cfgFile.isMySQL());
	}
	
	/**
	 * Returns an open handler with the table ensured, or null when open() returns null or throws.
	 * Every caller checks for null and later passes the handler to closeDatabaseConnection.
	 */
	private DatabaseHandler openDatabaseConnection () {
		DatabaseHandler dbHandler = getSqlHandler();
		try {
			if (dbHandler.open() == null) {
				getLogger().warning("Cannot open connection: " + cfgFile.getMySQLUser() + "@" + cfgFile.getMySQLHost() + ":" + cfgFile.getMySQLPort());
				return null;
			}
		} catch (SQLException e) {
			getLogger().warning(e.getMessage());
			getLogger().warning("Cannot open connection: " + cfgFile.getMySQLUser() + "@" + cfgFile.getMySQLHost() + ":" + cfgFile.getMySQLPort());
			return null;
		}
		// The two schemas differ only in where UNSIGNED goes (after the type for MySQL, before it
		// for SQLite). collected is NOT NULL with no default, so every insert must supply it.
		if (cfgFile.isMySQL()) {
			if (!dbHandler.checkTable("votestreak")) {
				dbHandler.createTable("CREATE TABLE votestreak (uuid CHAR(36) PRIMARY KEY, name VARCHAR(256) NOT NULL DEFAULT 'unknown', "
						+ "lastvoted CHAR(10), day INTEGER(10) UNSIGNED NOT NULL DEFAULT '0', collected TEXT NOT NULL, running TINYINT(1) UNSIGNED NOT NULL DEFAULT '1', "
						+ "votepages INTEGER(10) UNSIGNED NOT NULL DEFAULT '0');");
			}
		} else {
			if (!dbHandler.checkTable("votestreak")) {
				dbHandler.createTable("CREATE TABLE votestreak ("
						+ "uuid CHAR(36) PRIMARY KEY, "
						+ "name VARCHAR(256) NOT NULL DEFAULT 'unknown', "
						+ "lastvoted CHAR(10), "
						+ "day UNSIGNED INTEGER(10) NOT NULL DEFAULT '0', "
						+ "collected TEXT NOT NULL, "
						+ "running UNSIGNED TINYINT(1) NOT NULL DEFAULT '1', "
						+ "votepages UNSIGNED INTEGER(10) NOT NULL DEFAULT '0');");
			}
		}
		return dbHandler;
	}
	
	/**
	 * Accepts null from a failed open and an already closed connection; any exception is printed,
	 * not rethrown.
	 */
	private void closeDatabaseConnection (DatabaseHandler dbHandler) {
		try {
			if (dbHandler == null) return;
			if (!dbHandler.checkConnection()) return;
			dbHandler.close();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	// Escapes a value for use inside a single-quoted SQL literal
	private String escapeSql (String value) {
		if (value == null) return null;
		String escaped = value;
		// Backslashes are doubled only for MySQL, which treats them as escape characters in
		// literals; single quotes are doubled for both, so O'Neil becomes O''Neil.
		if (cfgFile.isMySQL()) escaped = escaped.replace("\\", "\\\\");
		return escaped.replace("'", "''");
	}
	
	/**
	 * Runs in an asynchronous task. The first join creates the row; later joins refresh the name,
	 * remind the player about open rewards, and stop a streak that has lapsed.
	 */
	public void onPlayerJoin(Player player) {
		BukkitRunnable runnable = new BukkitRunnable() {
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player,"error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;
				try {
					sqlres = dbHandler.query("SELECT name,lastvoted,day,collected,running FROM votestreak WHERE uuid='" + player.getUniqueId() + "'");
					if (sqlres == null || !sqlres.next()) {
						// The new row gets the column defaults: day 0, running 1, name from this
						// insert and an empty collected string.
						dbHandler.query("INSERT INTO votestreak (uuid,name,collected) VALUES ('" + player.getUniqueId() + "', '" + escapeSql(player.getName()) + "', '')");
					} else {
						String name            = sqlres.getString(1);
						String lastvoted       = sqlres.getString(2);
						int day                = sqlres.getInt(3);
						String collected       = sqlres.getString(4);
						int running            = sqlres.getInt(5);
						// Closed early because the handler is reused for the updates below; the
						// later close calls repeat this harmlessly.
						sqlres.close();
						// Rows are keyed by UUID, but votes arrive by name in onPlayerVote, so the
						// stored name has to follow renames.
						if (!name.equals(player.getName())) {
							dbHandler.query("UPDATE votestreak SET name='" + escapeSql(player.getName()) + "' WHERE uuid='" + player.getUniqueId() + "'");
							getPlugin().getLogger().info("Updated username of player " + player.getName() + " in database (before: " + name + ").");
						}
						if (running == 0) {
							sendMsg(player,"info.ALREADY-STOPPED");
						}
						List<String> collected_list = new ArrayList<String>();
						// An empty string splits into one empty element, so the list is never
						// empty; day numbers are compared as text.
						String[] collected_split = collected.split(" ");
						for (int i=0;i<collected_split.length;i++) collected_list.add(collected_split[i]);
						if (running == 1) {
							// Sends REWARDS-OPEN at most once: for the first configured day that
							// is reached but not collected. With days [1,3,7], day 4 and collected
							// "1", day 3 triggers it.
							for(int i : getPlugin().getConfiguration().getDays()) {
								if (!(collected_list.contains(i+""))) {
									if (i <= day) {
										sendMsg(player,"info.REWARDS-OPEN");
										break;
									}
								}
							}
						}
						// A gap above 1 means at least one calendar day had no vote; -1 (no last
						// vote), 0 and 1 leave the streak alone.
						int checkNewDay = getPlugin().checkNewDay(lastvoted);
						if (checkNewDay > 1) {
							getPlugin().getLogger().info(player.getName() + "'s VoteStreak has been stopped. Last vote of player was: " + lastvoted);
							dbHandler.query("UPDATE votestreak SET lastvoted=NULL, running='0' WHERE uuid='" + player.getUniqueId() + "'");
							sendMsg(player,"info.STREAK-STOPPED");
						}
					}
					if (sqlres != null) sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player,"error.DATABASE-ERROR"); 
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e2) {}
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}
	
	/**
	 * Votes are matched by stored player name, so a name that never joined is only logged.
	 */
	public void onPlayerVote(String username) {
		BukkitRunnable runnable = new BukkitRunnable() {	
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					getPlugin().getLogger().warning("Error while connecting to database. Cannot add vote of " + username + " to database.");
					return;
				}
				String safeUsername = escapeSql(username);
				ResultSet sqlres = null;
				try {
					sqlres = dbHandler.query("SELECT lastvoted,day,running FROM votestreak WHERE name='" + safeUsername + "'");
					if (sqlres != null && sqlres.next()) {
						String lastvoted   = sqlres.getString(1);
						int day            = sqlres.getInt(2);
						int running        = sqlres.getInt(3);
						sqlres.close();
						// The last entry of the configured days is the final streak day. A row
						// already at or past it is clamped to that day and stopped, which sends it
						// to the else branch below.
						if(day >= getPlugin().getConfiguration().getDays().get(getPlugin().getConfiguration().getDays().size()-1)) {
							dbHandler.query("UPDATE votestreak SET lastvoted=NULL, day='" + getPlugin().getConfiguration().getDays().get(getPlugin().getConfiguration().getDays().size()-1) + "', running='0'" + " WHERE name='" + safeUsername + "'");
							lastvoted  = null;
							running    = 0;
						}
						if (running == 1 && day <= getPlugin().getConfiguration().getDays().get(getPlugin().getConfiguration().getDays().size()-1)) {
							int checkNewDay = getPlugin().checkNewDay(lastvoted);
							// 0 means the player already voted today. -1 means there is no last
							// vote, so the streak starts again at day 1.
							if (checkNewDay == 0) {
								getPlugin().getLogger().info(username + "'s second vote on this day. Will be ignored...");
							} else if (checkNewDay == -1) {
								dbHandler.query("UPDATE votestreak SET lastvoted='" + LocalDate.now().toString() + "', day='1', running='1' WHERE name='" +safeUsername+ "'");
								if(getPlugin().getConfiguration().getDays().contains(day+1)) {
									Player player = Bukkit.getServer().getPlayer(username);
									if (player != null) {
										sendMsg(player,"info.NEW-REWARDS");
									}
								}
								getPlugin().getLogger().info(username + "'s first vote on this day. Added successfully to database. Last voted set to: " + LocalDate.now().toString());
							} else if (checkNewDay == 1) {
								// With a final day of 30 and day 29, this vote reaches 30: the
								// streak is finished, stopped and its date cleared. Otherwise day
								// goes up by one and today's ISO date is stored for checkNewDay.
								if(day+1 == getPlugin().getConfiguration().getDays().get(getPlugin().getConfiguration().getDays().size()-1)) {
									dbHandler.query("UPDATE votestreak SET lastvoted=NULL, day='"+ (day+1) +"', running='0' WHERE name= '"+safeUsername+"'");
									Player player = Bukkit.getServer().getPlayer(username);
									if (player != null) {
										sendMsg(player,"info.STREAK-FINISHED");
									}
								} else {
									dbHandler.query("UPDATE votestreak SET lastvoted='" + LocalDate.now().toString() + "', day='" + (day+1) + "' WHERE name='" + safeUsername + "'");
									if(getPlugin().getConfiguration().getDays().contains(day+1)) {
										Player player = Bukkit.getServer().getPlayer(username);
										if (player != null) {
											sendMsg(player,"info.NEW-REWARDS");
										}
									}
								}	
								getPlugin().getLogger().info("[VoteStreak] " + username + "'s first vote on this day. Added successfully to database. Last voted set to: " + LocalDate.now().toString());
							} else {
								getPlugin().getLogger().info(username + "'s VoteStreak has been stopped. Last vote of player was: " + lastvoted);
								dbHandler.query("UPDATE votestreak SET lastvoted=NULL, running='0' WHERE name='" + safeUsername + "'");
								Player player = Bukkit.getServer().getPlayer(username);
								if (player != null) {
									sendMsg(player,"info.STREAK-STOPPED");
								}
							}		
						} else {
							Player player = Bukkit.getServer().getPlayer(username);
							if (player != null) {
								sendMsg(player,"info.ALREADY-STOPPED");
							}
							getPlugin().getLogger().info("[VoteStreak] " + username + " voted. Ignoring... (Streak is not running.)");
						}
					} else {
						getPlugin().getLogger().info("Cannot find " + username + " in database (wrong written username or user never joined server).");
					}
					if (sqlres != null) sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					getPlugin().getLogger().warning("Error while connecting to database. Cannot add vote of " + username + " to database.");	
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e2) {}
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}
	
	/**
	 * Wipes all progress, including collected rewards. It sends RESET-STREAK whenever the update
	 * does not throw, even if no row matched the UUID.
	 */
	public void restartVoteStreak (Player player) {
		BukkitRunnable runnable = new BukkitRunnable() {
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player,"error.DATABASE-ERROR");
					return;
				}
				try {
					dbHandler.query("UPDATE votestreak SET lastvoted=NULL, day='0', collected='', running='1' WHERE uuid='" + player.getUniqueId() + "'");
					sendMsg(player,"info.RESET-STREAK");
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player,"error.DATABASE-ERROR"); 
					e.printStackTrace();
					try {
						closeDatabaseConnection(dbHandler);
					} catch (Exception e2) {}
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}
	
	/**
	 * displayName must have the day number as its second space-separated word; "Day 5" appends "5"
	 * to the collected list.
	 */
	public void onRewardGet (Player player, String displayName) {
		BukkitRunnable runnable = new BukkitRunnable() {
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player,"error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;
				try {
					sqlres = dbHandler.query("SELECT collected FROM votestreak WHERE uuid='" + player.getUniqueId() + "'");
					if (sqlres != null && sqlres.next()) {
						String collected       = sqlres.getString(1);
						sqlres.close();
						String[] day = displayName.split(" ");
						String newcollected ="";
						// Leaving out the separator for the first entry keeps the stored list free
						// of a leading space.
						if (collected.equals("")) { //noch kein er item gesammelt
							newcollected=day[1];
						}else {
							newcollected= collected.concat(" " + day[1]);
						}
						dbHandler.query("UPDATE votestreak SET collected='" + escapeSql(newcollected) + "' WHERE uuid='" + player.getUniqueId() + "'");
					} else {
						getPlugin().getLogger().info("Cannot find " + player.getName() + " in database while updating VoteStreak inventory.");
					}
					if (sqlres != null) sqlres.close();
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					getPlugin().getLogger().warning("[VoteStreak] Error while connecting to database. Cannot update VoteStreakInventory of " + player.getName() + ".");	
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e2) {}
				}
			}
		};
		runnable.runTaskAsynchronously(this);
	}
		
	
	/**
	 * Builds the reward menu off the main thread from the player's row, then opens it on the main
	 * thread.
	 */
	public void createInventory(Player player,int page) {
		BukkitRunnable runnable = new BukkitRunnable() {
			public void run() {
				DatabaseHandler dbHandler = openDatabaseConnection();
				if (dbHandler == null) {
					sendMsg(player,"error.DATABASE-ERROR");
					return;
				}
				ResultSet sqlres = null;
				try {
					sqlres = dbHandler.query("SELECT day,collected,running FROM votestreak WHERE uuid='" + player.getUniqueId() + "'");
					Inventory inv;
					if (sqlres != null && sqlres.next()) {
						int day         = sqlres.getInt(1);
						String collected       = sqlres.getString(2);
						int running        = sqlres.getInt(3);
						sqlres.close();
						boolean newRunning = true;
						if (running == 0) newRunning = false;
						HashMap<Integer,String> days = new HashMap<>();
						String[] collected_out = collected.split(" ");
						for (int i = 0;i<collected_out.length;i++) {
							try {
								// The empty token from an empty collected string fails to parse
								// and is skipped.
								days.put(Integer.parseInt(collected_out[i]), "COLLECTED");
							} catch (NumberFormatException e) {}
						}
						List<String> collected_list = new ArrayList<String>();
						for (int i=0;i<collected_out.length;i++) collected_list.add(collected_out[i]);
						// Reached but uncollected configured days become READY. They never clash
						// with COLLECTED entries, and days past the streak stay out of the map.
						for(int i : (getPlugin().getConfiguration().getDays())) {
							if (!(collected_list.contains(i+""))) {
								if (i <= day) {
									days.put(i, "READY");
								} 
							}
						}
						inv = VoteStreakInventory.createInventory(day,page, days, newRunning);
					} else {
						HashMap<Integer,String> days = new HashMap<>();
						// A player with no row yet sees day 1 with nothing marked, shown as
						// running.
						inv = VoteStreakInventory.createInventory(1,page,days,true);
					}
					// The server API is not thread-safe, so the menu opens on the main thread.
					new BukkitRunnable() {
						public void run() { player.openInventory(inv); }
					}.runTask(getPlugin());
					// The inventory is already built, so the connection can close before the
					// queued main-thread task opens it.
					closeDatabaseConnection(dbHandler);
				} catch (SQLException e) {
					sendMsg(player,"error.DATABASE-ERROR");
					e.printStackTrace();
					try {
						if (sqlres != null) sqlres.close();
						closeDatabaseConnection(dbHandler);
					} catch (Exception e2) {}
				}
			}
		};
		runnable.runTaskAsynchronously(this);	
	}
	
	// Days since the last vote, or -1 if there is no last vote
	public int checkNewDay(String lastvoted_string){
		// Counts whole calendar days between start-of-day instants, so yesterday gives 1 and today
		// gives 0. The stored text must be in LocalDate's ISO format, as written by onPlayerVote,
		// or parsing throws.
		if (lastvoted_string != null && lastvoted_string != "") {
			LocalDate thisVote = LocalDate.now();
			return (int) Duration.between(LocalDate.parse(lastvoted_string).atStartOfDay(), thisVote.atStartOfDay()).toDays();
		}
		return -1;
	}
	
	public void sendMsg (CommandSender sender, String message) {
		// message is a key looked up in the language file, such as "info.STREAK-STOPPED".
		sender.sendMessage(getLanguageFile().getLangString(message));
	}
	
	public static VoteStreak getPlugin() {
		return plugin;
	}
	
	public Configuration getConfiguration() {
		return this.cfgFile;
	}
	
	public LanguageFile getLanguageFile() {
		return this.langFile;
	}
	
	public InventoryFile getInventoryFile() {
		return this.invFile;
	}
}
