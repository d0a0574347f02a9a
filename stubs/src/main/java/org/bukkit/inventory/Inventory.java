// Stand-in for the Bukkit server API (1.12 era): only the members VoteStreak calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
	int getSize();

	String getTitle();

	/** The item in that slot, or null when it is empty. */
	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);

	/** Puts each item into the first empty slot; gives back those that found none. */
	HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
