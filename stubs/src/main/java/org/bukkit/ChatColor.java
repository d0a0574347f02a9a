// Stand-in for the Bukkit server API (1.12 era): the colour codes VoteStreak uses.
package org.bukkit;

public enum ChatColor {
	BLACK('0'), DARK_GRAY('8'), GRAY('7'), GOLD('6'), GREEN('a'), RED('c'), WHITE('f'), ITALIC('o');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
