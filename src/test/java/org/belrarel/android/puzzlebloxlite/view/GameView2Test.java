package org.belrarel.android.puzzlebloxlite.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.SurfaceView;

import com.dalvarel.ValueMap;
import com.game.core.geom.FloatPoint;
import com.game.core.geom.IntPoint;
import com.game.model.Block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.belrarel.android.puzzlebloxlite.GameSaveManager;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.TestDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The board rules through GameView2 as its host drives it: a handler for its messages, a surface,
 * a view size, frames in real time and taps at the screen position of a cell. The boards are the
 * instruction levels (level-instruct/NNN.txt), which have no random cells.
 */
@RunWith(RobolectricTestRunner.class)
public class GameView2Test {

    /** Frame time of the render thread (25 fps): shorter frames give the blocks no fall at all. */
    public static final int FRAME = 40;

    private Application app;
    private final List<Integer> messages = new ArrayList<>();
    private Handler handler;
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        app = TestDevice.install();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
    }

    @Test
    public void tappedGroupOfThreeScoresAndLeavesWhileBlocksAboveFallOntoEachOther() {
        GameView2 game = play(1);
        assertEquals(".....\n.....\n.....\n..2..\n..2..\n11122\n", board(game));
        tap(game, 3, 5); // a group of two does not pop
        assertEquals(0, game.gameState.levelScore);
        assertEquals(0, game.gameState.moves);
        tap(game, 0, 5);
        // 3 blocks of 100 points: 300 * 3 * 3
        assertEquals(2700, game.gameState.levelScore);
        assertEquals(1, game.gameState.moves);
        settle(game, ".....\n.....\n.....\n.....\n..2..\n..222\n");
        tap(game, 2, 5);
        assertEquals(2700 + 400 * 4 * 4, game.gameState.levelScore);
        runUntil(game, FRAME, () -> game.getGameState() == 6); // solved
        assertTrue(messages.contains(9));
        SoundPool sounds = ReflectionHelpers.getField(game, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.pop));
        // preferences loaded again keep the sound pool, not a second one
        game.loadPreferences(PreferenceManager.getDefaultSharedPreferences(app));
        assertSame(sounds, ReflectionHelpers.getField(game, "soundPool"));
    }

    @Test
    public void equalPointsFindEachOtherInHashSets() {
        assertTrue(new HashSet<>(List.of(new IntPoint(3, -4))).contains(new IntPoint(3, -4)));
        assertTrue(new HashSet<>(List.of(new FloatPoint().set(0f, 1.5f))).contains(new FloatPoint().set(-0f, 1.5f)));
    }

    @Test
    public void bombPullsInTheGroupsOfItsNeighbours() {
        GameView2 game = play(3);
        assertEquals(".....\n.....\n.....\n.....\n3B1B3\n22122\n", board(game));
        tap(game, 1, 4);
        // the bomb (1000) with the 3 beside it, the 1s right of it and the 2s below it (5 * 100)
        assertEquals(1500 * 6 * 6, game.gameState.levelScore);
        settle(game, ".....\n.....\n.....\n.....\n...B3\n...22\n");
        assertTrue(messages.toString(), messages.contains(7));
    }

    @Test
    public void gravityTurnsAfterTheWaitAndBlocksStackOnEachOther() {
        GameView2 game = play(2);
        String start = ".....\n.....\n.....\n22...\n111..\n222..\n";
        assertEquals(start, board(game));
        game.setNewOrientation(1);
        // sensitivity 60 waits (100 - 60) * 10 = 400 ms
        long end = System.currentTimeMillis() + 250;
        while (System.currentTimeMillis() < end) {
            frame(game, FRAME);
        }
        assertEquals(start, board(game));
        assertEquals(0, game.currentOrientation);
        settle(game, ".....\n.....\n.....\n...22\n..111\n..222\n");
        assertEquals(1, game.currentOrientation);
        assertEquals(1, game.gameState.moves); // a turn is a move
    }

    @Test
    public void savedGameRestoresTheSameBoardIntoANewGame() {
        GameView2 game = play(1);
        tap(game, 0, 5);
        String board = ".....\n.....\n.....\n.....\n..2..\n..222\n";
        settle(game, board);
        new GameSaveManager(app).saveGame(game.saveState());

        GameView2 copy = new GameView2(app, handler);
        copy.loadPreferences(PreferenceManager.getDefaultSharedPreferences(app));
        copy.restoreState((ValueMap) new GameSaveManager(app).loadGame());
        assertEquals(board, board(copy));
        assertEquals(blocks(game), blocks(copy));
        assertEquals(2700, copy.gameState.levelScore);
        assertEquals(0, copy.getDifficulty());
        assertEquals(1, copy.getLevelNumber());
        assertEquals(4, copy.getGameState());
        // the restored board plays on
        copy.attachSurface(new SurfaceView(app).getHolder());
        copy.setViewSize(320, 470);
        runUntil(copy, FRAME, () -> copy.idle);
        tap(copy, 2, 5);
        assertEquals(2700 + 6400, copy.gameState.levelScore);
    }

    /** Instruction level N on a 320x470 view, ready screen tapped, board at rest. */
    private GameView2 play(int level) {
        GameView2 game = new GameView2(app, handler);
        game.loadPreferences(PreferenceManager.getDefaultSharedPreferences(app));
        game.setDifficulty(0);
        game.startLevel(level);
        game.attachSurface(new SurfaceView(app).getHolder());
        game.setViewSize(320, 470);
        frame(game, 0);
        assertEquals(3, game.getGameState());
        game.onTouch(0, 160, 235);
        assertEquals(4, game.getGameState());
        runUntil(game, FRAME, () -> game.idle);
        return game;
    }

    /** A tap (down and up) at the centre of cell (x, y), by the layout setViewSize made. */
    static void tap(GameView2 game, int x, int y) {
        float sx = game.offsetX + (x * 32 + 16) * game.scale;
        float sy = game.offsetY + (y * 32 + 16) * game.scale;
        game.onTouch(0, sx, sy);
        game.onTouch(1, sx, sy);
    }

    private void settle(GameView2 game, String board) {
        runUntil(game, FRAME, () -> game.idle && board.equals(board(game)));
    }

    private void frame(GameView2 game, int millis) {
        game.updateAndDraw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
        sleep(millis);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws frames until the condition holds, for at most 3 s. */
    private void runUntil(GameView2 game, int frameMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; board:\n" + board(game), System.currentTimeMillis() < end);
            frame(game, frameMillis);
        }
    }

    /**
     * The board as rows of cells from the saved game: a digit per colour, B bomb, M joker, # wall,
     * '.' empty; a popping block shows until it is gone.
     */
    public static String board(GameView2 game) {
        ValueMap saved = game.saveState();
        ValueMap level = saved.getMap("level");
        int width = level.getInt("gameFieldWidth");
        int height = level.getInt("gameFieldHeight");
        char[][] rows = new char[height][width];
        for (char[] row : rows) {
            java.util.Arrays.fill(row, '.');
        }
        ValueMap blocks = saved.getMap("blocks");
        for (int i = 0; i < blocks.getInt("countBlocks"); i++) {
            ValueMap block = blocks.getMap(String.valueOf(i));
            int[] cell = block.getIntArray("absPosition");
            if (block.getInt("state") > -4) {
                rows[cell[1]][cell[0]] = "0123456MB#".charAt(block.getInt("style"));
            }
        }
        StringBuilder text = new StringBuilder();
        for (char[] row : rows) {
            text.append(row).append('\n');
        }
        return text.toString();
    }

    private static String blocks(GameView2 game) {
        StringBuilder text = new StringBuilder();
        for (Block block : game.blocks) {
            text.append(block.type).append(block.position).append(block.state).append(block.points).append('\n');
        }
        return text.toString();
    }
}
