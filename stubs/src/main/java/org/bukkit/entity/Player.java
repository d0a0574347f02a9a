// Stand-in for the Bukkit server API (1.12 era): only the members VoteStreak calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Player extends HumanEntity {
	UUID getUniqueId();
}
