/*
 * Records one vote for a username on an async Bukkit task. The row is looked up by name and, under
 * a static lock, read and written back. The vote either adds to the day's vote-page count,
 * completes a day, finishes the streak at the last configured day, stops a streak whose last vote
 * is too old, or is ignored. Online players get a message for each outcome, and afterwards the
 * configured broadcast goes to the whole server.
 */
package de.dravodor.votestreak.listener;

import de.dravodor.votestreak.VoteStreak;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerVote {

	// Each vote reads the row and writes it back, so votes are counted one at a time.
	private static final ReentrantLock VOTES = new ReentrantLock();

	public void onPlayerVote(String pUsername){
		BukkitRunnable runnable = new BukkitRunnable() {
			public void run() {
				Connection connection = null;
				// The lock is static because the listener creates a new PlayerVote per vote. It is
				// taken before the try so the finally always releases it, including on the early
				// return for a null connection.
				VOTES.lock();
				try {
					connection = VoteStreak.getPlugin().getSqlHandler().open();
					if (connection == null) {
						VoteStreak.getPlugin().getLogger().warning("Error while connecting to database. Cannot add vote of " + pUsername + " to database.");
						return;
					}

					// Names are matched exactly; a username with no row falls through to the
					// not-found log and changes nothing.
					PreparedStatement pStatement = connection.prepareStatement("SELECT lastvoted,day,running,votepages FROM votestreak WHERE name=?");
					pStatement.setString(1, pUsername);
					ResultSet sqlres = pStatement.executeQuery();

					if (sqlres.next()) {
						String lastvoted = sqlres.getString(1);
						int day = sqlres.getInt(2);
						int running = sqlres.getInt(3);
						int votepages = sqlres.getInt(4);
						sqlres.close();
						pStatement.close();
				
						// check if player reached max days
						if(day >= VoteStreak.getPlugin().getConfiguration().getDays().get(VoteStreak.getPlugin().getConfiguration().getDays().size() - 1)){
							pStatement = connection.prepareStatement("UPDATE votestreak SET lastvoted=NULL,day=?,running='0',votepages='0' WHERE name=?");
							pStatement.setInt(1, VoteStreak.getPlugin().getConfiguration().getDays().get(VoteStreak.getPlugin().getConfiguration().getDays().size() - 1));
							pStatement.setString(2, pUsername);
							pStatement.executeUpdate();
							pStatement.close();
							lastvoted = null;
							running = 0;
						}

						// check if player have not reached max days => player is
						// allowed to vote
						if (running == 1 && day <= VoteStreak.getPlugin().getConfiguration().getDays().get(VoteStreak.getPlugin().getConfiguration().getDays().size() - 1)) {

							// checks if it is a day later the last vote
							int checkNewDay = VoteStreak.getPlugin().checkNewDay(lastvoted);
							// A result of 0 is logged as an extra vote and changes nothing.
							if (checkNewDay == 0) {
								VoteStreak.getPlugin().getLogger().info(pUsername + " voted (but more votes than vote pages). Will be ignored...");
							} else if (checkNewDay == 1 || checkNewDay == -1) {
								// -1: no last vote yet (new or restarted streak), counted like the
								// day after a completed day so the streak starts.

								// successfully voted => add
								if (votepages + 1 >= VoteStreak.getPlugin().getConfiguration().getVotepages()) {
									// Example: last configured day 30 and stored day 29: the
									// completed day is the 30th, so the row keeps day 30, is
									// stopped and has its last vote cleared.
									if (day + 1 == VoteStreak.getPlugin().getConfiguration().getDays().get(VoteStreak.getPlugin().getConfiguration().getDays().size() - 1)) {

										// completed max days => finish
										pStatement.close();
										pStatement = connection.prepareStatement("UPDATE votestreak SET lastvoted=NULL,day=?,running='0',votepages='0' WHERE name=?");
										pStatement.setInt(1, day + 1);
										pStatement.setString(2, pUsername);
										pStatement.executeUpdate();
										pStatement.close();
										// send player message
										Player player = Bukkit.getServer().getPlayer(pUsername);
										if (player != null) {
											VoteStreak.getPlugin().sendMsg(player, "info.STREAK-FINISHED");
										}
										VoteStreak.getPlugin().getLogger().info("[VoteStreak] " + pUsername + " voted " + (votepages + 1) + "/" + VoteStreak.getPlugin().getConfiguration().getVotepages()
												+ ". Completed day. Added successfully to database. Finished vote streak.");
									} else {

										// successfully completed => add
										pStatement.close();
										// Storing today's date gives checkNewDay the reference for
										// the next vote, and the vote count for the new day starts
										// again at 0.
										pStatement = connection.prepareStatement("UPDATE votestreak SET lastvoted=?,day=?,votepages='0' WHERE name=?");
										pStatement.setString(1, LocalDate.now().toString());
										pStatement.setInt(2, day + 1);
										pStatement.setString(3, pUsername);
										pStatement.executeUpdate();
										pStatement.close();
										// notify player about new rewards
										if (VoteStreak.getPlugin().getConfiguration().getDays().contains((day + 1))) {
											Player player = Bukkit.getServer().getPlayer(pUsername);
											if (player != null) {
												VoteStreak.getPlugin().sendMsg(player, "info.NEW-REWARDS");
											}
										}
										VoteStreak.getPlugin().getLogger().info("[VoteStreak] " + pUsername + " voted " + (votepages + 1) + "/" + VoteStreak.getPlugin().getConfiguration().getVotepages()
												+ ". Completed day. Added successfully to database. Last voted set to: " + LocalDate.now().toString());
									}
								} else {

									// successfully voted => add
									pStatement.close();
									pStatement = connection.prepareStatement("UPDATE votestreak SET votepages=? WHERE name=?");
									pStatement.setInt(1, votepages + 1);
									pStatement.setString(2, pUsername);
									pStatement.executeUpdate();
									pStatement.close();
									// send player message
									Player player = Bukkit.getServer().getPlayer(pUsername);
									if (player != null) {
										// The language string's %vote% and %votepages%
										// placeholders get the new count and the configured total.
										player.sendMessage(VoteStreak.getPlugin().getLanguageFile().getLangString("info.PLAYER-VOTED").replaceAll("%vote%", "" + (votepages + 1)).replaceAll("%votepages%",
												"" + VoteStreak.getPlugin().getConfiguration().getVotepages()));
									}
									VoteStreak.getPlugin().getLogger().info("[VoteStreak] " + pUsername + " voted " + (votepages + 1) + "/" + VoteStreak.getPlugin().getConfiguration().getVotepages()
											+ ". Added successfully to database.");
								}
							} else {

								// player has lost current streak => stop
								pStatement.close();
								// Any other result, such as the values above 1 that PlayerJoin
								// also treats as a broken streak, stops the streak and clears the
								// day's vote count.
								pStatement = connection.prepareStatement("UPDATE votestreak SET lastvoted=NULL,running='0',votepages='0' WHERE name=?");
								pStatement.setString(1, pUsername);
								pStatement.executeUpdate();
								pStatement.close();
								// send player message
								Player player = Bukkit.getServer().getPlayer(pUsername);
								if (player != null) {
									VoteStreak.getPlugin().sendMsg(player, "info.STREAK-STOPPED");
								}
								VoteStreak.getPlugin().getLogger().info(pUsername + "'s VoteStreak has been stopped. Last vote of player was: " + lastvoted);
							}
						} else {
							// streak is not running => ignore vote
							Player player = Bukkit.getServer().getPlayer(pUsername);
							if (player != null) {
								VoteStreak.getPlugin().sendMsg(player, "info.ALREADY-STOPPED");
							}
							VoteStreak.getPlugin().getLogger().info("[VoteStreak] " + pUsername + " voted. Ignoring... (Streak is not running.)");
						}
					} else {
						VoteStreak.getPlugin().getLogger().info("Cannot find " + pUsername + " in database (wrong written username or user never joined server).");
					}
					connection.close();

				} catch (SQLException e) {
					VoteStreak.getPlugin().getLogger().warning("Error while connecting to database. Cannot add vote of " + pUsername + " to database.");
					e.printStackTrace();
					try {
						if (connection != null) connection.close();
					} catch (SQLException e2) {}
				} finally {
					VOTES.unlock();
				}

				// Broadcast
				if (!VoteStreak.getPlugin().getLanguageFile().getLangString("broadcast.PLAYER-VOTED").equalsIgnoreCase("")) {
					VoteStreak.getPlugin().getServer().broadcastMessage(VoteStreak.getPlugin().getLanguageFile().getLangString("broadcast.PLAYER-VOTED").replace("%username%", pUsername));
				}
			}
		};
		runnable.runTaskAsynchronously(VoteStreak.getPlugin());
	}
}
