/*
 * Turns numeric message codes into UI work for PlayGameActivity: a progress popup, text messages,
 * vibration, dialogs, leaderboard and achievement submission, and pause or finish calls. It reads
 * and writes the activity's fields directly (progressPopup, vibrator, nextVibrateTime, gameView,
 * gameController), so those fields are state shared between the activity and this handler. Code 0
 * creates the popup and code 14 removes it. Codes 5 to 7 push nextVibrateTime forward so that the
 * short pulses of code 4 are held back while a longer vibration runs. The choices in the retry
 * dialog are queued on the game view instead of being run on the handler's thread.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import java.text.MessageFormat;

import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.view.GameView2;

final class GameMessageHandler extends Handler
{
	/**
	 * Owning activity; every case reaches the game state and views through this reference.
	 */
	final PlayGameActivity activity;

	GameMessageHandler(PlayGameActivity activity)
	{
		// The no-argument Handler constructor binds to the Looper of the thread that constructs
		// it, so every message is handled on that thread.
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		
		switch (msg.what)
		{
			case 0:
			{
				// Show an indeterminate progress popup
				if (this.activity.progressPopup == null)
				{					
					// The check above means only one popup exists at a time; repeated code 0
					// messages are ignored while one is showing.
					Display d = null;
					
					try
					{
						d = ((WindowManager)this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				        ProgressBar p = new ProgressBar(this.activity);
				        p.setIndeterminate(true);
				        // The popup is square with a side of a quarter of the shorter screen side,
				        // e.g. a 480x800 display gives 120x120.
				        int size = Math.min(d.getWidth(), d.getHeight()) / 4;
				        this.activity.progressPopup = new PopupWindow(p, size, size, false);
				        this.activity.progressPopup.setAnimationStyle(android.R.style.Animation_Toast);
				        this.activity.progressPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
				        // A non-touchable popup lets touches pass through to the game view while
				        // the spinner is visible.
				        this.activity.progressPopup.setTouchable(false);
				        this.activity.progressPopup.showAtLocation(this.activity.gameView, Gravity.CENTER, 0, 0);
					} 
					catch (Exception e)
					{
						try
						{
							if (this.activity.progressPopup != null)
								this.activity.progressPopup.dismiss();
						}
						catch (Exception e2) { }
						finally
						{
							// Resetting to null in the finally block means a later code 0 can try
							// again after a failed create or show.
							this.activity.progressPopup = null;
						}
					}
				}
				break;
			}
			case 2:
			{
				try
				{
					Bundle data = msg.getData();
					if (data != null)
					{
						// Keys that are missing read as 0, so a message without a drawable passes
						// drawableId 0.
						int stringId = data.getInt("stringResId");
						int drawableId = data.getInt("drawableResId");
						String strMsg = data.getString("string");
						// A literal string wins over the resource id, and the id is looked up only
						// when no text was supplied.
						if (stringId != 0 && (strMsg == null || strMsg.length() == 0))
						{
							Resources res = this.activity.getResources();
							strMsg = res.getString(stringId);
						}
						this.activity.showMessage(strMsg, drawableId);
					}
				}
				catch (Resources.NotFoundException e) { }
				break;
			}
			case 3:
			{
				this.activity.dismissMessage();
				break;
			}
			case 4:
			{
				if (this.activity.vibrator != null)
				{
					try
					{
						long now = System.currentTimeMillis();
						// This throttles tap feedback. A pulse at t=1000 sets the next allowed
						// time to 1060, so a request at 1040 is dropped and one at 1061 vibrates.
						if (now > this.activity.nextVibrateTime)
						{
							this.activity.nextVibrateTime = now + 60;
							this.activity.vibrator.vibrate(20);
						}
					}
					catch (SecurityException e) { }
				}
				break;
			}
			case 5:
			{
				if (this.activity.vibrator != null)
				{
					try
					{
						// Each longer vibration blocks code 4 pulses for twice its length: 100 ms
						// here blocks for 200 ms.
						this.activity.nextVibrateTime = System.currentTimeMillis() + 200;
						this.activity.vibrator.vibrate(100);
					}
					catch (SecurityException e) { }
				}
				break;
			}
			case 6:
			{
				if (this.activity.vibrator != null)
				{
					try
					{
						// 500 ms of vibration keeps short pulses off for 1000 ms.
						this.activity.nextVibrateTime = System.currentTimeMillis() + 1000;
						this.activity.vibrator.vibrate(500);
					}
					catch (SecurityException e) { }
				}
				break;
			}
			case 7:
			{
				if (this.activity.vibrator != null)
				{
					try
					{
						// 50 ms of vibration keeps short pulses off for 100 ms.
						this.activity.nextVibrateTime = System.currentTimeMillis() + 100;
						this.activity.vibrator.vibrate(50);
					}
					catch (SecurityException e) { }
				}
				break;
			}
			case 8:
			{
				long totalScore = this.activity.gameController.getTotalScore();
				int level = this.activity.gameController.getLevelNumber();
				int difficulty = this.activity.gameController.getDifficulty();
				long totalTime = this.activity.gameController.getTotalTime();
				
				final ScoreSubmitDelegate ofDelegate = new ScoreSubmitDelegate(this.activity);
				// Total time is in milliseconds, and integer division drops the fraction, e.g.
				// 125400 ms becomes 125 s.
				long tSeconds = totalTime / 1000;
				switch (difficulty)
            	{
            		case 6:
        			{
        				// Level based leaderboard
        				Leaderboard lb = new Leaderboard("685216");
        				// The leaderboard value is the score, and the display text adds the level,
        				// e.g. "12,345 (Level 7)" with the default locale's grouping.
        				new Score(totalScore, MessageFormat.format("{0,number} ({1} {2})", totalScore, "Level", level)).submitTo(lb, ofDelegate);
        				break;
        			}
            		case 7:
        			{
        				// Score leaderboard showing the total time
        				Leaderboard lb = new Leaderboard("685746");
        				// The display text shows minutes and zero-padded seconds, so 125 s gives
        				// "12,345 (2:05)".
        				new Score(totalScore, MessageFormat.format("{0,number} ({1}:{2,number,00})", totalScore, (int)(tSeconds / 60), (int)(tSeconds % 60))).submitTo(lb, ofDelegate);
        				break;
        			}
            	}

            	// This time-based score is built for every difficulty, with seconds as the value
            	// and "m:ss" as the text, and it is sent to both boards below.
            	Score score = new Score(tSeconds, MessageFormat.format("{0}:{1,number,00}", (int)(tSeconds / 60), (int)(tSeconds % 60)));
        		Leaderboard lb = new Leaderboard("885177");
        		score.submitTo(lb, ofDelegate);
        		
        		lb = new Leaderboard("885227");
        		score.submitTo(lb, ofDelegate);
        		
            	// Check if it's a highscore and enter name
            	boolean highscore = this.activity.getHighscoreRank() > 0;
            	// A positive rank means the score made the local highscore list; rank 0 or less
            	// takes the ads branch instead.
            	if (!highscore)
            	{
		            // Show the ad if enabled
            		PuzzleBloxApplication app = (PuzzleBloxApplication)this.activity.getApplication();
					if (app.getManager().isAdsEnabled())
					{
						com.belmetix.mobile.webview.sdk.b sdk = com.belmetix.mobile.webview.sdk.a.b(this.activity.getApplication());
						if (sdk.e())
						{
							sdk.g();
						}
					}
            	}
            	else
            	{
	            	// The entry screen receives the raw values from the controller, not the
	            	// formatted strings sent to the leaderboards.
	            	Intent intent = new Intent(this.activity, EnterHighScoreActivity.class);
	    			intent.putExtra("score", this.activity.gameController.getTotalScore());
	    			intent.putExtra("level", this.activity.gameController.getLevelNumber());
	    			intent.putExtra("difficulty", this.activity.gameController.getDifficulty());
	    			intent.putExtra("time", this.activity.gameController.getTotalTime());
					this.activity.startActivity(intent);
	    			int gameState = this.activity.gameController.getGameState();
	    			int currDifficulty = this.activity.gameController.getDifficulty();
	    			// For these states and difficulties the game activity closes behind the entry
	    			// screen. In other cases it stays underneath and is shown again when the entry
	    			// screen returns.
	    			if (gameState == 8
	    				|| currDifficulty == 6
	    				|| currDifficulty == 7)
	    				this.activity.finish();
            	}
				break;
			}
			case 9:
			{
				// This unlocks the level after the current one in the same difficulty.
				this.activity.unlockLevel(this.activity.gameController.getDifficulty(), this.activity.gameController.getLevelNumber() + 1);
				break;
			}
			case 10:
			{
				new AlertDialog.Builder(this.activity)
				.setTitle(R.string.app_name)
				.setItems(R.array.menu_retry, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int option)
					{
						if (option == 0)
						{
							// Retry. Restart the current level
							activity.gameView.queueEvent(new Runnable()
							{
								public void run()
								{
									activity.gameController.restartLevel();
								}
							});
						}
						else if (option == 1)
						{
							// End the game
							activity.gameView.queueEvent(new Runnable()
							{
								public void run()
								{
									// Game state 8 is also one of the states that make code 15
									// call appFinishing.
									activity.gameController.setGameState(8);
								}
							});
						}
					}
				})
				.show();
				break;
			}
			case 11:
			{
				final GameMessageHandler handler = this;
				new AlertDialog.Builder(this.activity)
	    		.setTitle(R.string.app_name)
	    		.setItems(R.array.menu_gameover, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int option)
	    			{
	    				if (option == 0)
	    				{
	    					// Only the first item closes the game; any other item just closes the
	    					// dialog.
	    					handler.activity.finish();
	    				}
	    			}
	    		}
	    		).show();
	    		break;
			}
			case 12:
			{
				int currDifficulty = this.activity.gameController.getDifficulty();
				final GameMessageHandler handler = this;
				// Difficulties 1 to 3 offer a next difficulty, 0 and 5 offer only highscores or
				// exit, and any other difficulty finishes the activity without a dialog.
				if (currDifficulty > 0 && currDifficulty < 4)
				{
					new AlertDialog.Builder(this.activity)
					.setTitle(R.string.msg_congratulations)
				    .setMessage(R.string.msg_gamecompleted)
				    .setIcon(R.drawable.challenge_score)
					.setPositiveButton(R.string.menu_nextdifficulty, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
				    	{
							// Continue with the next difficulty
							handler.activity.gameController.nextDifficulty();
				    	}
					})
				    .setNeutralButton(R.string.menu_viewhighscores, new DialogInterface.OnClickListener()
				    {
				    	public void onClick(DialogInterface dialog, int whichButton)
				    	{
							// Show highscores for the current difficulty
				    		Intent intent = new Intent(handler.activity, HighScoresActivity.class);
			    			intent.putExtra("difficulty", handler.activity.gameController.getDifficulty());
			    			handler.activity.startActivity(intent);
							handler.activity.finish();
				    	}
					})
				    .setNegativeButton(R.string.menu_exitlevel, new DialogInterface.OnClickListener()
				    {
				    	public void onClick(DialogInterface dialog, int whichButton)
				    	{
				    		handler.activity.finish();
				    	}
					})
					.show();
				}
				else if (currDifficulty == 0 || currDifficulty == 5)
				{
					// Difficulty 0 gets its own completion text; difficulty 5 shares the normal
					// game-completed text.
					int messageId = (currDifficulty == 0 ? R.string.msg_introcompleted : R.string.msg_gamecompleted);
					new AlertDialog.Builder(this.activity)
					.setTitle(R.string.msg_congratulations)
				    .setMessage(messageId)
				    .setIcon(R.drawable.challenge_score)
				    .setNeutralButton(R.string.menu_viewhighscores, new DialogInterface.OnClickListener()
				    {
				    	public void onClick(DialogInterface dialog, int whichButton)
				    	{
							// Show highscores for the current difficulty
				    		Intent intent = new Intent(handler.activity, HighScoresActivity.class);
			    			intent.putExtra("difficulty", handler.activity.gameController.getDifficulty());
			    			handler.activity.startActivity(intent);
							handler.activity.finish();
				    	}
				    })
				    .setNegativeButton(R.string.menu_exitlevel, new DialogInterface.OnClickListener()
				    {
				    	public void onClick(DialogInterface dialog, int whichButton)
				    	{
				    		handler.activity.finish();
				    	}
					})
					.show();
				}
				else
				{
					this.activity.finish();
				}
				break;
			}
			case 13:
			{
				final GameMessageHandler handler = this;
				new AlertDialog.Builder(this.activity)
				.setTitle(R.string.app_name)
			    .setMessage(R.string.msg_democompleted)
			    .setIcon(R.drawable.icon)
			    .setCancelable(false)
				.setPositiveButton(R.string.menu_morelevels, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
			    	{
						// Go to the upgrade screen
			    		Intent intent = new Intent(handler.activity, UpgradeActivity.class);
		    			handler.activity.startActivity(intent);
						handler.activity.finish();
			    	}
				})
			    .setNegativeButton(R.string.menu_exitlevel, new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int whichButton)
			    	{
			    		handler.activity.finish();
			    	}
				})
			    .show();
				break;
			}
			case 14:
    		{
    			// Dismiss the progress popup
    			try
    			{
		    		if (this.activity.progressPopup != null)
		    			this.activity.progressPopup.dismiss();
		    		// Clearing the reference lets a later code 0 build a fresh popup.
		    		this.activity.progressPopup = null;
    			}
    			catch (Exception e) { }
	    		break;
    		}
			case 15:
    		{
    			int state = this.activity.gameController.getGameState();
                // These four game states count as the end of the game when the activity goes away;
                // any other state is treated as a pause.
                if (state == 6 || state == 7 || state == 8 || state == 9)
    			{
    				this.activity.appFinishing();
    			}
    			else
    			{
    				this.activity.appPausing();
    			}
    			break;
    		}
			case 16:
    		{
    			try
    			{
    				Bundle data = msg.getData();
    				if (data != null)
    				{
    					String achievementId = data.getString("achievement");
    					Achievement achievement = new Achievement(achievementId);
    					// The unlock result is ignored in both callbacks, so a failed unlock has
    					// no visible effect.
    					achievement.unlock(new Achievement.UnlockCB()
    					{
    						public void onFailure(String arg0)
    						{
    						}
    						public void onSuccess(boolean arg0)
    						{
    						}
    					});
    				}
    			}
    			catch (Exception e)
    			{
    				// Errors are logged under GameView2's simple class name as the tag.
    				Log.e(GameView2.class.getSimpleName(), e.getMessage(), e);
    			}
    			break;
    		}
		}
	}
}
