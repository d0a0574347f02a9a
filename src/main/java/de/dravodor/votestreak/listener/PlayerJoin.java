/*
 * Checks a joining player's streak row on an async Bukkit task. It loads the row by UUID from a
 * connection opened through the plugin's SQL handler, then either inserts a fresh row or refreshes
 * the stored name. It also tells the player about a stopped streak or unclaimed rewards, and stops
 * a streak whose last vote is too old. All queries share that one connection, which is closed at
 * the end or in the SQLException handler.
 */
package de.dravodor.votestreak.listener;

import de.dravodor.votestreak.VoteStreak;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerJoin {

	public void onPlayerJoin(Player pPlayer){
		// runTaskAsynchronously below runs this off the main server thread, so the join event does
		// not wait on the database.
		BukkitRunnable runnable = new BukkitRunnable() {
			public void run() {
				Connection connection = null;
				try {
					connection = VoteStreak.getPlugin().getSqlHandler().open();
					// A null connection means the handler could not connect; the player is told
					// and nothing is read or written.
					if (connection == null) {
						// something goes wrong
						VoteStreak.getPlugin().sendMsg(pPlayer, "error.DATABASE-ERROR");
						return;
					}

					PreparedStatement pStatement = connection.prepareStatement("SELECT name,lastvoted,day,collected,running FROM votestreak WHERE uuid=?");
					pStatement.setString(1, pPlayer.getUniqueId().toString());
					ResultSet sqlres = pStatement.executeQuery();

					if (sqlres.next()) {
						String name = sqlres.getString(1);
						String lastvoted = sqlres.getString(2);
						int day = sqlres.getInt(3);
						String collected = sqlres.getString(4);
						int running = sqlres.getInt(5);
						sqlres.close();
						pStatement.close();
						
						// Update name if player name has been changed
						if(!(name.equals(pPlayer.getName()))){
							pStatement = connection.prepareStatement("UPDATE votestreak SET name=? WHERE uuid=?");
							pStatement.setString(1, pPlayer.getName());
							pStatement.setString(2, pPlayer.getUniqueId().toString());
							pStatement.executeUpdate();
							pStatement.close();
							VoteStreak.getPlugin().getLogger().info("Updated username of player " + pPlayer.getName() + " in database (before: " + name + ").");
								
							// Delete duplicates
							pStatement = connection.prepareStatement("DELETE FROM votestreak WHERE name=? AND uuid!=?");
							pStatement.setString(1, pPlayer.getName());
							pStatement.setString(2, pPlayer.getUniqueId().toString());
							pStatement.executeUpdate();
							pStatement.close();
						}
						
						if (running == 0){
							VoteStreak.getPlugin().sendMsg(pPlayer, "info.ALREADY-STOPPED");
						}

						// Check for rewards
						List<String> collected_list = new ArrayList<String>();
						// An empty collected string splits to one empty token, so no day counts as
						// collected. Example: collected "1 3", day 5, configured days 1,3,5,7: day
						// 5 is uncollected and not above the streak day, so REWARDS-OPEN is sent.
						String[] collected_split = collected.split(" ");
						for (int i = 0; i < collected_split.length; i++) {
							collected_list.add(collected_split[i]);
						}
						// The loop stops at the first open reward, so the message goes out at most
						// once, and a stopped streak never reports rewards.
						for (int i : VoteStreak.getPlugin().getConfiguration().getDays()) {
							if (running == 1) {
								if (!collected_list.contains("" + i) && i <= day) {

									// found new rewards
									VoteStreak.getPlugin().sendMsg(pPlayer, "info.REWARDS-OPEN");
									break;
								}
							}

						}

						// Stop the streak if the last vote is more than one
						// day ago.
						int checkNewDay = VoteStreak.getPlugin().checkNewDay(lastvoted);
						// Results above 1 are treated as a missed day; the row is stopped with no
						// last vote, as PlayerVote does for a late vote.
						if (checkNewDay > 1) {
							pStatement = connection.prepareStatement("UPDATE votestreak SET lastvoted=NULL, running='0' WHERE uuid=?");
							pStatement.setString(1, pPlayer.getUniqueId().toString());
							pStatement.executeUpdate();
							pStatement.close();
							VoteStreak.getPlugin().getLogger().info(pPlayer.getName() + "'s VoteStreak has been stopped. Last vote of player was: " + lastvoted);
							VoteStreak.getPlugin().sendMsg(pPlayer, "info.STREAK-STOPPED");
						}

					} else {
						sqlres.close();
						pStatement.close();

						// player is not in database => add
						pStatement = connection.prepareStatement("INSERT INTO votestreak (uuid,name,collected) VALUES (?,?,'')");
						pStatement.setString(1, pPlayer.getUniqueId().toString());
						pStatement.setString(2, pPlayer.getName());
						pStatement.executeUpdate();
						pStatement.close();
					}
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
					VoteStreak.getPlugin().sendMsg(pPlayer, "error.DATABASE-ERROR");
					try {
						if (connection != null) connection.close();
					} catch (SQLException e2) {}
				}
			}
		};
		runnable.runTaskAsynchronously(VoteStreak.getPlugin());
	}
}
