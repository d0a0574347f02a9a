// The console stand-in server: the host's part of a Minecraft server, and no more. It makes sure
// plugins/ exists, enables the plug-in that plugin.yml names, then fires the events and commands
// that lines from standard input (or a test) ask for:
//   join NAME [UUID] | op NAME | vote NAME | cmd NAME LINE | cmd console LINE | click NAME SLOT | stop
// It prints the plug-in's log, each message to a player as [NAME] text, broadcasts, every command
// dispatched (it has no world, so a reward's give is only printed) and each inventory that opens.
// A line's tasks finish before the next line is read. The thread that starts the server is its main
// thread: tasks run with runTask run there, and only there may an inventory open.
package org.bukkit.console;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager {
	private final PrintStream out;
	private final List<String> output = new ArrayList<String>();
	private final Logger logger = Logger.getAnonymousLogger();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final Map<String, ConsolePlayer> players = new ConcurrentHashMap<String, ConsolePlayer>();
	private final Set<String> operators = ConcurrentHashMap.newKeySet();
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final Queue<Future<?>> tasks = new ConcurrentLinkedQueue<Future<?>>();
	private final Queue<Runnable> mainThreadTasks = new ConcurrentLinkedQueue<Runnable>();
	final Thread mainThread = Thread.currentThread();
	private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "Server task");
		thread.setDaemon(true);
		return thread;
	});
	private final ConsoleCommandSender console = new ConsoleCommandSender() {
		public void sendMessage(String message) {
			print(message);
		}

		public String getName() {
			return "CONSOLE";
		}

		public boolean hasPermission(String permission) {
			return true;
		}
	};
	private final JavaPlugin plugin;

	/** Starts the server and enables the plug-in that plugin.yml on the class path names. */
	public ConsoleServer() throws Exception {
		out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		Bukkit.setServer(this);
		new File("plugins").mkdirs();
		Map<?, ?> description;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
			commands.put(name.toString().toLowerCase(), new PluginCommand(name.toString()));
		}
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init((String) description.get("name"));
		plugin.onEnable();
		await();
	}

	public static void main(String[] args) throws Exception {
		ConsoleServer server = new ConsoleServer();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			server.run(line);
		}
		server.stop();
	}

	/** Carries out each line as typed on the console, and waits for the tasks it started. */
	public void run(String... lines) {
		for (String line : lines) {
			String[] words = line.trim().split(" +", 3);
			try {
				if (words[0].equals("join")) {
					UUID uuid = words.length > 2 ? UUID.fromString(words[2])
							: UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
					ConsolePlayer player = new ConsolePlayer(this, words[1], uuid);
					players.put(words[1].toLowerCase(), player);
					callEvent(new PlayerJoinEvent(player));
				} else if (words[0].equals("op")) {
					operators.add(words[1].toLowerCase());
				} else if (words[0].equals("vote")) {
					Vote vote = new Vote();
					vote.setUsername(words[1]);
					callEvent(new VotifierEvent(vote));
				} else if (words[0].equals("cmd")) {
					dispatchCommand(words[1].equalsIgnoreCase("console") ? console : online(words[1]), words[2]);
				} else if (words[0].equals("click")) {
					InventoryView view = online(words[1]).getOpenInventory();
					if (view == null) throw new IllegalArgumentException(words[1] + " has no inventory open");
					int slot = Integer.parseInt(words[2]);
					InventoryClickEvent event = new InventoryClickEvent(view, slot);
					callEvent(event);
					// a click that nothing cancels takes the item out
					if (!event.isCancelled()) view.getTopInventory().setItem(slot, null);
				} else {
					throw new IllegalArgumentException("unknown line");
				}
			} catch (RuntimeException e) {
				print("Cannot run \"" + line + "\": " + e);
			}
			await();
		}
	}

	private Player online(String name) {
		Player player = getPlayer(name);
		if (player == null) throw new IllegalArgumentException(name + " is not online");
		return player;
	}

	public void stop() {
		plugin.onDisable();
		executor.shutdown();
	}

	/** Waits until every task, and each task those started, has finished. */
	public void await() {
		Future<?> task;
		while ((task = tasks.poll()) != null) {
			Runnable mainThreadTask;
			while ((mainThreadTask = mainThreadTasks.poll()) != null) mainThreadTask.run();
			try {
				task.get();
			} catch (ExecutionException e) {
				logger.log(Level.SEVERE, "A plug-in task threw " + e.getCause(), e.getCause());
				e.getCause().printStackTrace();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public BukkitTask runTaskAsynchronously(Runnable task) {
		tasks.add(executor.submit(task));
		return new BukkitTask() {
		};
	}

	public BukkitTask runTask(Runnable task) {
		FutureTask<Object> future = new FutureTask<Object>(task, null);
		mainThreadTasks.add(future);
		tasks.add(future);
		return new BukkitTask() {
		};
	}

	public synchronized void print(String line) {
		out.println(line);
		output.add(line);
	}

	/** Every line printed so far. */
	public synchronized List<String> getOutput() {
		return new ArrayList<String>(output);
	}

	boolean isOperator(String name) {
		return operators.contains(name.toLowerCase());
	}

	public Player getPlayer(String name) {
		// Only an exact name, in any case, is found; Bukkit's getPlayer also falls back to the
		// closest name starting with the given text.
		return players.get(name.toLowerCase());
	}

	public int broadcastMessage(String message) {
		// Printed once, where Bukkit sends a broadcast to each player and the console.
		print("[Broadcast] " + message);
		return players.size();
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		// Every dispatched line is printed, which Bukkit's dispatchCommand does not do; vanilla
		// commands such as give are not run.
		print(sender.getName() + " issued server command: /" + commandLine);
		String[] words = commandLine.trim().split(" +");
		PluginCommand command = commands.get(words[0].toLowerCase());
		// An unknown command returns false without a message, where Bukkit also tells the sender
		// it is unknown.
		if (command == null || command.getExecutor() == null) return false;
		return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public PluginCommand getPluginCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	public Inventory createInventory(InventoryHolder owner, int size, String title) {
		// The owner is ignored and any size is accepted; Bukkit keeps the holder and rejects a
		// size that is not a multiple of 9 from 9 to 54.
		return new ConsoleInventory(size, title);
	}

	public void registerEvents(Listener listener, Plugin owner) {
		// The owner is ignored; Bukkit refuses to register listeners for a plug-in that is not
		// enabled.
		listeners.add(listener);
	}

	public void callEvent(Event event) {
		for (Listener listener : listeners) {
			// Only public handler methods are found, in no set order and with no regard to
			// priority or ignoreCancelled; Bukkit also finds the class's own non-public handlers
			// and runs them by priority.
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (IllegalAccessException | InvocationTargetException e) {
						Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
						logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to the plug-in: " + cause, cause);
						cause.printStackTrace();
					}
				}
			}
		}
	}
}
