/*
 * Checks the streak rules by setting rows directly with update and backdating lastvoted with
 * daysAgo. It covers votes spread over vote pages, one counted day per date, the last enabled day
 * ending a streak, a missed day stopping it, what a join reports, menu states and how config.yml
 * is rewritten.
 */
package de.dravodor.votestreak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on. */
class RulesTest extends ServerTest {

	@Test
	void voteCountsPagesIgnoresCompletedDayFinishesStopsAndIgnoresStopped() throws Exception {
		// Two vote pages mean a day counts only after two votes; with days [1, 2], day 2 ends the
		// streak; the empty PLAYER-VOTED text is why no broadcast line may appear.
		start("config.yml", "streak:\n  vote-pages: 2\n  enabled-days: [1, 2]\n", "lang.yml", "broadcast:\n  PLAYER-VOTED: ''\n");
		run("join bob", "join carol");
		assertTrue(run("vote bob").contains("[bob] §6[VoteStreak] §fThank you for your vote (§71/2§f). Vote on the other pages too to complete this day."));
		assertEquals("0|1|null", row("bob", "day,votepages,lastvoted"));
		assertTrue(run("vote bob").contains(told("bob", "info.NEW-REWARDS")));
		// The second vote completes day 1, resets votepages to 0 and stamps today's date.
		assertEquals("1|0|" + TODAY, row("bob", "day,votepages,lastvoted"));
		run("vote bob");
		// A further vote on the same date changes nothing.
		assertEquals("1|0|" + TODAY, row("bob", "day,votepages,lastvoted"));

		// Moving lastvoted to yesterday lets two more votes reach day 2, the last enabled day,
		// which ends the streak with running 0 and lastvoted cleared.
		update("bob", "lastvoted=?", daysAgo(1));
		assertTrue(run("vote bob", "vote bob").contains(told("bob", "info.STREAK-FINISHED")));
		assertEquals("2|0|null|0", row("bob", "day,votepages,lastvoted,running"));
		assertTrue(run("vote bob").contains(told("bob", "info.ALREADY-STOPPED")));
		assertEquals("2|0|null|0", row("bob", "day,votepages,lastvoted,running"));

		run("vote carol", "vote carol");
		// carol missed yesterday, so her next vote stops the streak instead of counting, and day
		// stays 1.
		update("carol", "lastvoted=?", daysAgo(2));
		assertTrue(run("vote carol").contains(told("carol", "info.STREAK-STOPPED")));
		assertEquals("1|0", row("carol", "day,running"));
		assertFalse(server.getOutput().stream().anyMatch(line -> line.startsWith("[Broadcast]")));
	}

	@Test
	void joinTellsOpenRewardsOnceAndStoppedStreakAndStopsAfterMissedDay() throws Exception {
		start();
		run("join alice", "join bob", "join carol");
		// alice voted yesterday and is at day 3 with only day 2 collected, so she has rewards open
		// and keeps running.
		update("alice", "day=?, collected=?, lastvoted=?", 3, "2", daysAgo(1));
		update("bob", "running=?", 0);
		// carol last voted two days ago, so her join stops the streak and clears lastvoted.
		update("carol", "day=?, collected=?, lastvoted=?", 1, "1", daysAgo(2));
		List<String> out = run("join alice", "join bob", "join carol");
		assertEquals(1, Collections.frequency(out, told("alice", "info.REWARDS-OPEN")));
		assertEquals("1", row("alice", "running"));
		assertTrue(out.contains(told("bob", "info.ALREADY-STOPPED")));
		assertTrue(out.contains(told("carol", "info.STREAK-STOPPED")));
		assertFalse(out.contains(told("carol", "info.REWARDS-OPEN")));
		assertEquals("0|null", row("carol", "running,lastvoted"));
	}

	@Test
	void menuShowsDayStatesByDayNumber() throws Exception {
		start("config.yml", "streak:\n  enabled-days: [2, 4, 6]\n");
		run("join alice");
		// Each state follows the day number against alice's day 4: day 2 collected, day 4 reached
		// but not collected, day 6 not reached; the three fill slots 10 to 12 in list order.
		update("alice", "day=?, collected=?", 4, "2");
		run("cmd alice votestreak");
		Inventory menu = menu("alice");
		assertEquals("EMERALD_BLOCK:0 §eday 2", item(menu, 10));
		assertEquals("CHEST:0 §eday 4", item(menu, 11));
		assertEquals("REDSTONE_BLOCK:0 §eday 6", item(menu, 12));
		assertEquals("STAINED_GLASS_PANE:15 ", item(menu, 13));
	}

	@Test
	void configKeepsAdminValuesAndSortsAndDeduplicatesDays() throws Exception {
		// The plug-in must sort and deduplicate the days, keep the port and the day 3 commands,
		// and add a default day 3 description and an empty command list for day 9.
		start("config.yml", "database:\n  mysql:\n    port: 3307\nstreak:\n  enabled-days: [3, 1, 3, 9]\n  3:\n    commands: [say %player]\n");
		assertEquals(Arrays.asList(1, 3, 9), VoteStreak.getPlugin().getConfiguration().getDays());
		YamlConfiguration file = YamlConfiguration.loadConfiguration(new File("plugins/VoteStreak/config.yml"));
		assertEquals(Arrays.asList(1, 3, 9), file.getIntegerList("streak.enabled-days"));
		assertEquals("3307", file.getString("database.mysql.port"));
		assertEquals(Arrays.asList("say %player"), file.getStringList("streak.3.commands"));
		assertEquals(Arrays.asList("16 books"), file.getStringList("streak.3.description"));
		assertEquals("[]", file.getString("streak.9.commands"));
	}
}
