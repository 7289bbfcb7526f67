/*
 * Shows the stored high scores as one swipeable page per difficulty, hosted in a FlingGallery.
 * onCreate sets up ads, fonts, analytics and the database helper, then after a 200 ms delay
 * attaches a ScoreTableAdapter and selects the page for the intent's "difficulty" extra. For each
 * page the adapter opens a readable database, lets bindPage reset the header, title and arrows,
 * and lets loadScores append up to 25 rows ordered by score. Resetting from the menu clears the
 * table in a transaction and notifies the adapter, which makes the gallery request its pages again
 * and so rebuild them.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.text.MessageFormat;

import org.belrarel.android.puzzlebloxlite.MusicManager;
import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.RatePrompt;
import org.belrarel.android.puzzlebloxlite.StatsTracker;
import org.belrarel.android.puzzlebloxlite.ThemeAttributes;
import org.belrarel.android.puzzlebloxlite.UpdateChecker;

public class HighScoresActivity extends Activity {
    private UpdateChecker updateChecker;
    /**
     * Used only to post the delayed adapter hookup in onCreate, which runs on the thread that
     * created this handler.
     */
    private Handler handler;

    /**
     * Comes from the application; each page opens a readable database through it and resetScores
     * opens a writable one.
     */
    private PuzzleBloxApplication.HighscoreHelper dbHelper;

    /**
     * onStop dismisses this dialog and clears the field when it is set.
     */
    private ProgressDialog progressDialog;

    private StatsTracker analytics;
    /**
     * Loaded from assets in onCreate and applied to each page's difficulty title in bindPage.
     */
    private Typeface typeface;

    /**
     * The FlingGallery from the layout; it owns the adapter and is passed to bindPage so the arrow
     * buttons can page it.
     */
    private FlingGallery gallery;

    // Difficulty ids in page order, arcade first, then patience
    private static final Integer[] DIFFICULTIES = {
            6,
            7,
            1,
            2,
            3,
            4,
            5
    };

    /**
     * Serves one page per DIFFICULTIES entry; a position indexes that array, so position 0 is
     * arcade (id 6) and position 1 is patience (id 7).
     */
    public final class ScoreTableAdapter extends BaseAdapter {
        private Activity context;

        public ScoreTableAdapter(Activity context) {
            this.context = context;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public final int getCount() {
            // Seven pages, one per difficulty id.
            return DIFFICULTIES.length;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public final Object getItem(int position) {
            // The item is just the position; the page contents are built in getView from the
            // database rather than from a stored item.
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public final long getItemId(int position) {
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            View pageView = convertView;

            // A page is reused only when its root id matches the table layout; the gallery may
            // hand back a placeholder view with another id, and then a fresh page is inflated.
            if (pageView == null || pageView.getId() != R.id.layout_highscoretable) {
                LayoutInflater inflater = context.getLayoutInflater();
                // Inflated without a parent; the gallery's page holder adds it with fill-parent
                // layout params.
                pageView = inflater.inflate(R.layout.highscore_table, null);
            }

            // If the database cannot be opened, the SQLiteException is swallowed and the view is
            // returned without bindPage or loadScores, so a reused page keeps whatever it showed
            // before.
            try {
                // Load
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // bindPage must run first because it empties the table down to its header row;
                // calling loadScores before it would wipe the score rows just added.
                bindPage(gallery, pageView, DIFFICULTIES[position]);
                loadScores(pageView, db, DIFFICULTIES[position]);
                db.close();
            } catch (SQLiteException ex) {
            }

            return pageView;
        }
    }

    /**
     * Bare TextView in this activity's context; callers set gravity, colour and line handling.
     */
    private TextView makeCell(String text) {
        TextView cell = new TextView(this);
        cell.setText(text);
        return cell;
    }

    /**
     * Runs the reset inside a transaction: endTransaction commits only when
     * setTransactionSuccessful was reached, otherwise the changes are rolled back.
     */
    public final void resetScores() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            dbHelper.resetScores(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Refresh the adapter
        final HighScoresActivity activity = this;
        // runOnUiThread runs the refresh at once on the UI thread or posts it otherwise; the
        // gallery's data observer then reassigns its three pages, which calls getView again and
        // rebuilds each table from the now cleared database.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ((BaseAdapter) activity.gallery.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends one TableRow per stored score for the given difficulty, after the header that
     * bindPage left; at most 25 rows, highest score first. A null page does nothing.
     */
    public final void loadScores(View pageView, SQLiteDatabase db, int difficulty) {
        if (pageView != null) {
            // Setup the score table
            TableLayout scoreTable = (TableLayout) pageView.findViewById(R.id.table_highscore);
            // Get the HighscoreTable entries; the cursor is closed also when no rows were found or
            // a row fails
            try (Cursor cursor = db.query("highscore", null, "difficulty = ?",
                        new String[]{String.valueOf(difficulty)}, null, null, "score DESC",
                        String.valueOf(25))) {
                // An empty result leaves only the header in the table.
                if (cursor != null && cursor.moveToFirst()) {

                    // Only generate these indexes once, using them on
                    // each loop below
                    int colPlayer = cursor.getColumnIndexOrThrow("player");
                    // Column indexes are resolved once before the loop and reused for every row.
                    int colLevel = cursor.getColumnIndexOrThrow("level");
                    int colTotalTime = cursor.getColumnIndexOrThrow("total_time");
                    int colScore = cursor.getColumnIndexOrThrow("score");

                    // Gives the 1-based rank shown in the first cell: the top score is labelled
                    // "1.", the next "2.", and so on.
                    int counter = 0;
                    do {
                        // Get the scores's attributes
                        String player = cursor.getString(colPlayer);
                        int level = cursor.getInt(colLevel);
                        long score = cursor.getLong(colScore);
                        long totalTime = cursor.getLong(colTotalTime);

                        // Increment the counter
                        ++counter;

                        // Create this score's row
                        TableRow row = new TableRow(this);
                        row.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                        // Make the entry for the score index
                        int entryColor = Color.LTGRAY;
                        // Rows with level 0 are drawn gray instead of light gray; their level cell
                        // also shows "-".
                        if (level == 0) {
                            entryColor = Color.GRAY;
                        }
                        TextView countCell = makeCell(String.valueOf(counter) + ".");
                        countCell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        countCell.setTextColor(entryColor);
                        row.addView(countCell);

                        // Make the entry for the player
                        TextView playerCell = makeCell(player);
                        playerCell.setGravity(Gravity.LEFT);
                        playerCell.setEllipsize(TextUtils.TruncateAt.END);
                        playerCell.setTextColor(entryColor);
                        playerCell.setSingleLine();
                        row.addView(playerCell);

                        // Make the entry for level or total time (patience mode)
                        if (difficulty == 7) {
                            // Format the seconds into minutes:seconds
                            long totalSeconds = totalTime / 1000;
                            // totalTime is treated as milliseconds: 125000 gives totalSeconds 125,
                            // so minutes 2 and seconds 5; minutes are not capped, so 3725 seconds
                            // gives 62 and 5.
                            int seconds = (int) (totalSeconds % 60);
                            int minutes = (int) (totalSeconds / 60);
                            // The "00" pattern pads seconds to two digits, so 2 and 5 print as
                            // "2:05"; a total time of zero or less prints "-".
                            TextView totalTimeCell = makeCell((totalTime > 0 ? MessageFormat.format("{0}:{1,number,00}", minutes, seconds) : "-"));
                            totalTimeCell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            totalTimeCell.setTextColor(entryColor);
                            row.addView(totalTimeCell);
                        } else {
                            // Non-patience pages show the reached level, or "-" when it is zero or
                            // less.
                            TextView levelCell = makeCell(level > 0 ? String.valueOf(level) : "-");
                            levelCell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            levelCell.setTextColor(entryColor);
                            row.addView(levelCell);
                        }

                        // Make the entry for the player's score
                        TextView scoreCell = makeCell(String.format("%,d", score));
                        // The score cell uses "%,d", which groups digits for the default locale,
                        // e.g. 1234567 becomes "1,234,567" in English; right gravity aligns the
                        // numbers.
                        scoreCell.setGravity(Gravity.RIGHT);
                        scoreCell.setTextColor(entryColor);
                        row.addView(scoreCell);

                        // Add the row to the high scores table
                        scoreTable.addView(row);
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException e) {
                // A query error is printed and the rows added before it stay in the table; the
                // cursor is closed by the try-with-resources either way.
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares a page, new or reused, for one difficulty: title, arrow visibility, third header
     * column, arrow click listeners, and a table cleared down to its header.
     */
    public final void bindPage(final FlingGallery gallery, View pageView, int difficulty) {

        if (pageView != null) {
            // Insert table header
            TableLayout scoreTable = (TableLayout) pageView.findViewById(R.id.table_highscore);
            // The header row is fetched from the table before removeAllViews detaches it, so it
            // can be added back as the only child.
            TableRow headerRow = (TableRow) scoreTable.findViewById(R.id.tablerow_header);

            // Set the difficulty text
            TextView text = (TextView) pageView.findViewById(R.id.text_difficulty);
            // Without a title view the title, arrows and header column are left as they are, but
            // the listeners and table reset below still apply.
            if (text != null) {
                // Arcade is the first page and hides the left arrow, patience follows it, and
                // challenge is the last page and hides the right arrow. This matches the
                // DIFFICULTIES order with the gallery not wrapping around. A reused page may come
                // from patience, so the third header column starts as the level heading.
                ((TextView) headerRow.findViewById(R.id.tablerow_header_col3)).setText(R.string.highscore_col_level);
                // An id outside 1 to 7 leaves the title and arrows as the reused page had them.
                switch (difficulty) {
                    case 1:
                        text.setText(R.string.difficulty_easy);
                        pageView.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
                        pageView.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        text.setText(R.string.difficulty_medium);
                        pageView.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
                        pageView.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        text.setText(R.string.difficulty_hard);
                        pageView.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
                        pageView.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        text.setText(R.string.difficulty_expert);
                        pageView.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
                        pageView.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        text.setText(R.string.difficulty_challenge);
                        pageView.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
                        pageView.findViewById(R.id.arrow_right).setVisibility(View.INVISIBLE);
                        break;
                    case 6:
                        text.setText(R.string.difficulty_arcade);
                        pageView.findViewById(R.id.arrow_left).setVisibility(View.INVISIBLE);
                        pageView.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        text.setText(R.string.difficulty_patience);
                        pageView.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
                        pageView.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
                        ((TextView) headerRow.findViewById(R.id.tablerow_header_col3)).setText(R.string.highscore_time);
                        break;
                }

                // Apply the custom font
                text.setTypeface(typeface);
            }

            // Hook up listeners for left and right buttons
            pageView.findViewById(R.id.arrow_left).setOnClickListener(new View.OnClickListener() {
                // Each bind sets new listeners, replacing those of a reused page; they page the
                // gallery passed in rather than reading the field.
                @Override
                public void onClick(View view) {
                    gallery.showPrevious();
                }
            });
            pageView.findViewById(R.id.arrow_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gallery.showNext();
                }
            });

            // Add the header to the table
            scoreTable.removeAllViews();
            scoreTable.addView(headerRow);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the layout and attach to the activity
        setContentView(R.layout.highscores);

        // Get the application
        Context context = getApplicationContext();
        PuzzleBloxApplication app = (PuzzleBloxApplication) getApplication();
        // Ads are shown only when the application's manager enables them.
        boolean showAds = app.getManager().isAdsEnabled();

        // Setup the ad network based on preferences
        AdView adView = (AdView) findViewById(R.id.adview);
        // An ad is requested only when the view exists and ads are enabled; otherwise the ad view
        // is hidden.
        if (adView != null && showAds) {
            // Make ad request
            AdRequest request = new AdRequest();
            adView.loadAd(request);
        } else {
            adView.setVisibility(View.GONE);
        }

        RatePrompt.show(this);

        // Setup a game analytics tracker
        analytics = StatsTracker.getInstance(context);

        // Init the typeface
        typeface = Typeface.createFromAsset(getAssets(), "fonts/brady.ttf");

        // Init the UI handler
        handler = new Handler();

        // Setup the database helper
        dbHelper = app.getHighscoreHelper();

        // Setup the update checker
        updateChecker = new UpdateChecker(this);

        // Get the gallery
        gallery = (FlingGallery) findViewById(R.id.gallery_local);

        // Read the theme styleable values
        TypedArray a = obtainStyledAttributes(ThemeAttributes.Styleable.galleryItemBackground);
        a.getResourceId(0, 0);
        a.recycle();

        // Hook up the adapter with a delay
        final HighScoresActivity activity = this;
        // Posted with a delay rather than run directly, so the gallery gets its adapter and
        // starting page 200 ms after onCreate returns.
        Runnable adapterRunnable = new Runnable() {
            @Override
            public void run() {
                gallery.setAdapter(activity.new ScoreTableAdapter(activity));

                // Select proper starting page
                Intent intent = getIntent();
                // Without the extra the default 6 (arcade) is used, which is page 0.
                int difficulty = intent.getIntExtra("difficulty", 6);
                // Maps the difficulty id to its page, e.g. id 3 is found at position 4; no match,
                // or position 0, leaves the gallery on page 0, since setSelection ignores the
                // current selection.
                for (int position = 0; position < DIFFICULTIES.length; position++) {
                    if (DIFFICULTIES[position] == difficulty) {
                        activity.gallery.setSelection(position);
                        break;
                    }
                }
            }
        };
        handler.postDelayed(adapterRunnable, 200);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu ids 1 and 2 added here are the ones handled in onOptionsItemSelected.
        super.onCreateOptionsMenu(menu);

        // Reset menu
        menu.add(0, 1, 0,
                R.string.menu_resethighscores).setIcon(
                android.R.drawable.ic_menu_delete);

        // Close menu
        menu.add(0, 2, 0, R.string.menu_close)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only when this screen was opened with difficulty 6 (arcade); every
        // other case keeps the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Detect previous activity
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("difficulty")) {
                int previousDifficulty = intent.getIntExtra("difficulty", 0);
                // Arcade
                if (previousDifficulty == 6) {
                    // Start a new game
                    Intent newIntent = new Intent(this, PlayGameActivity.class);
                    intent.setAction("org.example.android.puzzleblox.activity.ACTION_NEW_GAME");
                    // The new game gets the same difficulty and starts at level 1.
                    newIntent.putExtra("difficulty", previousDifficulty);
                    newIntent.putExtra("level", 1);
                    startActivity(newIntent);
                    // Finishing removes this screen, so back from the new game does not return
                    // here.
                    finish();

                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Reset asks for confirmation first; only the OK button calls resetScores, and cancel
            // just dismisses the dialog.
            case 1:
                final HighScoresActivity activity = this;
                new AlertDialog.Builder(this).setCancelable(true).setIcon(
                        android.R.drawable.ic_dialog_alert).setTitle(
                        R.string.menu_resethighscores).setMessage(
                        R.string.msg_resethighscores).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                activity.resetScores();
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                        .show();
                handled = true;
                break;
            case 2:
                finish();
                handled = true;
                break;
        }

        // Unknown item ids return false so they are not reported as handled.
        return handled;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Music pauses whenever this screen leaves the foreground and restarts in onResume.
        super.onPause();

        // Shutdown the music context
        MusicManager.pauseAll();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Start the game's music
        MusicManager.startMusic(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // The analytics session opened here is closed in onStop, keeping start and end calls
        // paired per visible period.
        super.onStart();

        // Track analytics
        analytics.startSession(this);
        analytics.logScreen(this.getClass());
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        analytics.endSession(this);
        // Dismissing before dropping the reference keeps a shown dialog from outliving the stopped
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
