package org.belrarel.android.puzzlebloxlite.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;

/**
 * Asks for a name for a ranking score (the extras score, level, difficulty and time) and then
 * shows the highscores of that difficulty.
 */
public class EnterHighScoreActivity extends OnlineStatsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		final int difficulty = intent.getIntExtra("difficulty", 0);
		final EnterHighScoreActivity activity = this;
		NameEntryDialog dialog = new NameEntryDialog(this, (PuzzleBloxApplication)getApplication(), difficulty, null, intent.getIntExtra("level", 0), intent.getLongExtra("score", 0), intent.getLongExtra("time", 0));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				// The highscores' back key starts a new game after an arcade game.
				Intent highScores = new Intent(activity, HighScoresActivity.class);
				highScores.putExtra("difficulty", difficulty);
				activity.startActivity(highScores);
				activity.finish();
			}
		});
		dialog.show();
	}
}
