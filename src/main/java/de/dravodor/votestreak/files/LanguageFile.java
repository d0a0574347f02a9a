/*
 * Keeps the plugin's player-facing messages in a YAML file in the plugin folder, creating the
 * folder and an empty file when they are missing. The constructor loads the file, then load()
 * fills in any missing default messages and writes the file back, so entries edited on disk are
 * kept. getLangString reads a message and turns its '&' color markers into section signs.
 */
package de.dravodor.votestreak.files;

import de.dravodor.votestreak.VoteStreak;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

public class LanguageFile {
	private File file;
	private YamlConfiguration cfg;
	
	public LanguageFile()
	{
		// The path is relative, so it resolves against the server's working directory.
		File folder = new File("plugins/VoteStreak");
		if (!folder.exists())
		{
			folder.mkdir();
		}
		
		file = new File("plugins/VoteStreak/lang.yml");
		if (!file.exists())
		{
			VoteStreak.getPlugin().getLogger().info("No language file found. Creating new one...");
			
			try
			{
				file.createNewFile();
				
				// This local copy shadows the field and only writes an empty document so the file
				// exists before loading.
				YamlConfiguration cfg = new YamlConfiguration();
				cfg.save(file);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		cfg = YamlConfiguration.loadConfiguration(file);
		load();
	}

	private void load()
	{
		setDefaultString("error.DATABASE-ERROR", "&cError while connecting to database. Please contact an administrator.");
		setDefaultString("info.STREAK-STOPPED", "&6[VoteStreak] &fYou did not vote yesterday (or several days before). Your VoteStreak will be stopped. Collect your rewards and restart your VoteStreak (&7/votestreak&f).");
		setDefaultString("info.ALREADY-STOPPED", "&6[VoteStreak] &fYour VoteStreak has already been stopped. Collect your rewards and restart your VoteStreak (&7/votestreak&f).");
		setDefaultString("info.REWARDS-OPEN", "&6[VoteStreak] &fThere are still rewards avavible (&7/votestreak&f).");
		setDefaultString("info.NEW-REWARDS", "&6[VoteStreak] &fYou can collect new rewards (&7/votestreak&f).");
		setDefaultString("info.STREAK-FINISHED", "&6[VoteStreak] &fYou have successfully completed your VoteStreak. Collect your rewards and restart your VoteStreak (&7/votestreak&f).");
		setDefaultString("info.RESET-STREAK", "&6[VoteStreak] &fYour VoteStreak has been reset.");
		setDefaultString("info.PLAYER-VOTED", "&6[VoteStreak] &fThank you for your vote (&7%vote%/%votepages%&f). Vote on the other pages too to complete this day.");
		setDefaultString("broadcast.PLAYER-VOTED", "&6[VoteStreak] &7%username% &fhas voted for the server.");
		
		try
		{
			// Saving after the defaults are set puts newly added keys into the file, where they
			// can be edited.
			cfg.save(file);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void setDefaultString(String entry, String value)
	{
		// Only keys with no string value get a default, so edited messages survive restarts.
		if (cfg.getString(entry) == null)
		{
			cfg.set(entry, value);
		}
	}
	
	public String getLangString(String entry)
	{
		if (cfg.getString(entry) != null)
		{
			// Turn '&' color codes into Minecraft's section-sign formatting codes
			return cfg.getString(entry).replaceAll("&", "§");
		}
		else
		{
			VoteStreak.getPlugin().getLogger().warning("Error: Cannot find language string. " + entry);
			// An empty string instead of null lets callers send or join the result without a null
			// check.
			return "";
		}
	}
}
