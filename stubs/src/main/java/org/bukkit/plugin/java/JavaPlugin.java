// Stand-in for the Bukkit server API (1.12 era): the base of a plug-in's main class.
package org.bukkit.plugin.java;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Logger logger;

	/** Called by the console stand-in server, with the name from plugin.yml, before onEnable. */
	public final void init(String name) {
		logger = new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				record.setMessage("[" + getName() + "] " + record.getMessage());
				super.log(record);
			}
		};
		logger.setParent(getServer().getLogger());
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public final Server getServer() {
		return Bukkit.getServer();
	}

	public final Logger getLogger() {
		// Null until init runs; Bukkit sets it already in the constructor.
		return logger;
	}

	/** The command declared in plugin.yml, or null. */
	public PluginCommand getCommand(String name) {
		return getServer().getPluginCommand(name);
	}
}
