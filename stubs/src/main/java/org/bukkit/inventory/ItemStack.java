// Stand-in for the Bukkit server API (1.12 era): an item with a sub-id, display name and lore.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Every stack here, air included, gets item meta, and setItemMeta always returns true; in Bukkit,
 * air gives null meta and a meta that does not fit the item makes setItemMeta return false.
 */
public class ItemStack implements Cloneable {
	private final Material type;
	private final int amount;
	private final short damage;
	private Meta meta = new Meta();

	public ItemStack(Material type, int amount, short damage) {
		if (type == null) throw new IllegalArgumentException("Material cannot be null");
		this.type = type;
		this.amount = amount;
		this.damage = damage;
	}

	public Material getType() {
		return type;
	}

	public short getDurability() {
		return damage;
	}

	/** A copy: changes count only once it is set back with setItemMeta. */
	public ItemMeta getItemMeta() {
		return meta.copy();
	}

	public boolean setItemMeta(ItemMeta itemMeta) {
		meta = ((Meta) itemMeta).copy();
		return true;
	}

	@Override
	public ItemStack clone() {
		ItemStack stack = new ItemStack(type, amount, damage);
		stack.meta = meta.copy();
		return stack;
	}

	private static final class Meta implements ItemMeta {
		private String displayName;
		private List<String> lore;

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String name) {
			displayName = name;
		}

		public List<String> getLore() {
			return lore == null ? null : new ArrayList<String>(lore);
		}

		public void setLore(List<String> lore) {
			this.lore = lore == null ? null : new ArrayList<String>(lore);
		}

		Meta copy() {
			Meta copy = new Meta();
			copy.displayName = displayName;
			copy.setLore(lore);
			return copy;
		}
	}
}
