/*
 * Drives the trial edition's level-select screen under Robolectric with native graphics, so that
 * preview and marker bitmaps can be compared pixel by pixel. Each test launches
 * SelectLevelActivity, either through the main menu's Easy button or directly with a difficulty
 * extra, then reads item views straight from the gallery adapter. Each level should carry no
 * marker when open, a lock when locked within the trial, and a demo marker past the trial limit.
 * The first test also writes progress into the highscore database and relaunches the screen, so
 * the unlocked level must come from stored state.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.TestDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3 and 5 (level-select side): the level select of a difficulty on the trial edition. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectLevelActivityTest {

    /**
     * Set by setUp; assertMarker decodes its expected drawables from this application's resources.
     */
    private Application app;

    @Before
    public void setUp() {
        // TestDevice.install supplies the application used for intents, asset listing, strings and
        // the highscore database in both tests.
        app = TestDevice.install();
        // No background update check from the main menu
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
    }

    @Test
    public void easyLevelsFromTheMainMenu() throws Exception {
        Activity menu = TestDevice.launch(new Intent(app, MainMenuActivity.class));
        menu.findViewById(R.id.button_easy).performClick();
        // Robolectric only records the started intent, so the select screen is launched explicitly
        // from it.
        Intent open = shadowOf(menu).getNextStartedActivity();
        // Easy maps to difficulty 1; the default of 0 makes a missing extra fail the check.
        assertEquals(1, open.getIntExtra("difficulty", 0));
        Activity select = TestDevice.launch(open);
        Gallery gallery = (Gallery) select.findViewById(R.id.gallery);

        // One preview per level file, numbered; level 1 open, 2-3 locked, 4-5 beyond the trial
        assertEquals(5, app.getAssets().list("level-easy").length);
        // Ties the gallery to the asset folder: five files in level-easy must give exactly five
        // previews.
        assertEquals(5, gallery.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            // A null convertView makes the adapter build a fresh item for each position, so every
            // item is checked on its own.
            View item = gallery.getAdapter().getView(i, null, gallery);
            assertTrue(((ImageView) item.findViewById(R.id.img_preview)).getDrawable() instanceof BitmapDrawable);
            assertEquals(String.valueOf(i + 1), ((TextView) item.findViewById(R.id.text_level)).getText().toString());
            // For easy, i=0 gives 0 (marker hidden), i=1 and 2 give the lock, and i=3 and 4 give
            // the demo marker, so the trial reaches level 3.
            assertMarker(item, i == 0 ? 0 : i < 3 ? R.drawable.lock : R.drawable.demo_rotated);
        }
        assertEquals("Choose a level: Easy", text(select, R.id.text_level));

        // A locked level: its help, and OK does nothing
        select(gallery, 1);
        assertEquals(app.getString(R.string.help_locked), text(select, R.id.text_description));
        View ok = select.findViewById(R.id.button_ok);
        // OK is disabled for a locked level, but it is still clicked to prove that nothing starts
        // and the screen stays open.
        assertFalse(ok.isEnabled());
        ok.performClick();
        assertNull(shadowOf(select).getNextStartedActivity());
        assertFalse(select.isFinishing());

        // A demo level: OK opens the upgrade screen
        select(gallery, 3);
        assertEquals(app.getString(R.string.help_demo), text(select, R.id.text_description));
        assertTrue(ok.isEnabled());
        // On a demo level, one tap both starts the upgrade screen and finishes the select screen.
        ok.performClick();
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertTrue(select.isFinishing());

        // Progress: level 2 unlocked in the database becomes selectable and starts the game
        SQLiteDatabase db = ((PuzzleBloxApplication) app).getHighscoreHelper().getWritableDatabase();
        // Arguments are difficulty 1 and level 2, the same order as the difficulty and level
        // extras checked further down.
        PuzzleBloxApplication.HighscoreHelper.unlockLevel(db, 1, 2);
        db.close();
        // The menu from the start of the test is still live, so its button is reused to open a
        // fresh select screen that must read the new row.
        menu.findViewById(R.id.button_easy).performClick();
        select = TestDevice.launch(shadowOf(menu).getNextStartedActivity());
        gallery = (Gallery) select.findViewById(R.id.gallery);
        assertMarker(gallery.getAdapter().getView(1, null, gallery), 0);
        // Only level 2 changes; level 3 keeps its lock after this single write.
        assertMarker(gallery.getAdapter().getView(2, null, gallery), R.drawable.lock);
        select(gallery, 1);
        // Only the prefix is pinned, so any goal text after it may change.
        assertTrue(text(select, R.id.text_description).startsWith("Level 2: clear all blocks."));
        select.findViewById(R.id.button_ok).performClick();
        Intent play = shadowOf(select).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), play.getComponent().getClassName());
        // The action string names the package without the lite suffix; this exact value is pinned.
        assertEquals("org.belrarel.android.puzzleblox.activity.ACTION_NEW_GAME", play.getAction());
        assertEquals(1, play.getIntExtra("difficulty", 0));
        // The level extra is 1-based: gallery position 1 starts level 2.
        assertEquals(2, play.getIntExtra("level", 0));
        assertTrue(select.isFinishing());
    }

    @Test
    public void trialLimitsAndChallengeGoals() throws Exception {
        // Demo markers beyond the trial limit: medium and hard after 1, challenge after 5
        int[][] cases = { { 2, 1 }, { 3, 1 }, { 5, 5 } };
        // Parallel to cases; each row of cases is {difficulty, first position shown as demo}, and
        // its folder gives the expected item count.
        String[] folders = { "level-medium", "level-hard", "level-challenge" };
        // Kept after the loop so that the last gallery, difficulty 5, can be reused for the goal
        // icons.
        Gallery gallery = null;
        for (int c = 0; c < cases.length; c++) {
            // Launched directly with the difficulty extra, skipping the menu.
            Activity select = TestDevice.launch(new Intent(app, SelectLevelActivity.class).putExtra("difficulty", cases[c][0]));
            gallery = (Gallery) select.findViewById(R.id.gallery);
            int count = gallery.getAdapter().getCount();
            assertEquals(app.getAssets().list(folders[c]).length, count);
            for (int i = 0; i < count; i++) {
                assertMarker(gallery.getAdapter().getView(i, null, gallery),
                        i == 0 ? 0 : i < cases[c][1] ? R.drawable.lock : R.drawable.demo_rotated);
            }
        }
        // Challenge previews are the icons of their goals
        int[] goals = { R.drawable.challenge_clear, R.drawable.challenge_moves, R.drawable.challenge_combo,
                R.drawable.challenge_score, R.drawable.challenge_time, R.drawable.challenge_moves };
        // Needs at least six challenge levels; positions 1 and 5 both expect the moves icon.
        for (int i = 0; i < goals.length; i++) {
            ImageView preview = (ImageView) gallery.getAdapter().getView(i, null, gallery).findViewById(R.id.img_preview);
            // The message names the level 1-based, so a failure at index 0 reads as challenge 1.
            assertTrue("challenge " + (i + 1), bitmap(preview).sameAs(BitmapFactory.decodeResource(app.getResources(), goals[i])));
        }
    }

    private static void select(Gallery gallery, int position) {
        // The description text and the OK button state follow the selection, so the short idle
        // below runs before any of them are read.
        gallery.setSelection(position);
        TestDevice.idle(100);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Casts without checking, so it throws if the drawable is not a BitmapDrawable; the preview
     * check in the first test guards this for previews.
     */
    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The item's lock or demo marker is the given drawable, or hidden for 0. */
    private void assertMarker(View item, int drawable) {
        // The lock and demo markers share the img_lock view; only its bitmap tells them apart.
        ImageView marker = (ImageView) item.findViewById(R.id.img_lock);
        if (drawable == 0) {
            // Hidden means GONE, not INVISIBLE, so an item with an invisible marker would fail.
            assertEquals(View.GONE, marker.getVisibility());
        } else {
            assertEquals(View.VISIBLE, marker.getVisibility());
            // sameAs compares dimensions, config and pixels, which needs the native graphics mode
            // set on the class.
            assertTrue(bitmap(marker).sameAs(BitmapFactory.decodeResource(app.getResources(), drawable)));
        }
    }
}
