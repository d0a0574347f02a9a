// Stand-in for the Bukkit server API (1.12 era): the materials of VoteStreak's default items.
package org.bukkit;

public enum Material {
	AIR, ARROW, CHEST, DIAMOND_BLOCK, EMERALD_BLOCK, REDSTONE_BLOCK, STAINED_GLASS_PANE;

	/** The material of that exact name, or null. */
	public static Material getMaterial(String name) {
		for (Material material : values()) {
			if (material.name().equals(name)) return material;
		}
		return null;
	}
}
