/*
 * Checks the high score screen under Robolectric. Each test seeds or resets the score database,
 * then reaches the screen through the main menu, through the name entry dialog or through a direct
 * intent. It then moves through the difficulty pages of the FlingGallery and compares table cells
 * as text. shownPage waits out the slide animation and picks the single page container scrolled to
 * zero, and assertRow also checks the table's row count.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.TestDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Job 8 (high scores) and the banner of job 17, on the trial edition. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HighScoresActivityTest {

    /**
     * Replaced before every test by the application that TestDevice.install returns.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts on a freshly installed application and score
        // database.
        app = TestDevice.install();
        // The static flag stays true across tests, so MainMenuActivity skips its background update
        // check whenever a test launches the menu.
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
    }

    @Test
    public void pagesArrowsAndResetFromTheMainMenu() throws Exception {
        // A custom best arcade and medium score
        SQLiteDatabase db = ((PuzzleBloxApplication) app).getHighscoreHelper().getWritableDatabase();
        // A positional insert, so the values follow the table's column order. Difficulty 6 is the
        // value the main menu starts arcade games with, and the score 999999 sorts above every
        // default row, so it lands at rank 1.
        db.execSQL("INSERT INTO highscore VALUES (?, ?, ?, ?, ?)", new Object[] { "Tester", 6, 3, 999999, 0 });
        // The same row for difficulty 2, which the main menu gives the medium button, so the
        // medium page also shows it first.
        db.execSQL("INSERT INTO highscore VALUES (?, ?, ?, ?, ?)", new Object[] { "Tester", 2, 3, 999999, 0 });
        // Closes the writable handle before the activity opens its own.
        db.close();

        // The score table is reached the way a player does, from the main menu.
        Activity menu = TestDevice.launch(new Intent(app, MainMenuActivity.class));
        menu.findViewById(R.id.button_local_scores).performClick();
        // The menu starts the next activity only after its 750 ms slide out, so the clock must
        // advance before the started intent can be read.
        TestDevice.idle(750);
        Activity scores = TestDevice.launch(shadowOf(menu).getNextStartedActivity());
        FlingGallery gallery = (FlingGallery) scores.findViewById(R.id.gallery_local);

        // The banner of the trial edition
        assertEquals(View.VISIBLE, scores.findViewById(R.id.adview).getVisibility());
        // Only the first message under the banner's log tag is checked: the load request.
        assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.startsWith("loadAd"));

        // The pages come 200 ms later: arcade first, with the custom score on top
        assertNull(gallery.getAdapter());
        // Advancing the clock by 200 ms is what lets the activity install the page adapter.
        TestDevice.idle(200);
        // Seven pages, one per difficulty mode, of which this test visits arcade, patience, easy,
        // medium and hard.
        assertEquals(7, gallery.getAdapter().getCount());
        View page = shownPage(gallery);
        assertEquals("Arcade", text(page, R.id.text_difficulty));
        // Index 1 is the first score row because index 0 is the header. Scores are shown with
        // grouping separators, and a zero level shows as "-".
        assertRow(page, 1, "1.", "Tester", "3", "999,999");
        // The custom row pushed the defaults down one place, so row 25 holds the 24th default row
        // and the 25th default row no longer shows.
        assertRow(page, 25, "25.", "Player 24", "-", "20,000");

        // Right arrow: showNext, to the next difficulty; left arrow: showPrevious, back
        page.findViewById(R.id.arrow_right).performClick();
        page = shownPage(gallery);
        assertEquals("Patience", text(page, R.id.text_difficulty));
        // The patience page swaps the third column's heading from level to time.
        assertEquals("Time", text(page, R.id.tablerow_header_col3));
        // The left arrow is visible once the gallery is past its first page.
        assertEquals(View.VISIBLE, page.findViewById(R.id.arrow_left).getVisibility());
        page.findViewById(R.id.arrow_right).performClick();
        page = shownPage(gallery);
        assertEquals("Easy", text(page, R.id.text_difficulty));
        // Easy has no custom rows, so its top row is the first default.
        assertRow(page, 1, "1.", "Player 1", "-", "250,000");
        // Hard reuses the patience page, which gets back the level heading
        page.findViewById(R.id.arrow_right).performClick();
        // Each click needs the previous slide to end first, so shownPage is called between the two
        // right arrows.
        shownPage(gallery).findViewById(R.id.arrow_right).performClick();
        page = shownPage(gallery);
        assertEquals("Hard", text(page, R.id.text_difficulty));
        // The page view that showed patience is recycled for hard, so its header must be set back
        // to the level heading.
        assertEquals("Level", text(page, R.id.tablerow_header_col3));
        page.findViewById(R.id.arrow_left).performClick();
        page = shownPage(gallery);
        assertEquals("Medium", text(page, R.id.text_difficulty));
        // The row inserted with difficulty 2 appears here.
        assertRow(page, 1, "1.", "Tester", "3", "999,999");

        // Reset from the options menu, confirmed: the defaults again
        shadowOf(scores).clickMenuItem(1);
        // Confirms the reset, and the short idle lets the reset run and the pages reload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle(10);
        page = shownPage(gallery);
        // After the reset, the still-shown medium page has its default first row back.
        assertRow(page, 1, "1.", "Player 1", "-", "250,000");

        // Back here (not after an arcade game) starts nothing
        scores.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Since the screen was opened from the menu and not after an arcade game, back starts no
        // new game and leaves the activity open.
        assertNull(shadowOf(scores).getNextStartedActivity());
        assertFalse(scores.isFinishing());
    }

    @Test
    public void patienceScoreFromTheNameEntryShowsOnThePatiencePage() throws Exception {
        // The name entry as a patience game that ranks opens it
        Activity enter = TestDevice.launch(new Intent(app, EnterHighScoreActivity.class).putExtra("score", 300000L)
                .putExtra("level", 1).putExtra("difficulty", 7).putExtra("time", 125000L));
        // The name entry activity shows its own dialog, which Robolectric records as the latest
        // dialog.
        NameEntryDialog dialog = (NameEntryDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("Patient");
        // A non-empty name is set before OK so the entry is accepted, and the idle lets the save
        // and the start of the score screen run.
        dialog.findViewById(R.id.button_ok).performClick();
        TestDevice.idle(10);
        // The score screen is launched from the intent the entry activity started, so the
        // difficulty extra it carries picks the page.
        Activity scores = TestDevice.launch(shadowOf(enter).getNextStartedActivity());
        TestDevice.idle(200);
        View page = shownPage((FlingGallery) scores.findViewById(R.id.gallery_local));
        assertEquals("Patience", text(page, R.id.text_difficulty));
        // The time extra of 125000 ms is 125 s, shown as 2:05 in the time column.
        assertRow(page, 1, "1.", "Patient", "2:05", "300,000");
    }

    @Test
    public void difficultyExtraAndBackAfterArcade() throws Exception {
        // The difficulty extra 3 opens the gallery on the hard page instead of arcade.
        Activity scores = TestDevice.launch(new Intent(app, HighScoresActivity.class).putExtra("difficulty", 3));
        TestDevice.idle(200);
        FlingGallery gallery = (FlingGallery) scores.findViewById(R.id.gallery_local);
        View page = shownPage(gallery);
        assertEquals("Hard", text(page, R.id.text_difficulty));
        // With no custom rows, hard's 25th row is its own 25th default.
        assertRow(page, 25, "25.", "Player 25", "-", "10,000");
        // Cleared with no adapter and given it back, the gallery starts again at arcade
        Adapter pages = gallery.getAdapter();
        // Clearing and then restoring the same adapter must reset the gallery to its first page.
        gallery.setAdapter(null);
        assertNull(gallery.getAdapter());
        gallery.setAdapter(pages);
        assertEquals("Arcade", text(shownPage(gallery), R.id.text_difficulty));

        // Difficulty 6 is arcade, the case where back starts a new game.
        scores = TestDevice.launch(new Intent(app, HighScoresActivity.class).putExtra("difficulty", 6));
        // onKeyDown returns true here, which means the activity handled back itself.
        assertTrue(scores.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent play = shadowOf(scores).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(6, play.getIntExtra("difficulty", 0));
        // The new arcade game starts at level 1 and the score screen finishes.
        assertEquals(1, play.getIntExtra("level", 0));
        assertTrue(scores.isFinishing());
    }

    @Test
    public void ratingPromptOnTheFifthVisit() throws Exception {
        // The exact intent the rating prompt checks for a handler and fires on Yes.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        // No market app: the fifth visit asks nothing
        app.getSharedPreferences("rate", 0).edit().putInt("rate.counter", 1).commit();
        TestDevice.launch(new Intent(app, HighScoresActivity.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With a market app, four visits ask nothing, the fifth asks, and Yes opens the market
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "com.example.store.Details";
        // Robolectric now resolves the market intent to this activity, so the prompt becomes
        // possible.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        // Clearing the preferences restarts the visit count from nothing.
        app.getSharedPreferences("rate", 0).edit().clear().commit();
        Activity scores = null;
        for (int visit = 1; visit <= 5; visit++) {
            // Checked before each launch, so the first four visits provably show no dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            scores = TestDevice.launch(new Intent(app, HighScoresActivity.class));
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.msg_rate_app), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle(10);
        // Yes starts the market intent from the last launched scores activity.
        Intent opened = shadowOf(scores).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(market.getData(), opened.getData());
    }

    /** The page the gallery shows once its slide has ended: the container scrolled to 0. */
    private static View shownPage(FlingGallery gallery) {
        // 500 ms is enough for the gallery's slide to end, so no container is mid-scroll.
        TestDevice.idle(500);
        View shown = null;
        for (int i = 0; i < gallery.getChildCount(); i++) {
            ViewGroup container = (ViewGroup) gallery.getChildAt(i);
            // Containers of pages not on screen sit scrolled off to the side. More than one
            // container at zero fails the assert.
            if (container.getScrollX() == 0) {
                assertNull("one page shown", shown);
                shown = container.getChildAt(0);
            }
        }
        // Stays null when no container is at scroll zero.
        return shown;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The page's table holds its header and 25 scores, the given one at the given row. */
    private static void assertRow(View page, int index, String... cells) {
        TableLayout table = (TableLayout) page.findViewById(R.id.table_highscore);
        // 26 children: one header row plus 25 score rows.
        assertEquals(26, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(index);
        for (int i = 0; i < cells.length; i++) {
            // Only the given cells are compared, left to right, so trailing columns may go
            // unchecked.
            assertEquals(cells[i], ((TextView) row.getChildAt(i)).getText().toString());
        }
    }
}
