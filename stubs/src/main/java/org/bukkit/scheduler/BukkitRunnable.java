// Stand-in for the Bukkit server API (1.12 era): a task the server runs off its main thread, or on it.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.console.ConsoleServer;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	/**
	 * Ignores plugin; Bukkit rejects rescheduling.
	 */
	public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) {
		return ((ConsoleServer) Bukkit.getServer()).runTaskAsynchronously(this);
	}

	public synchronized BukkitTask runTask(Plugin plugin) {
		return ((ConsoleServer) Bukkit.getServer()).runTask(this);
	}
}
