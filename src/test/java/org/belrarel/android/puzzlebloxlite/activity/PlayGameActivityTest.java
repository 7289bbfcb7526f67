/*
 * Plays games through PlayGameActivity, started by intents shaped like the program's own, and
 * checks states, saves and resumes, unlocks, the score entry and the game network's log messages.
 * start builds an activity and records it. host does the render loop's first pass by attaching the
 * board to the view's surface at 320x470. frames repeats the loop's later passes until a condition
 * holds: drain queued tasks, updateAndDraw onto a private canvas, idle the main looper, then
 * sleep. craft sets any state directly through saveState and restoreState. tearDown restores the
 * update check flag and stops the render thread of every recorded game.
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
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvarel.ValueMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.belrarel.android.puzzlebloxlite.GameSaveManager;
import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.StatsTracker;
import org.belrarel.android.puzzlebloxlite.TestDevice;
import org.belrarel.android.puzzlebloxlite.view.GameView2;
import org.belrarel.android.puzzlebloxlite.view.GameView2Test;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Playing, progress, save and resume, high score entry and the game network's messages, through
 * PlayGameActivity as the program starts it. The test does the render thread's passes (attach the
 * board to the GameView's surface, run queued events, draw a frame) and leaves the thread waiting
 * for its surface: under Robolectric the surface gives no canvas, and SystemClock.sleep does not
 * wait, so a running thread would spin and race the main looper's clock ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGameActivityTest {

    /**
     * Easy level 1 as GameView2Test.board prints it: six rows of six cells, each ending in a
     * newline.
     */
    private static final String EASY_1 = "......\n......\n#....#\n#1122#\n#1322#\n#3332#\n";

    private Application app;
    /**
     * The flag's value before the test, put back in tearDown.
     */
    private boolean updateCheckStarted;
    /**
     * Every game started or hosted here, so tearDown can stop each render thread.
     */
    private final List<PlayGameActivity> games = new ArrayList<>();
    /**
     * The frames helper draws onto this bitmap, sized like the view size that host sets.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        app = TestDevice.install();
        // A null instance makes the stats tracker be built again for this test.
        ReflectionHelpers.setStaticField(StatsTracker.class, "instance", null);
        // the main menu's update check stays out (it has its own tests)
        updateCheckStarted = ReflectionHelpers.getStaticField(MainMenuActivity.class, "updateCheckStarted");
        // Set true so any main menu launched here skips its update check.
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", updateCheckStarted);
        for (PlayGameActivity game : games) {
            // stopThread is reached by reflection on the view's private thread field. A thread
            // left waiting for its surface would outlive the test.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(game.gameView, "thread"), "stopThread");
        }
    }

    @Test
    public void newEasyGameFromTheLevelSelectLoadsLevelOneAndATapStartsPlay() throws Exception {
        // Difficulty 1 is easy. The level screen's OK starts the game, which is then hosted.
        Activity levels = TestDevice.launch(new Intent(app, SelectLevelActivity.class).putExtra("difficulty", 1));
        levels.findViewById(R.id.button_ok).performClick();
        PlayGameActivity game = host(start(shadowOf(levels).getNextStartedActivity()));
        assertEquals(1, game.gameController.getDifficulty());
        assertEquals(EASY_1, GameView2Test.board(game.gameController));
        // State 3 is the ready screen, before the first tap.
        assertEquals(3, game.gameController.getGameState());
        View message = game.findViewById(R.id.text_message); // the level's help on the ready screen
        assertEquals(View.VISIBLE, message.getVisibility());
        touch(game, 160, 300);
        // The tap switches the controller to state 4, play, and hides the help text.
        assertEquals(4, game.gameController.getGameState());
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void eachModeLoadsItsBoard() {
        // instructions, easy, medium, hard, expert, challenge, arcade, patience: width x height
        String[] sizes = { "5x6", "6x6", "7x7", "8x8", "8x8", "6x7", "7x7", "7x7" };
        for (int difficulty = 0; difficulty <= 7; difficulty++) {
            GameView2 game = start(newGame(difficulty)).gameController;
            String board = GameView2Test.board(game);
            assertEquals(difficulty, game.getDifficulty());
            assertEquals(3, game.getGameState());
            // The width is the index of the first newline and the height is the line count. EASY_1
            // gives 6 and 6, so "6x6".
            assertEquals(sizes[difficulty], board.indexOf('\n') + "x" + board.split("\n").length);
            // (?s) lets the dot match newlines, so this checks that the board holds at least one
            // block digit.
            assertTrue(board, board.matches("(?s).*[1-6].*"));
        }
        // arcade starts with blocks in the top three rows only, patience with a full board
        assertTrue(GameView2Test.board(games.get(6).gameController).substring(24).matches("[.\n]*"));
        assertFalse(GameView2Test.board(games.get(7).gameController).contains("."));
    }

    @Test
    public void stateDialogsRetryEndGameOverNextDifficultyAndDemoCompleted() throws Exception {
        // Vibration off, so the time up state that follows must not vibrate.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableVibration", false).commit();
        PlayGameActivity game = host(start(newGame(1)));
        touch(game, 160, 300);
        // State 1 is time up. idle runs the main thread work it triggers.
        game.gameController.setGameState(1); // time up
        idle();
        assertEquals(0, shadowOf(game.vibrator).getMilliseconds());
        AlertDialog retry = tapForDialog(game); // taps within the first second are ignored
        // The choice does not act at once: it is queued, and frames must run the render pass that
        // applies it.
        shadowOf(retry).clickOnItem(1); // End game, queued for the render thread
        // State 8 is game over.
        frames(game, () -> game.gameController.getGameState() == 8);
        assertFalse(new GameSaveManager(app).hasSavedGame()); // a finished game is not kept
        assertNull(shadowOf(game).getNextStartedActivity()); // a score of 0 does not rank
        shadowOf(tapForDialog(game)).clickOnItem(0); // game over: main menu
        assertTrue(game.isFinishing());

        // With vibration on, the failed state (7) vibrates for 500 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableVibration", true).commit();
        PlayGameActivity next = host(start(newGame(1)));
        touch(next, 160, 300);
        next.gameController.setGameState(7); // failed
        idle();
        assertEquals(500, shadowOf(next.vibrator).getMilliseconds());
        shadowOf(tapForDialog(next)).clickOnItem(0); // Retry
        // Retry returns to the ready state with the level's board reloaded.
        frames(next, () -> next.gameController.getGameState() == 3);
        assertEquals(EASY_1, GameView2Test.board(next.gameController));

        // State 9 at level 1 with no level score makes the next tap show the completion dialog.
        craft(next.gameController, 9, 1, 0); // completed
        AlertDialog done = tapForDialog(next);
        assertEquals(app.getString(R.string.msg_congratulations), shadowOf(done).getTitle().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // next difficulty
        idle();
        // The positive button moves to the next difficulty, 2, at its first level, on the ready
        // screen.
        assertEquals(2, next.gameController.getDifficulty());
        assertEquals(1, next.gameController.getLevelNumber());
        assertEquals(3, next.gameController.getGameState());

        // State 6 at medium level 1 is a solved level. The trial edition has no next level to go
        // to.
        craft(next.gameController, 6, 1, 0); // medium level 1 solved; level 2 is locked in the trial
        AlertDialog demo = tapForDialog(next);
        assertEquals(app.getString(R.string.msg_democompleted), shadowOf(demo).getMessage().toString());
        // The controller moves on to state 9 while the demo dialog shows.
        assertEquals(9, next.gameController.getGameState());
        demo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting opens the upgrade screen and closes the game.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void solvedLevelUnlocksTheNextOneAndTheBoardMovesOnByItself() throws Exception {
        PlayGameActivity game = host(start(newGame(1)));
        GameView2 board = game.gameController;
        touch(game, 160, 300);
        // Each tap waits until the board's idle field is true, so a move finishes before the next
        // one starts.
        for (int[] cell : new int[][] { { 1, 3 }, { 3, 3 }, { 1, 5 } }) { // the 1s, 2s and 3s
            frames(game, () -> ReflectionHelpers.<Boolean>getField(board, "idle"));
            tap(game, cell[0], cell[1]);
        }
        // the walls pop after a second, then each second left on the clock scores in a frame
        frames(game, 2, () -> board.getGameState() == 6);
        // longForQuery reads the first row's level column, which must be 2 once the next easy
        // level is unlocked.
        assertEquals(2, count("SELECT level FROM unlocked WHERE difficulty = ?", "1"));

        // After the solved screen, the controller loads level 2 and returns to the ready state.
        frames(game, () -> board.getGameState() == 3); // after the solved screen's second
        assertEquals(2, board.getLevelNumber());
        // Level 2's board has a seventh row, all wall.
        assertEquals("......\n......\n#3333#\n#2112#\n#2112#\n#2222#\n######\n", GameView2Test.board(board));
        assertTrue(board.getTotalScore() > 0);
    }

    @Test
    public void leavingKeepsTheGameAndTheMainMenuResumesIt() throws Exception {
        // The controller is kept so the test can pause the activity itself.
        ActivityController<PlayGameActivity> controller =
                Robolectric.buildActivity(PlayGameActivity.class, newGame(1)).setup();
        PlayGameActivity game = host(controller.get());
        touch(game, 160, 300);
        frames(game, () -> ReflectionHelpers.<Boolean>getField(game.gameController, "idle"));
        // Tapping cell (1, 3) clears the group of 1s. The loop waits until the board shows the
        // move done.
        tap(game, 1, 3);
        String board = "......\n......\n#....#\n#..22#\n#.322#\n#3332#\n";
        frames(game, () -> board.equals(GameView2Test.board(game.gameController)));
        long score = levelScore(game.gameController);
        // The level score after that one move is at least 2700.
        assertTrue(score >= 2700);
        // Pausing stores the game, which GameSaveManager then reports.
        controller.pause();
        idle();
        assertTrue(new GameSaveManager(app).hasSavedGame());

        Activity menu = TestDevice.launch(new Intent(app, MainMenuActivity.class));
        // 1600 ms covers the menu's entrance, after which the resume button is visible because a
        // save exists.
        TestDevice.idle(1600);
        View resume = menu.findViewById(R.id.button_resumegame);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        // 800 ms covers the menu's 750 ms slide.
        TestDevice.idle(800);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals("org.belrarel.android.puzzleblox.activity.ACTION_RESUME_GAME", intent.getAction());
        PlayGameActivity resumed = host(start(intent));
        assertEquals(board, GameView2Test.board(resumed.gameController));
        // The board and the level score come back exactly as saved.
        assertEquals(score, levelScore(resumed.gameController));
        // A resumed game waits in state 2 until a tap returns it to play.
        assertEquals(2, resumed.gameController.getGameState()); // paused until tapped
        touch(resumed, 160, 300);
        assertEquals(4, resumed.gameController.getGameState());

        // a save that cannot be read starts a new game (no extras: the instructions)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gameSaveState", "not a game").commit();
        // The same resume intent, which has no extras, so the fallback new game uses difficulty 0,
        // the instructions board, and logs a resume error event.
        PlayGameActivity fresh = start(intent);
        assertEquals(0, fresh.gameController.getDifficulty());
        assertEquals(".....\n.....\n.....\n..2..\n..2..\n11122\n", GameView2Test.board(fresh.gameController));
        assertTrue(logged("FlurryAgent", "onError ERROR.ResumeSavedGame"));
    }

    @Test
    public void rankingScoreAsksForANameStoresItAndShowsItInTheTable() throws Exception {
        // Difficulty 6 is arcade.
        PlayGameActivity game = host(start(newGame(6))); // arcade, as the main menu starts it
        // The tap after craft ends the game with a level score of 300000.
        craft(game.gameController, 6, 1, 300000); // finished with 300000, above every default row
        touch(game, 160, 300);
        // The score ranks, so the game starts name entry carrying score, level and difficulty, and
        // finishes itself.
        assertEquals(9, game.gameController.getGameState());
        Intent entry = shadowOf(game).getNextStartedActivity();
        assertEquals(EnterHighScoreActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(300000L, entry.getLongExtra("score", 0));
        assertEquals(1, entry.getIntExtra("level", 0));
        assertEquals(6, entry.getIntExtra("difficulty", 0));
        assertTrue(game.isFinishing());
        // the game network stand-in answers each submission with a failure
        assertTrue(logged("OpenFeint", "Score 300000 (300,000 (Level 1)) not submitted to 685216"));
        assertTrue(logged("OpenFeint", "not submitted to 885227"));

        Activity enter = TestDevice.launch(entry);
        NameEntryDialog dialog = (NameEntryDialog) ShadowDialog.getLatestDialog();
        // 300000 beats every default arcade row, so the dialog shows rank 1.
        assertEquals("Your rank: 1", ((TextView) dialog.findViewById(R.id.text_rank)).getText().toString());
        String row = "SELECT COUNT(*) FROM highscore WHERE player = ? AND difficulty = 6 AND score = 300000 AND level = 1";
        // With the name still empty, OK leaves the dialog open and stores nothing.
        dialog.findViewById(R.id.button_ok).performClick(); // no name yet
        idle();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("Tester");
        assertEquals(0, count(row, "Tester"));
        dialog.findViewById(R.id.button_ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The second OK stores exactly one matching row and closes the dialog.
        assertEquals(1, count(row, "Tester"));
        Intent table = shadowOf(enter).getNextStartedActivity();
        assertEquals(HighScoresActivity.class.getName(), table.getComponent().getClassName());
        // The entry then opens the score table on the arcade page and finishes.
        assertEquals(6, table.getIntExtra("difficulty", 0));
        assertTrue(enter.isFinishing());

        Activity scores = TestDevice.launch(table);
        // The pages appear 200 ms after launch, so 300 ms is enough.
        TestDevice.idle(300);
        // Searches the whole view tree, whichever page holds the name.
        assertTrue(shows(scores.getWindow().getDecorView(), "Tester"));
    }

    @Test
    public void achievementUnlocksFailAtTheGameNetworkAndTheGameGoesOn() throws Exception {
        PlayGameActivity game = host(start(newGame(0)));
        // State 6 at level 4 of the instructions is the last instruction level solved.
        craft(game.gameController, 6, 4, 0); // the last instruction level solved
        touch(game, 160, 300);
        // The tap unlocks an achievement and submits a score, and both fail at the game network.
        // The game still goes on to state 9 and starts nothing.
        assertTrue(logged("OpenFeint", "Achievement 888552 not unlocked"));
        assertTrue(logged("OpenFeint", "not submitted to 885177"));
        assertEquals(9, game.gameController.getGameState()); // instructions completed
        assertNull(shadowOf(game).getNextStartedActivity());
        AlertDialog done = tapForDialog(game);
        assertEquals(app.getString(R.string.msg_introcompleted), shadowOf(done).getMessage().toString());
        // The neutral button of the instructions completed dialog opens the high score table and
        // closes the game.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // high scores
        idle();
        assertEquals(HighScoresActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    private Intent newGame(int difficulty) {
        // The same action and extras the main menu uses, always starting at level 1.
        return new Intent(app, PlayGameActivity.class).setAction("org.belrarel.android.puzzleblox.activity.ACTION_NEW_GAME")
                .putExtra("difficulty", difficulty).putExtra("level", 1);
    }

    private PlayGameActivity start(Intent intent) {
        // setup runs the lifecycle to resume. The game is recorded even if it is never hosted.
        PlayGameActivity game = Robolectric.buildActivity(PlayGameActivity.class, intent).setup().get();
        games.add(game);
        return game;
    }

    /** The render loop's first pass: the board attached to the view's surface, at 320x470. */
    private PlayGameActivity host(PlayGameActivity game) {
        // host also takes activities built elsewhere, such as the one behind a kept controller,
        // and records them once.
        if (!games.contains(game)) {
            games.add(game);
        }
        // Attaching the surface and setting the size must both happen before taps map to cells or
        // frames draw.
        game.gameController.attachSurface(game.gameView.getHolder());
        game.gameController.setViewSize(320, 470);
        idle();
        return game;
    }

    private void frames(PlayGameActivity game, BooleanSupplier condition) {
        // Runs the passes at the normal frame time that GameView2Test defines.
        frames(game, GameView2Test.FRAME, condition);
    }
    /**
     * Passes of the render loop until the condition holds, for at most 10 s: each runs the events
     * queued with GameView.queueEvent, then draws a frame.
     */
    private void frames(PlayGameActivity game, int frameMillis, BooleanSupplier condition) {
        // Only the thread's queue is used. The thread itself never draws here.
        Object thread = ReflectionHelpers.getField(game.gameView, "thread");
        // Wall-clock limit, since each pass sleeps for real.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; board:\n" + GameView2Test.board(game.gameController), System.currentTimeMillis() < end);
            // pollTask returns null once the queue is empty, so every event queued before the pass
            // runs on the test thread.
            for (Runnable task; (task = ReflectionHelpers.callInstanceMethod(thread, "pollTask")) != null;) {
                task.run();
            }
            // Drawing also advances the game by the real time elapsed, which is why each pass
            // sleeps afterwards.
            game.gameController.updateAndDraw(canvas);
            idle();
            GameView2Test.sleep(frameMillis);
        }
    }

    /** A finger down and up on the game view. */
    private static void touch(PlayGameActivity game, float x, float y) {
        // Down and up at the same point with no delay count as one tap.
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main thread work the tap triggers, such as hiding the help text.
        idle();
    }

    /** A touch at the centre of cell (x, y), by the board's layout. */
    private static void tap(PlayGameActivity game, int x, int y) {
        // A cell is 32 units wide and tall, scaled. Its centre is offset plus (cell × 32 + 16) ×
        // scale, so cell 1 at scale 1 sits 48 px in.
        float scale = ReflectionHelpers.getField(game.gameController, "scale");
        int offsetX = ReflectionHelpers.getField(game.gameController, "offsetX");
        int offsetY = ReflectionHelpers.getField(game.gameController, "offsetY");
        touch(game, offsetX + (x * 32 + 16) * scale, offsetY + (y * 32 + 16) * scale);
    }

    /** Touches the board until a new dialog shows, for at most 2 s. */
    private static AlertDialog tapForDialog(PlayGameActivity game) {
        // The dialog shown before this call, compared by identity to spot a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        long end = System.currentTimeMillis() + 2000;
        while (ShadowAlertDialog.getLatestAlertDialog() == before) {
            assertTrue(System.currentTimeMillis() < end);
            // Taps in the first second of a state are ignored, so the loop keeps tapping every 50
            // ms.
            touch(game, 160, 300);
            GameView2Test.sleep(50);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Puts the game into a state through the save format, with no input guard. */
    private static void craft(GameView2 game, int state, int level, long levelScore) {
        // saveState gives the nested maps that restoreState accepts, so changing them sets any
        // state without playing.
        ValueMap saved = game.saveState();
        ValueMap values = saved.getMap("game");
        values.putInt("gameState", state);
        // A zero safe timer lets the very next tap act, with no wait.
        values.putLong("gameStateSafeTimer", 0L);
        values.putLong("levelScore", levelScore);
        // The level number lives in the separate level map.
        saved.getMap("level").putInt("levelNumber", level);
        game.restoreState(saved);
        // Runs any main thread work the restore queued.
        idle();
    }

    private static long levelScore(GameView2 game) {
        // Read through the save format, which holds the score of the current level.
        return game.saveState().getMap("game").getLong("levelScore");
    }

    private long count(String query, String arg) {
        // Returns the first column of the query's first row, whether that is a count or a plain
        // value.
        return DatabaseUtils.longForQuery(((PuzzleBloxApplication) app).getHighscoreHelper().getReadableDatabase(),
                query, new String[] { arg });
    }

    private static boolean logged(String tag, String text) {
        // Matches a substring of any message logged under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static boolean shows(View view, String text) {
        // Depth first: the loop stops descending as soon as a match is found.
        boolean found = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static void idle() {
        // Runs every task due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
