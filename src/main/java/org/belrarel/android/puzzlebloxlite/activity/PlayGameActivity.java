package org.belrarel.android.puzzlebloxlite.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvarel.ValueMap;
import com.openfeint.api.resource.Score;

import java.util.HashMap;

import org.belrarel.android.puzzlebloxlite.AppConstants;
import org.belrarel.android.puzzlebloxlite.GameSaveManager;
import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.view.GameView;
import org.belrarel.android.puzzlebloxlite.view.GameView2;

/**
 * The game screen. Joins the board (GameView2) to its render view (GameView), its message handler
 * (GameMessageHandler), the saved game and the highscore database, and feeds it touches and the
 * accelerometer's gravity.
 */
public class PlayGameActivity extends OnlineStatsActivity implements View.OnTouchListener, SensorEventListener
{
	GameView2 gameController;

	GameView gameView;

	PopupWindow progressPopup;

	Vibrator vibrator;

	long nextVibrateTime;

	private PuzzleBloxApplication app;

	private GameSaveManager gameSaveManager;

	private SensorManager sensorManager;

	private TextView messageView;

	/**
	 * Orientation and game state last handed to setNewOrientation. A level start turns the board
	 * back to 0, so a new state sends the device's orientation again.
	 */
	private int sentOrientation = -1;

	private int sentState = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (preferences.getBoolean("enableFullscreen", false))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playgame);

		this.app = (PuzzleBloxApplication)getApplication();
		this.gameSaveManager = new GameSaveManager(this);
		this.vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		this.sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		this.messageView = (TextView)findViewById(R.id.text_message);
		this.gameView = (GameView)findViewById(R.id.game_view);
		this.gameController = new GameView2(this, new GameMessageHandler(this));
		this.gameController.loadPreferences(preferences);

		Intent intent = getIntent();
		boolean resumed = false;
		if ("org.belrarel.android.puzzleblox.activity.ACTION_RESUME_GAME".equals(intent.getAction()))
		{
			try
			{
				ValueMap savedGame = (ValueMap)this.gameSaveManager.loadGame();
				if (savedGame != null)
				{
					this.gameController.restoreState(savedGame);
					resumed = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (!resumed)
				trackError(AppConstants.EventNames.resumeSavedGame, "Saved game could not be restored", PlayGameActivity.class.getName());
		}
		// Any other start, and a saved game that could not be restored, begins a new game.
		if (!resumed)
		{
			int difficulty = intent.getIntExtra("difficulty", 0);
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put(AppConstants.EventNames.difficulty, String.valueOf(difficulty));
			trackEvent(AppConstants.EventNames.newGame, parameters);
			this.gameController.setDifficulty(difficulty);
			this.gameController.startLevel(intent.getIntExtra("level", 1));
		}

		this.gameView.setOnTouchListener(this);
		this.gameView.startRendering(this.gameController);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		this.sensorManager.unregisterListener(this);
		this.gameController.pauseGame();
		this.gameView.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		this.gameView.resume();
	}

	public boolean onTouch(View view, MotionEvent event)
	{
		return this.gameController.onTouch(event.getAction(), event.getX(), event.getY());
	}

	/**
	 * The stronger of the x and y readings picks the screen edge gravity pulls to: +y bottom (0),
	 * -x right (1), -y top (2), +x left (3). "calibrateOrientation" turns it by quarter turns.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0];
		float y = event.values[1];
		int orientation = (Math.abs(y) >= Math.abs(x)) ? (y > 0 ? 0 : 2) : (x < 0 ? 1 : 3);
		orientation = (orientation + this.gameController.getSettings().calibrateOrientation) % 4;
		int state = this.gameController.getGameState();
		// Each call restarts GameView2's wait, so only a change is handed on.
		if (orientation != this.sentOrientation || state != this.sentState)
		{
			this.sentOrientation = orientation;
			this.sentState = state;
			this.gameController.setNewOrientation(orientation);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Shows the message box over the board, with the drawable left of the text unless it is 0.
	 */
	void showMessage(String message, int drawableResId)
	{
		this.messageView.setText(message);
		this.messageView.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
		this.messageView.setVisibility(View.VISIBLE);
	}

	void dismissMessage()
	{
		this.messageView.setVisibility(View.GONE);
	}

	/**
	 * Rank of the game's total score among the highscores of its difficulty; 0 when it does not
	 * rank.
	 */
	int getHighscoreRank()
	{
		int rank = 0;
		try
		{
			SQLiteDatabase db = this.app.getHighscoreHelper().getReadableDatabase();
			rank = PuzzleBloxApplication.HighscoreHelper.getRank(db, this.gameController.getDifficulty(), this.gameController.getTotalScore());
			db.close();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		return rank;
	}

	/**
	 * Records a level the game has reached as unlocked for the level select. The board moves on
	 * by itself.
	 */
	void unlockLevel(int difficulty, int level)
	{
		try
		{
			SQLiteDatabase db = this.app.getHighscoreHelper().getWritableDatabase();
			PuzzleBloxApplication.HighscoreHelper.unlockLevel(db, difficulty, level);
			db.close();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The game has ended: no saved game is offered to resume.
	 */
	void appFinishing()
	{
		this.gameSaveManager.clearSavedGame();
	}

	/**
	 * Keeps the game, so the main menu can resume it.
	 */
	void appPausing()
	{
		this.gameSaveManager.saveGame(this.gameController.saveState());
	}
}

/**
 * The score submissions' delegate (message 8). The results need no answer.
 */
final class ScoreSubmitDelegate implements Score.SubmitToCB
{
	ScoreSubmitDelegate(PlayGameActivity activity)
	{
	}

	public void onSuccess(boolean newHighScore)
	{
	}

	public void onFailure(String exceptionMessage)
	{
	}
}
