/*
 * Dialog that shows the rank a score would get among the stored highscores of its difficulty and
 * lets the player enter a name. Pressing OK writes the score to the highscore table and saves the
 * name and the global-score checkbox in the default shared preferences. The constructor only
 * stores values; onCreate computes the rank, inflates the layout and wires the buttons.
 * getPlayerName reads the edit box once it exists and falls back to the stored name before that.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.User;

import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;

public final class NameEntryDialog extends Dialog
{
	private int difficulty;

	private String playerName;

	private int level;

	private long score;

	private long totalTime;

	private PuzzleBloxApplication app;

	private SharedPreferences prefs;

	public NameEntryDialog(Context context, PuzzleBloxApplication app, int difficulty, String player, int level, long score, long totalTime)
	{
		super(context);
		
		this.app = app;
		this.difficulty = difficulty;
		this.playerName = player;
		this.level = level;
		this.score = score;
		this.totalTime = totalTime;
	}

	public String getPlayerName()
	{
		EditText editName = (EditText)findViewById(R.id.edit_name);
		// The text in the edit box is preferred, so the name typed so far is returned even before
		// OK is pressed.
		return editName != null ? editName.getText().toString() : this.playerName;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The rank stays 0 if the database query fails, and the dialog then shows "0".
		int rank = 0;
		
		try
		{	
			SQLiteDatabase db = this.app.getHighscoreHelper().getReadableDatabase();
			rank = PuzzleBloxApplication.HighscoreHelper.getRank(db, this.difficulty, this.score);
			db.close();
		} catch (SQLiteException e)
		{
            e.printStackTrace();
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.enterhighscore);
		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.app.getApplicationContext());
        
		TextView textRank = (TextView)findViewById(R.id.text_rank);
		textRank.setText(this.getContext().getString(R.string.highscore_rank) + " " + String.valueOf(rank));
		TextView textScore = (TextView)findViewById(R.id.text_highscore);
		// The score is shown with locale grouping, e.g. 1234567 as "1,234,567".
		textScore.setText(String.format("%,d", this.score));
		
		final NameEntryDialog dialog = this;
		final CheckBox chkGlobalScore = (CheckBox)findViewById(R.id.chk_globalscore);
		chkGlobalScore.setChecked(this.prefs.getBoolean("enableGlobalScore", true));
		
		final EditText editName = (EditText)findViewById(R.id.edit_name);
		if (this.prefs != null)
		{
			// The name is filled in by a series of overrides: first the saved preference, then a
			// name passed to the constructor, then any saved instance state, and finally the
			// online user name further down if the box is still empty.
			String defName = this.prefs.getString("playerName", "");
			editName.setText(defName);
		}
		if (this.playerName != null && this.playerName.length() > 0)
		{
			editName.setText(this.playerName);
		}
		if (savedInstanceState != null)
		{
			editName.setText(savedInstanceState.getString("player"));
		}
		
		Button btnOK = (Button)findViewById(R.id.button_ok);
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// An empty name leaves the dialog open and writes nothing.
				if (editName.getText().length() > 0)
				{
					boolean globalScore;
					
					dialog.playerName = editName.getText().toString();
					
					globalScore = chkGlobalScore.isChecked();
	            
		            try
		            {
	    				SQLiteDatabase db = dialog.app.getHighscoreHelper().getWritableDatabase();
		            	
			            // endTransaction commits only after setTransactionSuccessful has been
			            // reached; the finally block still closes the database if the insert
			            // throws.
			            db.beginTransaction();
			            
			            try
			            {
			            	int difficulty = dialog.difficulty;
			            	String player = dialog.playerName;
			            	int level = dialog.level;
			            	long score = dialog.score;
			            	long totalTime = dialog.totalTime;
			            	if (difficulty != 0) // Difficulty 0 scores are not stored
			                {
			            	    ContentValues values = new ContentValues();
	
			            	    values.put("difficulty", Integer.valueOf(difficulty));
			            	    values.put("player", player);
			            	    values.put("level", Integer.valueOf(level));
			            	    values.put("score", Long.valueOf(score));
			            	    values.put("total_time", Long.valueOf(totalTime));
	
			            	    db.insert("highscore", null, values);
			                }
		                
			            	db.setTransactionSuccessful();
			            }
			            finally
			            {
			            	db.endTransaction();
			            	db.close();
			            }
			            
			            // The preferences are saved even for difficulty 0, whose score is never
			            // inserted, but not if a database error occurs first.
			            dialog.prefs.edit().putString("playerName", dialog.playerName).putBoolean("enableGlobalScore", globalScore).commit();
		            } catch (SQLiteException e)
		            {
		                e.printStackTrace();
		            }
					
					dialog.dismiss();
				}
			}
		});
		Button btnCancel = (Button)findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
		
		if (TextUtils.isEmpty(this.playerName))
		{
			final User user = OpenFeint.getCurrentUser();
			if (user != null)
			{
				// Load the user data and use its name if none was entered yet
				user.load(new User.LoadCB()
				{	
					public void onSuccess()
					{
						// The load finishes asynchronously, so the box is filled only if the
						// player has not typed anything in the meantime.
						if (editName != null && TextUtils.isEmpty(editName.getText().toString()))
						{
							editName.setText(user.a);
						}
					}
					public void onFailure(String exceptionMessage)
					{
					}
				});
			}
		}
	}
}
