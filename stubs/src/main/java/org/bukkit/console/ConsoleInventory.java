// Part of the console stand-in server: a chest inventory of a given size and title.
package org.bukkit.console;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ConsoleInventory implements Inventory {
	private final String title;
	private final ItemStack[] items;

	public ConsoleInventory(int size, String title) {
		this.title = title;
		this.items = new ItemStack[size];
	}

	public int getSize() {
		return items.length;
	}

	public String getTitle() {
		return title;
	}

	public ItemStack getItem(int index) {
		return items[index];
	}

	public void setItem(int index, ItemStack item) {
		items[index] = item;
	}

	public HashMap<Integer, ItemStack> addItem(ItemStack... added) {
		HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
		for (int i = 0; i < added.length; i++) {
			// Each item goes whole into the first empty slot; unlike Bukkit, it is never merged
			// into a matching stack.
			int slot = 0;
			while (slot < items.length && items[slot] != null) slot++;
			if (slot < items.length) items[slot] = added[i];
			else left.put(i, added[i]);
		}
		return left;
	}
}
