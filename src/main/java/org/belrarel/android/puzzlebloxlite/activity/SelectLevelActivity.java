/*
 * Level picker for one difficulty, which is passed in the launching intent's "difficulty" extra.
 * LevelAdapter reads the highest unlocked level for that difficulty once, then feeds a Gallery of
 * previews that are built lazily. Selecting an item updates the heading, the description and the
 * OK button. OK starts either the upgrade screen for a demo-marked level or a new game with the
 * difficulty and level as extras. Level numbers are 1-based gallery item ids, while the adapter's
 * arrays are indexed by position, that is, level minus one.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.game.model.LevelConfig;

import org.belrarel.android.puzzlebloxlite.LevelManager;
import org.belrarel.android.puzzlebloxlite.MusicManager;
import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication.HighscoreHelper;
import org.belrarel.android.puzzlebloxlite.R;

public class SelectLevelActivity extends OnlineStatsActivity {

    /**
     * Shows demo help, locked help or the level title for the current selection.
     */
    private TextView descriptionView;
    /**
     * Heading that combines the "choose level" text with the difficulty label.
     */
    private TextView levelView;

    private Gallery levelGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;
        final int difficulty;

        // Retrieve parameters
        bundle = getIntent().getExtras();
        // The difficulty selects both the level set in the adapter and the heading label. Values 1
        // to 5 have labels below.
        difficulty = bundle.getInt("difficulty");

        final HighscoreHelper highscore;
        final LevelAdapter adapter;
        final SelectLevelActivity activity;
        final Button okButton;

        final String msgChooseLevel;

        activity = this;
        msgChooseLevel = getResources().getString(R.string.msg_chooselevel);

        highscore = ((PuzzleBloxApplication) getApplication()).getHighscoreHelper();
        adapter = new LevelAdapter(this, highscore, difficulty);

        // requestFeature has to run before setContentView, or Android rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
                             WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.selectlevel);

        descriptionView = (TextView) findViewById(R.id.text_description);
        levelView = (TextView) findViewById(R.id.text_level);
        // The custom font is loaded from assets each time the activity is created.
        levelView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/brady.ttf"));

        okButton = (Button) findViewById(R.id.button_ok);
        final Button cancelButton = (Button) findViewById(R.id.button_cancel);

        // Setup the gallery object containing the level previews
        levelGallery = (Gallery) findViewById(R.id.gallery);
        levelGallery.setAdapter(adapter);
        levelGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long id) {

                String s;
                // The id is the 1-based level number because getItemId returns position + 1. For
                // example, the third preview has id 3.
                final int level = (int) id;
                final boolean isEnabled = adapter.isUnlocked(level);
                final boolean isDemo = adapter.isDemo(level);
                s = null;

                // A difficulty outside 1 to 5 leaves s null, so the heading text is not changed.
                switch (difficulty) {
                    case 1:
                        s = activity.getResources().getString(R.string.difficulty_easy);
                        break;
                    case 2:
                        s = activity.getResources().getString(R.string.difficulty_medium);
                        break;
                    case 3:
                        s = activity.getResources().getString(R.string.difficulty_hard);
                        break;
                    case 4:
                        s = activity.getResources().getString(R.string.difficulty_expert);
                        break;
                    case 5:
                        s = activity.getResources().getString(R.string.difficulty_challenge);
                        break;
                }

                if ((null != s) && (null != levelView)) {
                    s = msgChooseLevel + ": " + s;
                    levelView.setText(s);
                }

                s = null;

                // The demo check comes first, so a level reported as demo shows the demo help even
                // when it is also unlocked.
                if (isDemo) {
                    s = activity.getResources().getString(R.string.help_demo);
                } else if (!isEnabled) {
                    s = activity.getResources().getString(R.string.help_locked);
                } else {
                    s = adapter.getLevelTitle(level);
                }

                if (null != s) {
                    descriptionView.setText(s);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setText("");
                    descriptionView.setVisibility(View.VISIBLE);
                }

                // Locked levels can be browsed but not started, while demo levels stay clickable
                // so OK can lead to the upgrade screen.
                if (isEnabled || isDemo) {
                    okButton.setEnabled(true);
                } else {
                    okButton.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With no selection there is nothing to start.
                okButton.setEnabled(false);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings({ "synthetic-access", "boxing" })
            @Override
            public void onClick(View v) {

                Intent intent;
                int level;

                // Falls back to level 1 when the gallery has no selection. That level still goes
                // through the same demo and unlock checks.
                if (levelGallery.getSelectedItemId() != AdapterView.INVALID_ROW_ID) {
                    level = (int) levelGallery.getSelectedItemId();
                } else {
                    level = 1;
                }

                // A level that is neither demo nor unlocked does nothing, and the activity stays
                // open.
                if (adapter.isDemo(level)) {
                    intent = new Intent(activity, UpgradeActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else if (adapter.isUnlocked(level)) {
                    intent = new Intent(activity, PlayGameActivity.class);
                    // The new-game action plus the "difficulty" and "level" extras form the launch
                    // parameters for PlayGameActivity.
                    intent.setAction("org.belrarel.android.puzzleblox.activity.ACTION_NEW_GAME");
                    intent.putExtra("difficulty", difficulty);
                    intent.putExtra("level", level);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Paired with startMusic in onResume.
        MusicManager.pauseAll();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        MusicManager.startMusic(this);
    }

    /**
     * Image adapter for each level.
     * Responsible for loading the preview images.
     */
    public final class LevelAdapter extends BaseAdapter {

        /**
         * Activity used for inflating preview layouts.
         */
        private Activity  context;
        private HighscoreHelper database;
        /**
         * Supplies the level count, level configs, previews, descriptions and demo status.
         */
        private LevelManager levelRepository;

        private int     levelCount;
        /**
         * Cache of level configs built on first use, indexed by level - 1.
         */
        private LevelConfig[] levels;
        /**
         * Highest playable level. Levels 1 through this value count as unlocked.
         */
        private int        unlockedLevel;

        /**
         * Each position's view, built once and then reused for the adapter's lifetime.
         */
        private View[] views;

        private int difficulty;

        /**
         * Enclosing activity, used for resources when the challenge icons are decoded.
         */
        private SelectLevelActivity owner;

        public LevelAdapter(Activity   c, 
                            HighscoreHelper db,
                            int        difficulty) {

            super();

            owner = SelectLevelActivity.this;

            context = c;
            database = db;
            this.difficulty = difficulty;

            levelRepository = new LevelManager(context);
            // Fixes the size of both arrays, so only levels 1 to levelCount can be loaded.
            levelCount = levelRepository.countLevels(difficulty);
            views = new View[levelCount];
            levels = new LevelConfig[levelCount];

            int unlocked = 0;

            try {
                SQLiteDatabase sqldb;
                Cursor         cursor;

                sqldb = database.getReadableDatabase();
                // Reads this difficulty's rows from "unlocked" with limit "1", so at most one row
                // comes back and only its "level" column is used.
                cursor = sqldb.query("unlocked", 
                                   null,
                                   "difficulty = ?",
                                   new String[] {String.valueOf(difficulty)}, 
                                   null,
                                   null,
                                   null,
                                   "1");

                if ((null != cursor) && cursor.moveToFirst()) {
                    unlocked = cursor.getInt(cursor.getColumnIndex("level"));

                    // A stored value of zero or less is raised to 1, and a missing row also yields
                    // 1, so level 1 is playable for a fresh difficulty.
                    if (unlocked <= 0) {
                        unlocked = 1;
                    }
                } else {
                    unlocked = 1;
                }

                if (null != cursor) {
                    cursor.close();
                }

                sqldb.close();
            } catch (SQLiteException e) {
            }

            unlockedLevel = unlocked;
        }

        private LevelConfig loadLevel(int level) {

            // Creates the config on first request and caches it. The level must lie between 1 and
            // levelCount for the index to be valid.
            if (null == levels[level - 1]) {
                levels[level - 1] = levelRepository.createLevel(difficulty, level);
            }

            return levels[level - 1];
        }

        public boolean isUnlocked(int level) {
            // For example, with unlockedLevel 4, levels 1 to 4 return true and level 5 returns
            // false.
            return (level <= unlockedLevel);
        }

        public String getLevelTitle(int level) {

            LevelConfig config;

            config = loadLevel(level);

            return levelRepository.describeLevel(config);
        }

        public boolean isDemo(int level) {
            // Demo status is whatever levelRepository.isLevelUnlocked reports for this difficulty
            // and level. The same call picks the demo badge in getView.
            return levelRepository.isLevelUnlocked(difficulty, level);
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return levelCount;
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            // Returns the 0-based position, not the level number that getItemId gives.
            return Integer.valueOf(position);
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Maps positions to 1-based level numbers, so position 0 is level 1.
            return position + 1;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View        view;
            int         levelNo;
            LevelConfig config;

            // A view is built only the first time a position is requested. Later calls return the
            // cached view and ignore convertView.
            if (null == views[position]) {

                if (null == convertView) {
                    LayoutInflater layoutFactory;

                    layoutFactory = context.getLayoutInflater();
                    view = layoutFactory.inflate(R.layout.level_preview, null);
                } else {
                    view = convertView;
                }

                levelNo = (int) getItemId(position);
                config = loadLevel(levelNo);

                final Bitmap  preview;

                // Challenge levels show an icon for their goal instead of a preview
                if (difficulty == 5) {
                    final Resources res = owner.getResources();

                    if (config.maxMoves > 0) {
                        preview = BitmapFactory.decodeResource(res, R.drawable.challenge_moves);
                    } else if (config.minCombo > 0) {
                        preview = BitmapFactory.decodeResource(res, R.drawable.challenge_combo);
                    } else if (config.minScore > 0) {
                        preview = BitmapFactory.decodeResource(res, R.drawable.challenge_score);
                    } else if (config.timeLimit > 0) {
                        preview = BitmapFactory.decodeResource(res, R.drawable.challenge_time);
                    } else {
                        preview = BitmapFactory.decodeResource(res, R.drawable.challenge_clear);
                    }
                } else {
                    // Every other difficulty renders an actual board preview from the config.
                    preview = levelRepository.renderLevelPreview(config);
                }

                final ImageView img = (ImageView) view.findViewById(R.id.img_preview);
                img.setImageBitmap(preview);

                ImageView tmpImg;

                tmpImg = (ImageView) view.findViewById(R.id.img_lock);

                // The demo badge takes priority, then the lock when levelNo is above
                // unlockedLevel. Otherwise the overlay is removed from layout.
                if (levelRepository.isLevelUnlocked(difficulty, levelNo)) {
                        tmpImg.setImageResource(R.drawable.demo_rotated);
                        tmpImg.setVisibility(ImageView.VISIBLE);
                } else if (unlockedLevel < levelNo) {
                        tmpImg.setImageResource(R.drawable.lock);
                        tmpImg.setVisibility(ImageView.VISIBLE);
                } else {
                        tmpImg.setVisibility(ImageView.GONE);
                }

                final TextView textLevel = (TextView) view.findViewById(R.id.text_level);
                // The overlay shows the 1-based level number.
                textLevel.setText(Integer.toString(levelNo));

                views[position] = view;
            }

            return views[position];
        }
    }
}
