// Stand-in for the Bukkit server API (1.12 era): only the members VoteStreak calls.
package org.bukkit.command;

public abstract class Command {
	private final String name;

	protected Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
