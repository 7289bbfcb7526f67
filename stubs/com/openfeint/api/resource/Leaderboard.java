// Stand-in for the OpenFeint game network's leaderboard: the id a score is submitted to.
package com.openfeint.api.resource;

public final class Leaderboard
{
	final String id;

	public Leaderboard(String id)
	{
		this.id = id;
	}
}
