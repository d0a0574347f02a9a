// Part of the console stand-in server: an online player, who is told messages and may have an
// inventory open. Operators have every permission, as for permissions that default to op.
package org.bukkit.console;

import java.util.UUID;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ConsolePlayer implements Player {
	private final ConsoleServer server;
	private final String name;
	private final UUID uuid;
	private volatile InventoryView view;

	ConsolePlayer(ConsoleServer server, String name, UUID uuid) {
		this.server = server;
		this.name = name;
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return uuid;
	}

	/**
	 * Ignores the node, so non-operators lack even default permissions.
	 */
	public boolean hasPermission(String permission) {
		return server.isOperator(name);
	}

	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	/** Prints the title, then each slot: number, material:sub-id, display name and lore. */
	public InventoryView openInventory(final Inventory inventory) {
		if (Thread.currentThread() != server.mainThread) throw new IllegalStateException("Asynchronous inventory open");
		view = new InventoryView() {
			public Inventory getTopInventory() {
				return inventory;
			}

			public HumanEntity getPlayer() {
				return ConsolePlayer.this;
			}
		};
		synchronized (server) {
			server.print(name + " opened: " + inventory.getTitle());
			for (int slot = 0; slot < inventory.getSize(); slot++) {
				ItemStack item = inventory.getItem(slot);
				ItemMeta meta = item == null ? null : item.getItemMeta();
				server.print("  " + slot + ": " + (item == null ? "empty"
						: item.getType() + ":" + item.getDurability() + " " + meta.getDisplayName() + " " + meta.getLore()));
			}
		}
		return view;
	}

	/**
	 * Null when nothing is open; Bukkit returns the player's own inventory view.
	 */
	public InventoryView getOpenInventory() {
		return view;
	}

	public void closeInventory() {
		view = null;
	}
}
