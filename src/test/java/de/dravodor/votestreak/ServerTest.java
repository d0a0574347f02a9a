package de.dravodor.votestreak;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Stream;

import org.bukkit.console.ConsoleServer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Runs the plug-in in the console stand-in server, from a clean plugins/VoteStreak under target/server. */
abstract class ServerTest {
	static final String TODAY = LocalDate.now().toString();
	ConsoleServer server;

	@BeforeEach
	void clean() {
		// Runs before each test, so each one starts with no plug-in files and no SQLite database.
		File[] files = new File("plugins/VoteStreak").listFiles();
		if (files != null) for (File file : files) file.delete();
	}

	@AfterEach
	void stop() {
		// server is null when the test has already stopped it.
		if (server != null) server.stop();
	}

	/** Writes files into plugins/VoteStreak (name, then text), then starts the server. */
	void start(String... files) throws Exception {
		Files.createDirectories(Paths.get("plugins/VoteStreak"));
		// Arguments come as name and text pairs; they are written before the server starts, so the
		// plug-in reads them on enable.
		for (int i = 0; i < files.length; i += 2) {
			Files.write(Paths.get("plugins/VoteStreak", files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		server = new ConsoleServer();
	}

	/** Runs console lines; gives what they printed. */
	List<String> run(String... lines) {
		int before = server.getOutput().size();
		server.run(lines);
		List<String> output = server.getOutput();
		// getOutput returns a copy, so the sub-list holds only the lines of this call.
		return output.subList(before, output.size());
	}

	static String told(String name, String key) {
		return "[" + name + "] " + VoteStreak.getPlugin().getLanguageFile().getLangString(key);
	}

	static String daysAgo(int days) {
		return LocalDate.now().minusDays(days).toString();
	}

	/** The columns of the player's row joined by |, or null when there is none. */
	String row(String name, String columns) throws SQLException {
		// columns is spliced into the SQL, so expressions such as COUNT(*) work; a NULL column
		// shows as null and empty text as nothing, as in 0|1||null.
		try (Connection connection = VoteStreak.getPlugin().getSqlHandler().open();
				PreparedStatement statement = connection.prepareStatement("SELECT " + columns + " FROM votestreak WHERE name=?")) {
			statement.setString(1, name);
			ResultSet result = statement.executeQuery();
			if (!result.next()) return null;
			StringJoiner row = new StringJoiner("|");
			for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) row.add(result.getString(i));
			return row.toString();
		}
	}

	/** Sets columns of the player's row, as in "lastvoted=?, day=?". */
	void update(String name, String assignments, Object... values) throws SQLException {
		try (Connection connection = VoteStreak.getPlugin().getSqlHandler().open();
				PreparedStatement statement = connection.prepareStatement("UPDATE votestreak SET " + assignments + " WHERE name=?")) {
			for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
			statement.setString(values.length + 1, name);
			statement.executeUpdate();
		}
	}

	/** How many files this process holds open on the SQLite database (Linux). */
	static long openDatabaseFiles() throws IOException {
		// Each entry is a link to a file this process has open; a link that cannot be read counts
		// as no match.
		try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
			return files.filter(file -> {
				try {
					return Files.readSymbolicLink(file).endsWith("votestreak.db");
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	/** The inventory open for the player, or null. */
	Inventory menu(String name) {
		InventoryView view = server.getPlayer(name).getOpenInventory();
		return view == null ? null : view.getTopInventory();
	}

	/** material:sub-id and display name of a slot. */
	static String item(Inventory menu, int slot) {
		ItemStack item = menu.getItem(slot);
		// An empty display name leaves a trailing space, as in "STAINED_GLASS_PANE:15 ".
		return item.getType() + ":" + item.getDurability() + " " + item.getItemMeta().getDisplayName();
	}
}
