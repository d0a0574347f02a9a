// Stand-in for the Bukkit server API (1.12 era).
package org.bukkit.scheduler;

public interface BukkitTask {
}
