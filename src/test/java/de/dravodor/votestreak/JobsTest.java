/*
 * Drives each plug-in job end to end through the console server that ServerTest starts. A test may
 * write config text first, then feeds console lines such as join, vote, cmd and click. It then
 * checks the printed lines, rows read back with row, the YAML files on disk and the slots of the
 * menu a player has open. Player messages are compared through told, so they follow the loaded
 * lang file's wording.
 */
package de.dravodor.votestreak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** One test for each job of ../shared/JOBS.md, in its order. */
class JobsTest extends ServerTest {

	@Test
	void enableWritesFilesAndTableAndDisableLogs() throws Exception {
		// No files are written first, so the config, lang and inventory files and votestreak.db
		// checked below must all be created by the plug-in during enable.
		start();
		assertTrue(server.getOutput().contains("[INFO] [VoteStreak] Plugin enabled (database: SQLite)."));
		assertEquals("false", YamlConfiguration.loadConfiguration(new File("plugins/VoteStreak/config.yml")).getString("database.use-mysql"));
		assertNotNull(YamlConfiguration.loadConfiguration(new File("plugins/VoteStreak/lang.yml")).getString("broadcast.PLAYER-VOTED"));
		assertEquals("CHEST", YamlConfiguration.loadConfiguration(new File("plugins/VoteStreak/inventory.yml")).getString("items.READY-ITEM.material"));
		assertTrue(new File("plugins/VoteStreak/votestreak.db").isFile());
		// row answers null for a name with no row, but throws SQLException if the votestreak table
		// is missing, so this line checks that enable created the table.
		assertNull(row("nobody", "day"));
		assertNotNull(server.getPluginCommand("votestreak").getExecutor());
		// The plug-in is disabled here to check its log line; server is then cleared so the stop
		// after each test does not disable it a second time.
		server.stop();
		assertTrue(server.getOutput().contains("[INFO] Plugin disabled."));
		server = null;
	}

	@Test
	void joinAddsRowAndRenamesKnownUuid() throws Exception {
		start();
		// carol joins without a UUID, so she gets the offline UUID derived from her name.
		run("join alice 00000000-0000-0000-0000-00000000000a", "join carol");
		// Columns come back joined by |: day 0, running 1, collected as empty text, and lastvoted
		// as the word null, because an SQL NULL reaches the StringJoiner as null.
		assertEquals("0|1||null", row("alice", "day,running,collected,lastvoted"));
		// carol now joins with alice's UUID; the row holding that UUID takes her name, alice's row
		// is gone, and carol still has exactly one row.
		run("join carol 00000000-0000-0000-0000-00000000000a");
		assertEquals("1|00000000-0000-0000-0000-00000000000a", row("carol", "COUNT(*),MIN(uuid)"));
		assertNull(row("alice", "uuid"));
	}

	@Test
	void voteStartsStreakAndIsBroadcast() throws Exception {
		start();
		List<String> out = run("join bob", "vote bob");
		assertEquals("1|1|" + TODAY, row("bob", "day,running,lastvoted"));
		assertTrue(out.contains(told("bob", "info.NEW-REWARDS")));
		assertTrue(out.contains("[Broadcast] §6[VoteStreak] §7bob §fhas voted for the server."));
		// A first vote has no earlier day to miss, so no stopped-streak message may appear.
		assertFalse(out.contains(told("bob", "info.STREAK-STOPPED")));
		assertTrue(run("vote ghost").contains("[INFO] [VoteStreak] Cannot find ghost in database (wrong written username or user never joined server)."));
	}

	@Test
	void commandOpensFirstPageOfMenu() throws Exception {
		start();
		run("join alice", "cmd alice votestreak");
		// Counts links in /proc/self/fd that point at votestreak.db, so 0 means the command closed
		// every connection it opened; this works on Linux only.
		assertEquals(0, openDatabaseFiles());
		Inventory menu = menu("alice");
		// 54 slots are six rows; item gives material:durability then the display name, so a
		// nameless filler pane ends in a space.
		assertEquals(54, menu.getSize());
		assertEquals("§6[VS] §8day 0 | page 1/1§a (running)", menu.getTitle());
		assertEquals("STAINED_GLASS_PANE:15 ", item(menu, 4));
		assertEquals("REDSTONE_BLOCK:0 §eday 1", item(menu, 10));
		assertEquals(Arrays.asList("§cnot reached yet", "§8-=-=-", "➡ §71 diamond pickaxe", "➡ §732 logs"), menu.getItem(14).getItemMeta().getLore());
		assertEquals("REDSTONE_BLOCK:0 §eday 7", item(menu, 16));
		assertEquals("STAINED_GLASS_PANE:15 ", item(menu, 17));
		assertEquals("ARROW:0 §7<< previous page <<", item(menu, 48));
		assertEquals("ARROW:0 §7>> next page >>", item(menu, 50));
		assertTrue(run("cmd console votestreak").contains("[INFO] [VoteStreak] Command cannot be executed via console."));
	}

	@Test
	void arrowsTurnPagesWithinRangeAndClicksAreCancelled() throws Exception {
		// 56 enabled days give two pages of 28, since page 2 opens with day 29 in slot 10 and ends
		// with day 56 in slot 43.
		String days = IntStream.rangeClosed(1, 56).mapToObj(Integer::toString).collect(Collectors.joining(", "));
		start("config.yml", "streak:\n  enabled-days: [" + days + "]\n");
		run("join alice", "cmd alice votestreak");
		Inventory first = menu("alice");
		assertEquals("§6[VS] §8day 0 | page 1/2§a (running)", first.getTitle());
		run("click alice 48");
		// Previous on the first page opens nothing new, so the very same inventory object is still
		// open.
		assertSame(first, menu("alice"));
		run("click alice 50");
		Inventory second = menu("alice");
		assertEquals("§6[VS] §8day 0 | page 2/2§a (running)", second.getTitle());
		assertEquals("REDSTONE_BLOCK:0 §eday 29", item(second, 10));
		assertEquals("REDSTONE_BLOCK:0 §eday 56", item(second, 43));
		// Next on the last page and a click on a day item must both change nothing; day 56 still
		// in slot 43 proves the click was cancelled, since the console server empties the slot of
		// any uncancelled click.
		run("click alice 50", "click alice 43");
		assertSame(second, menu("alice"));
		assertEquals("REDSTONE_BLOCK:0 §eday 56", item(second, 43));
		run("click alice 48");
		// Going back opens a new inventory, so only its title is compared with page 1.
		assertEquals(first.getTitle(), menu("alice").getTitle());
	}

	@Test
	void collectingReadyDayRunsRewardOnce() throws Exception {
		start();
		run("join alice", "vote alice", "cmd alice votestreak");
		assertEquals("CHEST:0 §eday 1", item(menu("alice"), 10));
		// Collecting runs the day's reward command as the console and closes the menu.
		assertTrue(run("click alice 10").contains("CONSOLE issued server command: /give alice stone 64"));
		assertNull(menu("alice"));
		assertEquals("1", row("alice", "collected"));
		run("cmd alice votestreak");
		// A collected day shows as an emerald block, and clicking it runs no reward again.
		assertEquals("EMERALD_BLOCK:0 §eday 1", item(menu("alice"), 10));
		assertFalse(run("click alice 10").stream().anyMatch(line -> line.contains("/give")));
	}

	@Test
	void restartItemResetsStoppedStreak() throws Exception {
		start();
		run("join alice");
		// Puts alice at day 3 with day 1 collected and running 0, which the menu shows as a
		// stopped streak with a restart item in slot 4.
		update("alice", "day=?, collected=?, running=?", 3, "1", 0);
		run("cmd alice votestreak");
		assertTrue(menu("alice").getTitle().endsWith("§c (stopped)"));
		assertEquals("DIAMOND_BLOCK:0 §crestart streak", item(menu("alice"), 4));
		assertTrue(run("click alice 4").contains(told("alice", "info.RESET-STREAK")));
		// Restart sets day 0, empty collected, NULL lastvoted and running 1, so the next vote
		// starts again from day 1.
		assertEquals("0||null|1", row("alice", "day,collected,lastvoted,running"));
		run("vote alice");
		assertEquals("1|1|" + TODAY, row("alice", "day,running,lastvoted"));
	}

	@Test
	void reloadReadsChangedFiles() throws Exception {
		start();
		run("join admin", "op admin");
		// config.yml is replaced by one holding only vote-pages: 2, so getVotepages gives 2 only
		// if reload reads the file anew.
		Files.write(Paths.get("plugins/VoteStreak/config.yml"), "streak:\n  vote-pages: 2\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(run("cmd admin votestreak reload")
				.contains("[admin] §6[VoteStreak] §fConfiguration, language and inventory file reloaded (database: SQLite)."));
		assertEquals(2, VoteStreak.getPlugin().getConfiguration().getVotepages());
	}

	@Test
	void simulateCountsVote() throws Exception {
		start();
		run("join admin", "op admin", "join bob");
		assertTrue(run("cmd admin votestreak simulate bob").contains("[admin] §6[VoteStreak] §fSimulate vote for bob. Check console or database for results."));
		assertEquals("1", row("bob", "day"));
	}

	@Test
	void adminGetsHelpAndOthersGetMenu() throws Exception {
		start();
		run("join admin", "op admin", "join bob");
		assertTrue(run("cmd admin votestreak help").contains("[admin] §6[VoteStreak] §f§oAdmin commands"));
		// One word too many after the name gives the usage line instead of a simulated vote.
		assertTrue(run("cmd admin votestreak simulate bob now").contains("[admin] §7/votestreak simulate <username> §f- Simulate vote for <username>."));
		// Without permission, reload, simulate and unknown arguments all just open bob's menu; day
		// staying 0 shows that simulate counted no vote.
		for (String line : new String[] {"cmd bob votestreak reload", "cmd bob votestreak simulate bob", "cmd bob votestreak a b c"}) {
			assertTrue(run(line).stream().anyMatch(printed -> printed.startsWith("bob opened: ")), line);
		}
		assertEquals("0", row("bob", "day"));
	}

	@Test
	void mysqlHoldsRowsAndUnreachableServerGivesDatabaseError() throws Exception {
		// The table is dropped first so the plug-in must create it afresh in MySQL.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/votestreak_test", "votestreak", "votestreak")) {
			connection.createStatement().execute("DROP TABLE IF EXISTS votestreak");
		}
		start("config.yml", mysql(3306));
		assertTrue(server.getOutput().contains("[INFO] [VoteStreak] Plugin enabled (database: MySQL)."));
		run("join bob", "vote bob", "cmd bob votestreak");
		assertEquals("1|1|" + TODAY, row("bob", "day,running,lastvoted"));
		assertEquals("CHEST:0 §eday 1", item(menu("bob"), 10));
		server.stop();
		int port;
		// ServerSocket(0) takes a free port and the try closes it again, so the second start
		// points at a port where the connection is expected to fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		start("config.yml", mysql(port));
		assertTrue(server.getOutput().contains("[WARNING] [VoteStreak] Cannot open connection: votestreak@localhost:" + port));
		assertTrue(run("join bob").contains(told("bob", "error.DATABASE-ERROR")));
	}

	/** The settings that .ci/run creates the database and user for. */
	private static String mysql(int port) {
		return "database:\n  use-mysql: true\n  mysql:\n    hostname: localhost\n    port: " + port
				+ "\n    database: votestreak_test\n    user: votestreak\n    pass: votestreak\n";
	}
}
