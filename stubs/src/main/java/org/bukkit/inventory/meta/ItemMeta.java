// Stand-in for the Bukkit server API (1.12 era): only the members VoteStreak calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
	String getDisplayName();

	void setDisplayName(String name);

	/** A copy of the lore, or null when none is set. */
	List<String> getLore();

	void setLore(List<String> lore);
}
