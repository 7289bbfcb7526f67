/*
 * Application object that, on start, sets the statistics and API-key flags, migrates preferences
 * when the version code rises, creates the highscore database and starts OpenFeint without logging
 * in. HighscoreHelper owns the SQLite schema: a highscore table seeded with 25 rows per difficulty
 * and an unlocked table with one row per difficulty, upgraded step by step to schema version 7.
 * Other code reaches the helper and the EditionChecker through the getters.
 */
package org.belrarel.android.puzzlebloxlite;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;

public class PuzzleBloxApplication extends Application
{
  private static final String TAG = PuzzleBloxApplication.class.getSimpleName();
  private HighscoreHelper highscoreHelper;
  private EditionChecker manager;

  private void ensureManager()
  {
    // The manager is created lazily and at most once, so both onCreate and initManager can call
    // this.
    if (this.manager == null)
      this.manager = new EditionChecker(this);
  }

  public final void initManager()
  {
    ensureManager();
  }

  public final void initOpenFeint()
  {
    try
    {
      OpenFeint.initialize(this, new OpenFeintSettings("Puzzle Blox", "YOUR_OPENFEINT_PRODUCT_KEY", "YOUR_OPENFEINT_PRODUCT_SECRET", "YOUR_OPENFEINT_APP_ID"), new OpenFeintDelegate()
      {
      });
    }
    catch (Exception ex)
    {
      Log.e(TAG, ex.getMessage(), ex);
    }
  }

  public final HighscoreHelper getHighscoreHelper()
  {
    return this.highscoreHelper;
  }

  public final EditionChecker getManager()
  {
    return this.manager;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    ensureManager();
    try
    {
      // Statistics are disabled in debuggable builds. If the package lookup fails, the flag keeps
      // its previous value.
      AppConstants.statsDisabled = (ApplicationInfo.FLAG_DEBUGGABLE & getPackageManager().getApplicationInfo(getPackageName(), 0).flags) != 0;
    }
    catch (PackageManager.NameNotFoundException ex)
    {
      ex.printStackTrace();
    }
    AppConstants.apiKey = this.manager.hasStoredAccessKey() ? "YOUR_FLURRY_API_KEY_1" : "YOUR_FLURRY_API_KEY_2";
    // With readAgain true, the defaults are read on every start, but keys that already have values
    // keep them.
    PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, true);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    int storedVersion = prefs.getInt("appVersion", -1);
    int versionCode;
    try
    {
      versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    }
    catch (Exception ex)
    {
      Log.e(TAG, "Failed to load package info for " + getPackageName() + ": " + ex.getMessage());
      versionCode = 0;
    }
    // A fresh install (stored -1) with version code 50 runs this block and stores 50. The next
    // start with 50 skips the block.
    if (versionCode > storedVersion)
    {
      // installs coming from before version code 44 get new preference defaults
      if (storedVersion < 44)
      {
        try
        {
          SharedPreferences.Editor editor = prefs.edit();
          DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
          Configuration configuration = getResources().getConfiguration();
          // DENSITY_MEDIUM is 160 dpi, so only screens of higher density get HQ by default.
          if (displayMetrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM)
            editor.putBoolean("enableHQ", true);
          if ((0x1 & configuration.screenLayout) != 0)
            editor.putBoolean("enableFullscreen", true);
          editor.putBoolean("enableSFX", true);
          editor.putBoolean("enableMusic", true);
          editor.commit();
        }
        catch (Exception ex)
        {
          Log.e(TAG, "Failed to update preferences: " + ex.getMessage());
        }
      }
      prefs.edit().putInt("appVersion", versionCode).commit();
    }
    this.highscoreHelper = new HighscoreHelper(getApplicationContext());
    try
    {
      // Opening and closing a writable database makes onCreate or onUpgrade run now rather than on
      // first use.
      this.highscoreHelper.getWritableDatabase().close();
    }
    catch (SQLiteException ex)
    {
      Log.e(TAG, "Failed to create writable highscore database: " + ex.getMessage());
    }
    OpenFeint.initializeWithoutLoggingIn(this, new OpenFeintSettings("Puzzle Blox", "YOUR_OPENFEINT_PRODUCT_KEY", "YOUR_OPENFEINT_PRODUCT_SECRET", "YOUR_OPENFEINT_APP_ID"), new OpenFeintDelegate()
    {
    });
  }

  @Override
  public void onTerminate()
  {
    if (this.highscoreHelper != null)
      this.highscoreHelper.close();
    MusicManager.releaseAll();
    super.onTerminate();
  }

  public final class HighscoreHelper extends SQLiteOpenHelper
  {
    private PuzzleBloxApplication app;

    HighscoreHelper(Context context)
    {
      this(context, (byte)0);
    }

    private HighscoreHelper(Context context, byte unused)
    {
      // The database file is "highscore" at schema version 7. Raising this number makes onUpgrade
      // run for existing files.
      super(context, "highscore", null, 7);
      this.app = PuzzleBloxApplication.this;
    }

    public static int getRank(SQLiteDatabase db, int difficulty, long score)
    {
      int rank;
      if ((difficulty == 0) || (score == 0L))
      {
        rank = 0;
      }
      else
      {
        Cursor cursor = db.query("highscore", null, "difficulty = ? AND score >= ?", new String[] { String.valueOf(difficulty), String.valueOf(score) }, null, null, "score DESC", String.valueOf(25));
        if (cursor != null)
        {
          // Rows with an equal or higher score rank above the new one. Three such rows give rank
          // 4, and 25 rows give 26, which becomes 0. The query limit keeps the count at most 25.
          int position = 1 + cursor.getCount();
          // only the top 25 count as a rank
          rank = position > 25 ? 0 : position;
          cursor.close();
        }
        else
        {
          rank = 1;
        }
      }
      return rank;
    }

    private static void insertDefaultScores(SQLiteDatabase db, int difficulty)
    {
      // i = 1 gives "Player 25" with a score of 10000, and i = 25 gives "Player 1" with 250000.
      // Level and total time are 0, in the column order player, difficulty, level, score,
      // total_time.
      for (int i = 1; i <= 25; i++)
        db.execSQL("INSERT INTO highscore VALUES (?, ?, ?, ?, ?)", new Object[] { "Player " + String.valueOf(26 - i), Integer.valueOf(difficulty), Integer.valueOf(0), Integer.valueOf(i * 10000), Integer.valueOf(0) });
    }

    public static void unlockLevel(SQLiteDatabase db, int difficulty, int level)
    {
      // Difficulty is the primary key, so only a lower stored level is replaced. With level 3
      // stored, unlocking 5 leaves 5, and unlocking 2 leaves 3.
      db.execSQL("DELETE FROM unlocked WHERE difficulty = ? AND level < ?", new Object[] { Integer.valueOf(difficulty), Integer.valueOf(level) });
      db.execSQL("INSERT OR IGNORE INTO unlocked VALUES (?, ?)", new Object[] { Integer.valueOf(difficulty), Integer.valueOf(level) });
    }

    private static void createTables(SQLiteDatabase db)
    {
      db.execSQL("CREATE TABLE IF NOT EXISTS highscore (player VARCHAR(30), difficulty INTEGER, level INTEGER, score INTEGER, total_time INTEGER)");
      db.execSQL("CREATE INDEX IF NOT EXISTS index_highscores ON highscore (difficulty ASC, score DESC)");
    }

    public final void resetScores(SQLiteDatabase db)
    {
      // Every difficulty is wiped, not just one, and then difficulties 1 to 7 are reseeded.
      db.execSQL("DELETE FROM highscore");
      int i = 1;
      while (i <= 7)
      {
        insertDefaultScores(db, i);
        i++;
      }
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
      createTables(db);
      db.execSQL("CREATE TABLE IF NOT EXISTS unlocked (difficulty INTEGER PRIMARY KEY, level INTEGER)");
      // Only difficulties 1 to 5 get an unlocked row here, each starting at level 1.
      for (int i = 1; i <= 5; i++)
        db.execSQL("INSERT OR IGNORE INTO unlocked VALUES (?, ?)", new Object[] { Integer.valueOf(i), Integer.valueOf(1) });
      resetScores(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // The steps are cumulative: a file at version 2 runs every block below.
      if (oldVersion < 3)
      {
        createTables(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS unlocked (difficulty INTEGER PRIMARY KEY, level INTEGER)");
        // unlock up to the highest level reached in the old highscores
        for (int difficulty = 1; difficulty <= 4; difficulty++)
        {
          Cursor cursor = db.query("highscore", null, "difficulty = ?", new String[] { String.valueOf(difficulty) }, null, null, "level DESC", "1");
          int level = 1;
          // With no row, or with a stored level of 0 or less, the level falls back to 1.
          if ((cursor != null) && (cursor.moveToFirst()))
          {
            level = cursor.getInt(cursor.getColumnIndex("level"));
          }
          if (cursor != null)
            cursor.close();
          if (level <= 0)
            level = 1;
          unlockLevel(db, difficulty, level);
        }
      }
      if (oldVersion < 4)
      {
        db.execSQL("INSERT OR IGNORE INTO unlocked VALUES (?, ?)", new Object[] { Integer.valueOf(5), Integer.valueOf(1) });
        // These inserts give four values because the total_time column is only added in the
        // version 7 step, so the steps must keep this order.
        for (int k = 1; k <= 25; k++)
          db.execSQL("INSERT INTO highscore VALUES (?, ?, ?, ?)", new Object[] { "Player " + String.valueOf(26 - k), Integer.valueOf(5), Integer.valueOf(0), Integer.valueOf(k * 10000) });
      }
      if (oldVersion < 5)
      {
        for (int k = 1; k <= 25; k++)
          db.execSQL("INSERT INTO highscore VALUES (?, ?, ?, ?)", new Object[] { "Player " + String.valueOf(26 - k), Integer.valueOf(6), Integer.valueOf(0), Integer.valueOf(k * 10000) });
      }
      // Installs upgraded from before version 6 get firstGame set to false.
      if (oldVersion < 6)
        PreferenceManager.getDefaultSharedPreferences(this.app.getApplicationContext()).edit().putBoolean("firstGame", false).commit();
      if (oldVersion < 7)
      {
        // Existing rows get a null total_time, and difficulty 7 is then seeded with five-value
        // rows.
        db.execSQL("ALTER TABLE highscore ADD COLUMN total_time INTEGER");
        insertDefaultScores(db, 7);
      }
    }
  }
}
