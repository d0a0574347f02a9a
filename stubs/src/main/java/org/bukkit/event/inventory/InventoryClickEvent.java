// Stand-in for the Bukkit server API (1.12 era): a click into the inventory a player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Every click here lands in the top inventory; Bukkit can report the bottom one, or null outside.
 */
public class InventoryClickEvent extends Event {
	private final InventoryView view;
	private final int slot;
	private boolean cancelled;

	public InventoryClickEvent(InventoryView view, int slot) {
		this.view = view;
		this.slot = slot;
	}

	public InventoryView getView() {
		return view;
	}

	public HumanEntity getWhoClicked() {
		return view.getPlayer();
	}

	public Inventory getClickedInventory() {
		return view.getTopInventory();
	}

	public ItemStack getCurrentItem() {
		return view.getTopInventory().getItem(slot);
	}

	public int getSlot() {
		return slot;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
