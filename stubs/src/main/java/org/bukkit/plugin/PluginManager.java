// Stand-in for the Bukkit server API (1.12 era): only the members VoteStreak and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
	void registerEvents(Listener listener, Plugin plugin);

	/** Hands the event to each @EventHandler method whose parameter takes it. */
	void callEvent(Event event);
}
