// Stand-in for the Bukkit server API (1.12 era); the stand-in server calls handlers in no set order.
package org.bukkit.event;

public enum EventPriority {
	/**
	 * Bukkit has six.
	 */
	NORMAL
}
