// Stand-in for the OpenFeint game network's score, as GameMessageHandler submits it. Nobody is
// signed in, so each submission answers the callback's failure.
package com.openfeint.api.resource;

import android.util.Log;

public final class Score
{
	private final long score;
	private final String displayText;

	public interface SubmitToCB
	{
		void onSuccess(boolean newHighScore);

		void onFailure(String exceptionMessage);
	}

	public Score(long score, String displayText)
	{
		this.score = score;
		this.displayText = displayText;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb)
	{
		Log.i("OpenFeint", "Score " + this.score + " (" + this.displayText + ") not submitted to " + leaderboard.id + ": nobody is signed in");
		cb.onFailure("Nobody is signed in");
	}
}
