// Stand-in for Votifier's vote: only the members VoteStreak and the stand-in server call.
package com.vexsoftware.votifier.model;

public class Vote {
	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
