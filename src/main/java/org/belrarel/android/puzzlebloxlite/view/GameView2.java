/*
 * Runs a tile-popping board where blocks slide under a switchable gravity direction. updateAndDraw
 * steps the blocks: it moves them, resolves collisions, advances popping blocks through their fade
 * states, recounts groups, queues respawns and decides win or loss, then asks a list of layers to
 * paint the background, HUD, blocks with particles and state banners. Touches go through onTouch,
 * which finds the tapped group with collectGroup and hands it to popGroup for scoring and
 * staggered removal. The grid array and the blocks list hold the same Block objects, and spawns,
 * moves and removals update the grid alongside the list. attachSurface and loadPreferences must
 * run before frames are stepped, since stepping and drawing read the emitters, drawables and theme
 * they set up.
 */
package org.belrarel.android.puzzlebloxlite.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Stack;

import com.game.model.Block;
import com.game.model.GameOptions;
import com.game.model.GameState;
import com.game.model.LevelConfig;
import com.game.model.LevelResources;
import com.game.core.geom.ColorMatrixBuilder;
import com.game.core.geom.IntPoint;
import com.game.core.geom.MathUtil;
import com.game.particles.DrawableEmitter;
import com.game.particles.TextEmitter;
import com.dalvarel.ValueMap;
import org.belrarel.android.puzzlebloxlite.AppConstants;
import org.belrarel.android.puzzlebloxlite.LevelManager;
import org.belrarel.android.puzzlebloxlite.ThemeManager;

/**
 * Game model, physics and rendering for one board. Every public mutator locks on this instance, so
 * touch and settings calls never interleave with updateAndDraw. State changes reach the owner only
 * as Handler messages. Positions are in board units, 32 per cell as the shifts (<< 5, >> 5)
 * assume, and the grid is indexed grid[x][y]. GameState.currentTime is the level clock in ms.
 */
public class GameView2 {
	/**
	 * drawTime and updateTime hold the last frame's drawing and update durations in ms, measured
	 * in updateAndDraw and shown by DebugOverlay.
	 */
	long drawTime;
	long updateTime;
	/**
	 * Theme block image at index 9, used as the sparkle image when a type 9 block pops.
	 */
	private Drawable staticBlockDrawable;
	private Block[][] grid;
	/**
	 * Theme star drawables picked at random for pop debris; index 0 is also the sparkle shown
	 * around special blocks. The array is empty when the theme has no stars, and the debris loop
	 * then emits nothing.
	 */
	private Drawable[] debrisDrawables;
	private Drawable explosionDrawable;
	private Drawable explosionMultiDrawable;
	private Drawable flashLeftDrawable;
	private Drawable flashRightDrawable;
	private Drawable flashUpDrawable;
	private Drawable flashDownDrawable;
	private Drawable blastDrawable;
	private Drawable scoreIconDrawable;
	/**
	 * Intrinsic size of the explosion drawable; it is multiplied by scale and halved when type 7
	 * and type 8 blocks burst.
	 */
	private IntPoint explosionSize;
	Typeface font;
	/**
	 * Each flag stops its difficulty 6 score milestone in popGroup from being posted again once it
	 * has been reached.
	 */
	private boolean reachedScore1M;
	private boolean reachedScore10M;
	private boolean reachedScore25M;
	private boolean reachedScore50M;
	private boolean reachedScore100M;
	/**
	 * Block being dragged. A touch move writes its dragTarget and a touch up clears it, and a
	 * block in state 1 settles back into state 0 only while this is null.
	 */
	private Block draggedBlock;
	private int dragOffsetX;
	private int dragOffsetY;
	/**
	 * Wall-clock time of the last update. resetLevel and resume set it 100 ms ahead, and
	 * updateAndDraw steps only once the clock has passed it, so the first 100 ms only draw.
	 */
	private long lastFrameTime;
	/**
	 * Count of stepped frames; special blocks sparkle on every 2nd frame and flash on every 25th.
	 */
	private long frameCount;
	/**
	 * Null until attachSurface runs; showChallengeHud and loadPreferences check it before they act
	 * on the view.
	 */
	private SurfaceHolder surface;
	private AudioManager audioManager;
	private SoundPool soundPool;
	/**
	 * soundIds maps the ids passed to playSound to SoundPool sample ids. streamIds holds the
	 * stream of a looping sound, and in this class only id 4, the ticking, is looped. Both maps
	 * are null while sound effects are off.
	 */
	private SparseIntArray soundIds;
	private SparseIntArray streamIds;
	TextEmitter floatingText;
	DrawableEmitter debrisEmitter;
	DrawableEmitter explosionEmitter;
	DrawableEmitter sparkleEmitter;
	Bitmap logoBitmap;
	
	final ArrayList<Block> blocks = new ArrayList<>();
	/**
	 * Number of blocks with state >= 0 for each block type, indexed by type 0 to 9 and rebuilt in
	 * the recount pass.
	 */
	private int[] blockTypeCounts = new int[10];
	final Random random;
	final GameState gameState;
	final GameOptions settings;
	LevelConfig level;
	LevelResources theme;
	final Context context;
	float density;
	int densityDpi;
	int hudHeight;
	int offsetX;
	int offsetY;
	float scale;
	int viewWidth;
	int viewHeight;
	/**
	 * Level-clock time, on the gameState.currentTime scale, at which the next respawn value is
	 * queued.
	 */
	private long nextRespawnTime;
	Bitmap.Config bitmapConfig;
	/**
	 * True when some colour on the board can no longer reach neighborsRequired even with every
	 * type 7 block added; in most difficulties this ends the level.
	 */
	boolean hasOrphans;
	private boolean hasBlocks;
	/**
	 * True when no block moved in the last frame and no resting block still has a running timer.
	 * Outside difficulties 6 and 7, taps wait for this, and orientation changes always do.
	 */
	boolean idle;
	/**
	 * True when some group of types 1 to 6 meets neighborsRequired, or when any bomb is on the
	 * board. Difficulty 7 ends when this is false and the board is full.
	 */
	private boolean hasPlayableGroup;
	/**
	 * Set when a block is removed, when idle flips, or when a level is reset; the next playing
	 * frame then rebuilds the counts, the group sizes and the orphan check.
	 */
	private boolean needsRecount;
	/**
	 * Number of blocks with state >= 0 after the last recount; zero means the board has been
	 * cleared.
	 */
	int blockCount;
	/**
	 * Set once the level clock passes timeLimit, so the expiry actions run only once per level;
	 * resetLevel clears it.
	 */
	boolean timeExpired;
	/**
	 * Last value passed to setKeepScreenOn, so the surface is told only when the playing state
	 * changes.
	 */
	private boolean keepScreenOn;
	private boolean pendingFlag;
	/**
	 * Message 14 is sent after the first frame drawn following attachSurface, which resets this
	 * flag.
	 */
	private boolean firstFrameDrawn;
	/**
	 * pendingOrientation is the requested gravity direction and currentOrientation the applied
	 * one, both 0 to 3. 0 pulls toward larger y, 1 toward larger x, 2 toward smaller y and 3
	 * toward smaller x.
	 */
	private int pendingOrientation;
	int currentOrientation;
	/**
	 * Records which of the four orientations have been applied since construction, for the
	 * all-four achievement.
	 */
	private boolean[] orientationVisited;
	/**
	 * Milliseconds left before a pending orientation may apply; 0 means it may apply as soon as
	 * the board is idle.
	 */
	private long orientationTimer;
	/**
	 * Largest group popped in this level. It feeds the group-size achievements and the minCombo
	 * challenge, and resetLevel sets it to 0.
	 */
	private int maxGroupSize;
	/**
	 * Ranges 0 to 3 and is cycled by toggleDebugLevel. DebugOverlay shows the frame rate at 1 and
	 * more text from 2, and BlockLayer adds per-block markers at 3.
	 */
	int debugLevel;
	private boolean active;
	/**
	 * Scratch stack reused by the recount pass, so that pass allocates no stacks per frame.
	 */
	private Stack<Block> workStack;
	/**
	 * Layers added in attachSurface; setViewSize forwards size changes to them and updateAndDraw
	 * asks them to draw.
	 */
	private LayerList layers;
	private Handler handler;
	private LevelManager levelManager;
	private ThemeManager themeManager;
	
	public GameView2(final Context context, final Handler handler) {
		this.random = new Random(System.currentTimeMillis());
		this.gameState = new GameState();
		this.settings = new GameOptions();
		this.level = null;
		this.theme = null;
		this.density = 1.0f;
		this.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
		this.hudHeight = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.scale = 1.0f;
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.nextRespawnTime = 0L;
		// 16-bit bitmaps by default; loadPreferences switches to ARGB_8888 when hqEnabled is
		// set.
		this.bitmapConfig = Bitmap.Config.ARGB_4444;
		this.hasOrphans = false;
		this.hasBlocks = false;
		this.idle = false;
		this.hasPlayableGroup = false;
		this.needsRecount = false;
		this.blockCount = 0;
		this.timeExpired = false;
		this.keepScreenOn = false;
		this.pendingFlag = false;
		this.firstFrameDrawn = false;
		this.pendingOrientation = 0;
		this.currentOrientation = 0;
		this.orientationVisited = new boolean[4];
		this.orientationTimer = 0L;
		this.maxGroupSize = 0;
		// debugLevel starts at 1 when AppConstants.statsDisabled is set, which is also the only
		// case in which attachSurface adds DebugOverlay.
		this.debugLevel = (AppConstants.statsDisabled ? 1 : 0);
		this.active = true;
		this.workStack = new Stack<>();
		this.layers = new LayerList();
		this.context = context;
		this.handler = handler;
		this.levelManager = new LevelManager(context);
		this.themeManager = new ThemeManager(context);
		// Starting level 1 here runs resetLevel before any surface or size exists. setViewSize and
		// showChallengeHud therefore return without effect, and the emitter clears are skipped
		// because the emitters are still null.
		this.startLevel(1);
	}
	
	/**
	 * Flood-fills from block through active orthogonal neighbours whose type equals block's type
	 * or is 7, breadth first from the front of list. The stack is both the result and the visited
	 * set; its contains call scans it, so cost grows with the square of the group size. The match
	 * type stays the starting block's type, so from a type 7 block only other type 7 blocks join.
	 * Example: reds at (2,2) and (3,2) plus a type 7 at (3,3) form a group of three.
	 */
	private Stack<Block> collectGroup(final Block block, final Stack<Block> stack) {
		final ArrayList<Block> list = new ArrayList<>();
		list.ensureCapacity(16);
		list.add(block);
		stack.clear();
		stack.ensureCapacity(16);
		final int type = block.type;
		while (!list.isEmpty()) {
			final Block current = list.remove(0);
			// list can hold a block twice when two members border it; this check turns the second
			// visit into a no-op.
			if (!stack.contains(current)) {
				stack.push(current);
				final int x = current.cell.x;
				final int y = current.cell.y;
				final int left = x - 1;
				final int right = x + 1;
				final int up = y - 1;
				final int down = y + 1;
				if (left >= 0) {
					final Block neighbor = this.grid[left][y];
					if (neighbor != null && neighbor.isActive() && (neighbor.type == type || neighbor.type == 7)) {
						list.add(neighbor);
					}
				}
				if (right < this.level.gameFieldWidth) {
					final Block neighbor = this.grid[right][y];
					if (neighbor != null && neighbor.isActive() && (neighbor.type == type || neighbor.type == 7)) {
						list.add(neighbor);
					}
				}
				if (up >= 0) {
					final Block neighbor = this.grid[x][up];
					if (neighbor != null && neighbor.isActive() && (neighbor.type == type || neighbor.type == 7)) {
						list.add(neighbor);
					}
				}
				if (down < this.level.gameFieldHeight) {
					final Block neighbor = this.grid[x][down];
					if (neighbor == null || !neighbor.isActive()) {
						continue;
					}
					if (neighbor.type != type && neighbor.type != 7) {
						continue;
					}
					list.add(neighbor);
				}
			}
		}
		return stack;
	}
	
	/**
	 * Fills stack with the up to four active blocks orthogonally next to the cell, in left, right,
	 * up, down order, skipping board edges and empty cells. The recount pass compares the result
	 * size with 4 to find a fully surrounded block.
	 */
	private Stack<Block> collectNeighbors(final IntPoint intPoint, final Stack<Block> stack) {
		stack.clear();
		final int x = intPoint.x;
		final int y = intPoint.y;
		final int left = x - 1;
		final int right = x + 1;
		final int up = y - 1;
		final int down = y + 1;
		if (left >= 0) {
			final Block block = this.grid[left][y];
			if (block != null && block.isActive()) {
				stack.add(block);
			}
		}
		if (right < this.level.gameFieldWidth) {
			final Block block = this.grid[right][y];
			if (block != null && block.isActive()) {
				stack.add(block);
			}
		}
		if (up >= 0) {
			final Block block = this.grid[x][up];
			if (block != null && block.isActive()) {
				stack.add(block);
			}
		}
		if (down < this.level.gameFieldHeight) {
			final Block block = this.grid[x][down];
			if (block != null && block.isActive()) {
				stack.add(block);
			}
		}
		return stack;
	}
	
	/**
	 * Plays only when the SoundPool exists (sfxEnabled). A non-zero loop
	 * stores the stream id in streamIds so the loop can be stopped later. SoundPool plays loop + 1
	 * times, so loop 17 means 18 plays.
	 */
	private void playSound(final int soundId, final int priority, final int loop) {
		if (this.settings.sfxEnabled && this.soundPool != null) {
			final int play = this.soundPool.play(this.soundIds.get(soundId), 1.0f, 1.0f, priority, loop, 1.0f);
			if (loop != 0) {
				this.streamIds.put(soundId, play);
			}
		}
	}
	
	/**
	 * Marks each block in stack to pop (state -2), with timers starting at startDelay and spaced
	 * 25 ms apart, then scores the group; updateAndDraw plays each block's burst when its timer
	 * reaches 0. Score is the summed points times size squared times the product of multipliers.
	 * For example, four blocks of 10 points with one multiplier of 2 give 40 × 16 × 2 = 1280.
	 * Scoring, achievements and floating text happen only in state 4.
	 */
	private void popGroup(final Block origin, final Stack<Block> stack, final int startDelay) {
		int multiplier = 1;
		int points = 0;
		int delay = startDelay;
		// the stack can grow while iterating when bombs pull in neighbouring groups
		for (int i = 0; i < stack.size(); ++i) {
			final Block block = stack.get(i);
			// State -2 also serves as the visited mark, so a block reached through two bombs is
			// counted only once.
			if (block != null && block.state != -2) {
				block.state = -2;
				block.timer = delay;
				delay += 25;
				points += block.points;
				multiplier *= block.multiplier;
				// A bomb adds the whole group of each active neighbour not yet listed. Because the
				// loop re-reads stack.size(), a bomb pulled in this way expands in turn, chaining
				// blasts.
				if (block.type == 8) {
					final Stack<Block> neighbors = new Stack<>();
					final Stack<Block> group = new Stack<>();
					this.collectNeighbors(block.cell, neighbors);
					for (final Block neighbor : neighbors) {
						if (!stack.contains(neighbor)) {
							this.collectGroup(neighbor, group);
							for (final Block member : group) {
								if (!stack.contains(member)) {
									stack.add(member);
								}
							}
						}
					}
				}
			}
		}
		// A second pass counts bombs and type 7 blocks over the expanded stack for the achievement
		// thresholds below.
		int jokerCount = 0;
		final int size = stack.size();
		int bombCount = 0;
		for (final Block block : stack) {
			if (block == null) {
				continue;
			}
			if (block.type == 8) {
				++bombCount;
			}
			else {
				if (block.type != 7) {
					continue;
				}
				++jokerCount;
			}
		}
		final int score = points * size * size * multiplier;
		if (this.gameState.state == 4 && score != 0) {
			final int difficulty = this.gameState.difficulty;
			this.gameState.levelScore += score;
			if (this.gameState.levelScore < 0L) {
				this.gameState.levelScore = 0L;
			}
			// Difficulty 6 score milestones, each posted once, guarded by the reached flags.
			if (difficulty == 6) {
				if (!this.reachedScore1M && this.gameState.levelScore > 1000000L) {
					this.unlockAchievement("888562");
					this.reachedScore1M = true;
				}
				if (!this.reachedScore10M && this.gameState.levelScore > 10000000L) {
					this.unlockAchievement("888572");
					this.reachedScore10M = true;
				}
				if (!this.reachedScore25M && this.gameState.levelScore > 25000000L) {
					this.unlockAchievement("888882");
					this.reachedScore25M = true;
				}
				if (!this.reachedScore50M && this.gameState.levelScore > 50000000L) {
					this.unlockAchievement("888902");
					this.reachedScore50M = true;
				}
				if (!this.reachedScore100M && this.gameState.levelScore > 100000000L) {
					this.unlockAchievement("888912");
					this.reachedScore100M = true;
				}
			}
			// Single-pop achievements, posted outside difficulty 0. The bomb thresholds stack, so
			// a pop holding 12 bombs posts both the 5-bomb and the 10-bomb ids.
			if (difficulty != 0) {
				if (score > 1000000) {
					this.unlockAchievement("888582");
				}
				if (bombCount >= 5) {
					this.unlockAchievement("888922");
				}
				if (bombCount >= 10) {
					this.unlockAchievement("888592");
				}
				if (bombCount >= 15) {
					this.unlockAchievement("888952");
				}
				if (jokerCount >= 5) {
					this.unlockAchievement("888932");
				}
			}
			// Only a new maximum posts size achievements, and it posts every threshold at or below
			// it again; going from 8 to 9 resends the ids for 4, 5, 6 and 7.
			if (size > this.maxGroupSize) {
				this.maxGroupSize = size;
				if (difficulty != 0) {
					if (this.maxGroupSize >= 4) {
						this.unlockAchievement("888702");
					}
					if (this.maxGroupSize >= 5) {
						this.unlockAchievement("888712");
					}
					if (this.maxGroupSize >= 6) {
						this.unlockAchievement("888722");
					}
					if (this.maxGroupSize >= 7) {
						this.unlockAchievement("888732");
					}
					if (this.maxGroupSize >= 10) {
						this.unlockAchievement("888742");
					}
					if (this.maxGroupSize >= 15) {
						this.unlockAchievement("888752");
					}
					if (this.maxGroupSize >= 20) {
						this.unlockAchievement("888762");
					}
					if (this.maxGroupSize >= 30) {
						this.unlockAchievement("888942");
					}
				}
			}
			// The text is centred on the tapped block. A bomb shows a fixed word instead of the
			// number and also sends message 7.
			if (origin.type == 8) {
				this.floatingText.emit("KABOOM!!", origin.position.x + Block.DEFAULT_GRID.x / 2, origin.position.y + Block.DEFAULT_GRID.y / 2);
				this.sendMessage(7);
			}
			else {
				this.floatingText.emit(String.valueOf(score), origin.position.x + Block.DEFAULT_GRID.x / 2, origin.position.y + Block.DEFAULT_GRID.y / 2);
			}
		}
	}
	
	/**
	 * Places a new block decoded from colorRgb into an empty cell and appends it to blocks. An
	 * occupied cell returns false and changes nothing, which spawnRespawnRow relies on to keep
	 * unplaced values queued. The 50 ms timer together with the state from colorRgb lets a state 2
	 * block fade in before it turns to state 0. Type 7 gets 12 animation frames, matching
	 * BlockLayer's 12 hue paints, and types 7, 8 and 9 get fixed points here.
	 */
	private boolean spawnBlock(final LevelConfig.ColorRgb colorRgb, final int x, final int y) {
		boolean spawned = false;
		if (this.grid[x][y] == null) {
			final Block block = new Block(colorRgb.blockType, x, y);
			block.multiplier = colorRgb.multiplier;
			block.state = colorRgb.state;
			block.timer = 50;
			block.animFrameDelay = 60;
			if (block.type == 9) {
				block.points = 0;
			}
			else if (block.type == 7) {
				block.animFrameCount = 12;
				block.points = 500;
			}
			else if (block.type == 8) {
				block.points = 1000;
			}
			this.blocks.add(block);
			this.grid[x][y] = block;
			spawned = true;
		}
		return spawned;
	}
	
	/**
	 * Posts message 16 with the id in its data under the key achievement; repeated calls post
	 * repeated messages.
	 */
	private void unlockAchievement(final String achievementId) {
		final Bundle bundle = new Bundle();
		bundle.putString("achievement", achievementId);
		final Message message = Message.obtain(this.handler, 16);
		message.setData(bundle);
		message.sendToTarget();
	}
	
	private void sendMessage(final int what) {
		Message.obtain(this.handler, what).sendToTarget();
	}
	
	/**
	 * Sends message 2 with a string resource and no icon; showChallengeHud uses the same code with
	 * a literal string and an icon id.
	 */
	private void showMessage(final int stringResId) {
		final Message message = Message.obtain(this.handler, 2);
		final Bundle bundle = new Bundle();
		bundle.putInt("stringResId", stringResId);
		bundle.putInt("drawableResId", 0);
		message.setData(bundle);
		message.sendToTarget();
	}
	
	/**
	 * Posts the level description for the state 3 screen, and only once a surface exists, so the
	 * call made from the constructor is skipped and attachSurface repeats it. In difficulty 5 the
	 * icon names the first challenge that applies, tested in the order time, moves, combo, score,
	 * and otherwise board clear; other difficulties send icon 0. A null or empty description sends
	 * nothing.
	 */
	private void showChallengeHud() {
		if (this.surface != null) {
			if (this.gameState.state == 3) {
				final String description = this.levelManager.describeLevel(this.level);
				int drawableResId = 0;
				if (this.gameState.difficulty == 5) {
					if (this.level.failOnTimeExpire) {
						drawableResId = org.belrarel.android.puzzlebloxlite.R.drawable.challenge_time;
					}
					else if (this.level.maxMoves > 0) {
						drawableResId = org.belrarel.android.puzzlebloxlite.R.drawable.challenge_moves;
					}
					else if (this.level.minCombo > 0) {
						drawableResId = org.belrarel.android.puzzlebloxlite.R.drawable.challenge_combo;
					}
					else if (this.level.minScore > 0L) {
						drawableResId = org.belrarel.android.puzzlebloxlite.R.drawable.challenge_score;
					}
					else {
						drawableResId = org.belrarel.android.puzzlebloxlite.R.drawable.challenge_clear;
					}
				}
				if (description != null && description.length() > 0) {
					final Message message = Message.obtain(this.handler, 2);
					final Bundle bundle = new Bundle();
					bundle.putInt("drawableResId", drawableResId);
					bundle.putString("string", description);
					message.setData(bundle);
					message.sendToTarget();
				}
			}
		}
	}
	
	/**
	 * Turns sensitivity into the wait before an orientation change applies: (100 − sensitivity) ×
	 * 10 ms, with a floor of 100. Sensitivity 50 gives 500 ms, and 95 gives 50, raised to 100.
	 * Difficulties 6 and 7 force a sensitivity of 90, which gives 100 ms.
	 */
	private int computeOrientationDelay() {
		int sensitivity = this.settings.sensitivity;
		if (this.gameState.difficulty == 6 || this.gameState.difficulty == 7) {
			sensitivity = 90;
		}
		return Math.max((100 - sensitivity) * 10, 100);
	}
	
	/**
	 * Sets the decode options through reflection, so the code still runs where one of these fields
	 * is missing. Fields are set in order, and the first failure skips all later ones and leaves
	 * their defaults. All density fields equal densityDpi and scaling is off, so resources decode
	 * at their stored pixel size.
	 */
	private BitmapFactory.Options createBitmapOptions() {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			BitmapFactory.Options.class.getField("inPurgeable").set(options, true);
			BitmapFactory.Options.class.getField("inInputShareable").set(options, true);
			BitmapFactory.Options.class.getField("inScaled").set(options, false);
			BitmapFactory.Options.class.getField("inDensity").set(options, this.densityDpi);
			BitmapFactory.Options.class.getField("inScreenDensity").set(options, this.densityDpi);
			BitmapFactory.Options.class.getField("inTargetDensity").set(options, this.densityDpi);
		}
		catch (Exception ex) {}
		return options;
	}
	
	/**
	 * Rebuilds the board from level.gameFieldLayout and clears per-level counters and effects. The
	 * level's bonus time (bonusTime) is first added to timeLimit, and total moves
	 * absorb this level's moves; both happen before those values are zeroed below.
	 */
	private void resetLevel() {
		if (this.gameState.bonusTime > 0L) {
			this.level.timeLimit += this.gameState.bonusTime;
		}
		this.gameState.totalMoves += this.gameState.moves;
		this.currentOrientation = 0;
		this.pendingOrientation = 0;
		this.orientationTimer = this.computeOrientationDelay();
		this.maxGroupSize = 0;
		this.gameState.currentTime = 0L;
		this.gameState.bonusTime = 0L;
		this.gameState.levelScore = 0L;
		this.gameState.moves = 0;
		for (int i = 0; i < this.level.respawnRow.length; ++i) {
			this.level.respawnRow[i] = 0;
		}
		if (this.floatingText != null) {
			this.floatingText.clear();
		}
		if (this.debrisEmitter != null) {
			this.debrisEmitter.clear();
		}
		if (this.explosionEmitter != null) {
			this.explosionEmitter.clear();
		}
		if (this.sparkleEmitter != null) {
			this.sparkleEmitter.clear();
		}
		this.timeExpired = false;
		final int width = this.level.gameFieldWidth;
		final int height = this.level.gameFieldHeight;
		final int cellCount = this.level.gameFieldWidth * this.level.gameFieldHeight;
		this.blocks.clear();
		this.grid = new Block[width][height];
		final LevelConfig.ColorRgb colorRgb = new LevelConfig.ColorRgb();
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				// gameFieldLayout is read row-major, with cell (x, y) at index y × width + x; on a
				// 7-wide board, cell (2, 1) is entry 9.
				final int index = y * width + x;
				if (cellCount > index) {
					colorRgb.decode(this.level.gameFieldLayout[index]);
					// Block type 0 in the layout leaves the cell empty.
					if (colorRgb.blockType != 0) {
						this.spawnBlock(colorRgb, x, y);
					}
				}
			}
		}
		// Recomputes scale and offsets for the new board size and rebuilds the layer bitmaps; this
		// does nothing until the first view size is known.
		this.setViewSize(this.viewWidth, this.viewHeight);
		this.lastFrameTime = System.currentTimeMillis() + 100L;
		// currentTime is the level clock in ms and was just zeroed, so the first respawn comes
		// respawnSpeed ms into the level.
		this.nextRespawnTime = this.gameState.currentTime + this.level.respawnSpeed;
		// Forces a recount on the first playing frame, so the orphan and solved checks see the new
		// board.
		this.needsRecount = true;
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Moves levelScore into totalScore. It runs before a level advance and on entering states 8
	 * and 9, and the HUD's total plus level score is unchanged by the move.
	 */
	private void commitLevelScore() {
		synchronized (this) {
			this.gameState.totalScore += this.gameState.levelScore;
			this.gameState.levelScore = 0L;
		}
	}
	
	/**
	 * Acts only from pause. Putting lastFrameTime 100 ms ahead means that any gap without frames
	 * during the pause does not arrive as one large delta.
	 */
	private void resumeGame() {
		synchronized (this) {
			if (this.gameState.state == 2) {
				this.lastFrameTime = System.currentTimeMillis() + 100L;
				this.setGameState(4);
			}
		}
	}
	
	/**
	 * Drops the queued respawnRow values onto the edge opposite the gravity direction: the top row
	 * for orientation 0, the left column for 1, the bottom row for 2 and the right column for 3.
	 * Slot i goes to cell i along that edge. Values whose cell is occupied stay queued, and placed
	 * ones become 0. In difficulty 6, when nothing could be placed and isBoardFull holds, the game
	 * moves to state 5.
	 */
	private void spawnRespawnRow() {
		final LevelConfig.ColorRgb colorRgb = new LevelConfig.ColorRgb();
		final int[] row = this.level.respawnRow;
		boolean spawned;
		switch (this.currentOrientation) {
			case 0: {
				spawned = false;
				for (int i = 0; i < this.level.gameFieldWidth; ++i) {
					colorRgb.decode(row[i]);
					if (this.spawnBlock(colorRgb, i, 0)) {
						row[i] = 0;
						spawned = true;
					}
				}
				break;
			}
			case 1: {
				spawned = false;
				for (int i = 0; i < this.level.gameFieldHeight; ++i) {
					colorRgb.decode(row[i]);
					if (this.spawnBlock(colorRgb, 0, i)) {
						row[i] = 0;
						spawned = true;
					}
				}
				break;
			}
			case 2: {
				spawned = false;
				for (int i = 0; i < this.level.gameFieldWidth; ++i) {
					colorRgb.decode(row[i]);
					if (this.spawnBlock(colorRgb, i, this.level.gameFieldHeight - 1)) {
						row[i] = 0;
						spawned = true;
					}
				}
				break;
			}
			case 3: {
				spawned = false;
				for (int i = 0; i < this.level.gameFieldHeight; ++i) {
					colorRgb.decode(row[i]);
					if (this.spawnBlock(colorRgb, this.level.gameFieldWidth - 1, i)) {
						row[i] = 0;
						spawned = true;
					}
				}
				break;
			}
			default: {
				spawned = false;
				break;
			}
		}
		if (!spawned && this.gameState.difficulty == 6 && this.isBoardFull()) {
			this.setGameState(5);
		}
	}
	
	/**
	 * True only when every cell holds a block that is not popping (state above -2) and whose timer
	 * has run out, so a board that is still settling or clearing does not count as full.
	 */
	private boolean isBoardFull() {
		for (int i = 0; i < this.level.gameFieldWidth; ++i) {
			for (int j = 0; j < this.level.gameFieldHeight; ++j) {
				final Block block = this.grid[i][j];
				if (block == null || block.state <= -2 || block.timer > 0) {
					return false;
				}
			}
		}
		return true;
	}
	
	public final long getTotalScore() {
		return this.gameState.totalScore;
	}
	
	/**
	 * Creates the level through levelManager. When isLevelUnlocked reports true for this number,
	 * message 13 is sent and the game goes to state 9. When createLevel returns null, difficulties
	 * 0 to 5 post their own achievement and the game goes to state 9. A level that is found
	 * replaces this.level, is reset and is shown in state 3.
	 */
	public final void startLevel(final int levelNumber) {
		synchronized (this) {
			if (this.levelManager.isLevelUnlocked(this.gameState.difficulty, levelNumber)) {
				this.sendMessage(13);
			}
			else {
				final LevelConfig level = this.levelManager.createLevel(this.gameState.difficulty, levelNumber);
				if (level != null) {
					this.level = level;
					this.resetLevel();
					this.setGameState(3);
					return;
				}
				switch (this.gameState.difficulty) {
					case 0: {
						this.unlockAchievement("888552");
						break;
					}
					case 1: {
						this.unlockAchievement("888622");
						break;
					}
					case 2: {
						this.unlockAchievement("888632");
						break;
					}
					case 3: {
						this.unlockAchievement("888642");
						break;
					}
					case 4: {
						this.unlockAchievement("888652");
						break;
					}
					case 5: {
						this.unlockAchievement("888662");
						break;
					}
				}
			}
			this.setGameState(9);
		}
	}
	
	/**
	 * Fits the board below a HUD two cells tall (times density) and centres it. The scale never
	 * grows so large that fewer than 7.25 cells span the width or the field height. Example: a 480
	 * × 800 view at density 1.5 with an 8 × 10 board gives hudHeight 96 and field height 704. The
	 * candidates are 1.875, 2.2, about 2.07 and 3.03, so scale is 1.875, offsetX is 0 and offsetY
	 * is (704 − 600) / 2 + 96 = 148.
	 */
	public final void setViewSize(final int width, final int height) {
		synchronized (this) {
			if (this.level != null && width > 0 && height > 0) {
				this.hudHeight = (int)(Block.DEFAULT_GRID.y * 2 * this.density);
				final int fieldHeight = height - this.hudHeight;
				final int boardWidth = this.level.gameFieldWidth * Block.DEFAULT_GRID.x;
				final int boardHeight = this.level.gameFieldHeight * Block.DEFAULT_GRID.y;
				final float maxScaleX = width / (Block.DEFAULT_GRID.x * 7.25f);
				final float maxScaleY = fieldHeight / (Block.DEFAULT_GRID.y * 7.25f);
				this.viewWidth = width;
				this.viewHeight = height;
				this.scale = Math.min(Math.min((float)width / boardWidth, (float)fieldHeight / boardHeight), Math.min(maxScaleX, maxScaleY));
				this.offsetX = (int)((width - boardWidth * this.scale) / 2.0f);
				this.offsetY = (int)((fieldHeight - boardHeight * this.scale) / 2.0f + (float)this.hudHeight);
				// Difficulty 6 moves the board down by half of 1.25 scaled cells, leaving room for
				// the respawn row that BlockLayer draws above it.
				if (this.gameState.difficulty == 6) {
					this.offsetY = (int)(Block.DEFAULT_GRID.y * this.scale * 1.25f) / 2 + this.offsetY;
				}
				// Layers rebuild their bitmaps for the new scale, and message 1 then tells the
				// owner the size was applied.
				this.layers.onSizeChanged(width, height);
				System.gc();
				this.sendMessage(1);
			}
		}
	}
	
	/**
	 * Each preference key fills its matching field. saveState and restoreState use the same
	 * pairing, so all three must change together. "sensitivity" is stored as a string and parsed,
	 * and a non-numeric value throws NumberFormatException.
	 */
	public final void loadPreferences(final SharedPreferences sharedPreferences) {
		synchronized (this) {
			this.settings.backgroundEnabled = sharedPreferences.getBoolean("enableBackground", this.settings.backgroundEnabled);
			this.settings.musicEnabled = sharedPreferences.getBoolean("enableMusic", this.settings.musicEnabled);
			this.settings.hqEnabled = sharedPreferences.getBoolean("enableHQ", this.settings.hqEnabled);
			this.settings.sfxEnabled = sharedPreferences.getBoolean("enableSFX", this.settings.sfxEnabled);
			this.settings.vibrationEnabled = sharedPreferences.getBoolean("enableVibration", this.settings.vibrationEnabled);
			this.settings.sensitivity = Integer.parseInt(sharedPreferences.getString("sensitivity", Integer.toString(this.settings.sensitivity)));
			this.settings.calibrateOrientation = sharedPreferences.getInt("calibrateOrientation", this.settings.calibrateOrientation);
			// When the key is missing, themeName falls back to the default theme class rather than
			// keeping the current value.
			this.settings.themeName = sharedPreferences.getString("themeName", ThemeManager.defaultThemeClass);
			this.themeManager.loadThemes();
			// hqEnabled selects 32-bit bitmaps and BlockLayer's squash
			// drawing; otherwise 16-bit ARGB_4444 saves memory.
			if (this.settings.hqEnabled) {
				this.bitmapConfig = Bitmap.Config.ARGB_8888;
			}
			else {
				this.bitmapConfig = Bitmap.Config.ARGB_4444;
			}
			// The theme found here supplies the static block image and the debris stars below, and
			// the layer bitmaps on the next setViewSize.
			this.theme = this.themeManager.findTheme(this.settings.themeName);
			this.staticBlockDrawable = this.theme.resources.getDrawable(this.theme.blockResIds[9]);
			if (this.theme.starResIds != null) {
				this.debrisDrawables = new Drawable[this.theme.starResIds.length];
				for (int i = 0; i < this.theme.starResIds.length; ++i) {
					final Drawable drawable = this.theme.resources.getDrawable(this.theme.starResIds[i]);
					drawable.setFilterBitmap(false);
					drawable.setDither(false);
					this.debrisDrawables[i] = drawable;
				}
			}
			else {
				this.debrisDrawables = new Drawable[0];
			}
			// Up to 8 streams on the music stream; the keys are
			// the ids passed to playSound. A reload keeps the pool it has. Turning the setting off
			// releases the pool and nulls the maps, which playSound and the tick logic guard via
			// soundPool.
			if (this.settings.sfxEnabled && this.soundPool == null) {
				this.audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
				this.soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
				this.soundIds = new SparseIntArray(8);
				this.streamIds = new SparseIntArray(2);
				this.soundIds.put(1, this.soundPool.load(this.context, org.belrarel.android.puzzlebloxlite.R.raw.boom, 1));
				this.soundIds.put(2, this.soundPool.load(this.context, org.belrarel.android.puzzlebloxlite.R.raw.ding, 1));
				this.soundIds.put(3, this.soundPool.load(this.context, org.belrarel.android.puzzlebloxlite.R.raw.coinup, 1));
				this.soundIds.put(4, this.soundPool.load(this.context, org.belrarel.android.puzzlebloxlite.R.raw.ticktack, 1));
				this.soundIds.put(6, this.soundPool.load(this.context, org.belrarel.android.puzzlebloxlite.R.raw.twinkles, 1));
				this.soundIds.put(7, this.soundPool.load(this.context, org.belrarel.android.puzzlebloxlite.R.raw.dingling, 1));
				this.soundIds.put(8, this.soundPool.load(this.context, org.belrarel.android.puzzlebloxlite.R.raw.pop, 1));
				this.soundIds.put(9, this.soundPool.load(this.context, org.belrarel.android.puzzlebloxlite.R.raw.achievement, 1));
				this.soundIds.put(10, this.soundPool.load(this.context, org.belrarel.android.puzzlebloxlite.R.raw.swoosh, 1));
			}
			else if (!this.settings.sfxEnabled) {
				if (this.soundPool != null) {
					this.soundPool.release();
				}
				this.soundPool = null;
				this.soundIds = null;
				this.streamIds = null;
			}
			// Re-applying the size once a surface exists rebuilds the layer bitmaps with the new
			// theme and bitmapConfig.
			if (this.surface != null) {
				this.setViewSize(this.viewWidth, this.viewHeight);
			}
		}
	}
	
	/**
	 * Steps the game by the wall-clock time since the last call, then draws every layer, all under
	 * the instance lock. Physics and effects run in every state except pause (2). The clock,
	 * respawn, recount, orientation and win or loss rules run only in state 4, and states 5 and 6
	 * drive the end-of-level sequence. When two calls fall in the same millisecond nothing is
	 * stepped, but the frame is still drawn.
	 */
	public final void updateAndDraw(final Canvas canvas) {
		synchronized (this) {
			final long currentTimeMillis = System.currentTimeMillis();
			if (this.lastFrameTime < currentTimeMillis) {
				final boolean playing = this.gameState.state == 4;
				if (playing != this.keepScreenOn) {
					this.surface.setKeepScreenOn(playing);
					this.keepScreenOn = playing;
				}
				final long delta = currentTimeMillis - this.lastFrameTime;
				this.lastFrameTime = currentTimeMillis;
				++this.frameCount;
				if (this.gameState.state != 2) {
					final int maxX = (this.level.gameFieldWidth - 1) * Block.DEFAULT_GRID.x;
					final int maxY = (this.level.gameFieldHeight - 1) * Block.DEFAULT_GRID.y;
					final int cellWidth = Block.DEFAULT_GRID.x;
					final int cellHeight = Block.DEFAULT_GRID.y;
					final int halfWidth = Block.HALF_GRID.x;
					final int halfHeight = Block.HALF_GRID.y;
					// The gravity step per frame is the elapsed time in half-seconds, capped at
					// 0.08, times gravity and speed, so a long frame adds no more than a 40 ms
					// frame would. At 20 ms with gravity 100 and speed 1 this is 0.04 × 100 = 4
					// units added to velocity.
					final float fall = Math.min(delta / 500.0f, 0.08f) * (this.level.gravity * this.gameState.speed);
					final IntPoint fallStep = this.gameState.fallStep;
					// Only the axis and sign of the current orientation get the step, and the
					// truncation to int means a step below 1 adds nothing.
					switch (this.currentOrientation) {
						case 0: {
							fallStep.set(0, (int)fall);
							break;
						}
						case 1: {
							fallStep.set((int)fall, 0);
							break;
						}
						case 2: {
							fallStep.set(0, (int)(-fall));
							break;
						}
						case 3: {
							fallStep.set((int)(-fall), 0);
							break;
						}
					}
					final IntPoint segmentOrigin = this.gameState.segmentOrigin;
					final IntPoint segmentEnd = this.gameState.segmentEnd;
					final IntPoint clipped = this.gameState.clipped;
					final IntPoint edge = this.gameState.edge;
					final ArrayList<Block> blocks = this.blocks;
					int size = blocks.size();
					boolean idle = true;
					// blocks shrinks inside this loop when a state -4 block is removed, so the
					// index and size are stepped back there.
					for (int i = 0; i < size; ++i) {
						final Block block = blocks.get(i);
						final IntPoint position = block.position;
						final IntPoint cell = block.cell;
						final IntPoint velocity = block.velocity;
						final IntPoint boundsMin = block.boundsMin;
						final IntPoint boundsMax = block.boundsMax;
						// Timers count down to 0 and stop there.
						if (block.timer > delta) {
							block.timer -= delta;
						}
						else if (block.timer > 0) {
							block.timer = 0;
						}
						// Animation frames advance every animFrameDelay ms and wrap at
						// animFrameCount; in this class spawnBlock gives frames only to type 7.
						if (block.animFrameCount > 0) {
							block.animTimer -= delta;
							if (block.animTimer <= 0) {
								block.animTimer += block.animFrameDelay;
								++block.animFrame;
								if (block.animFrame >= block.animFrameCount) {
									block.animFrame = 0;
								}
							}
						}
						// State 0 is a free block under gravity. groupSize is reset to -1 so that
						// the next recount measures groups afresh.
						if (block.state == 0) {
							block.groupSize = -1;
							if (block.special && this.frameCount % 2L == 0L) {
								final int sparkX = position.x + this.random.nextInt(Block.DEFAULT_GRID.x);
								final int sparkY = position.y + this.random.nextInt(Block.DEFAULT_GRID.y);
								this.explosionEmitter.emit(this.debrisDrawables[0], Block.HALF_GRID.x, Block.HALF_GRID.y, sparkX, sparkY, 0, 0);
							}
							if (block.special && this.frameCount % 25L == 0L) {
								final int flashWidth = (int)(Block.DEFAULT_GRID.x * this.density);
								final int flashHeight = (int)(Block.DEFAULT_GRID.y * this.density);
								final int centerX = position.x + Block.HALF_GRID.x;
								final int centerY = position.y + Block.HALF_GRID.y;
								this.debrisEmitter.emit(this.flashDownDrawable, flashWidth, flashHeight, centerX, centerY, 0, 250);
								this.debrisEmitter.emit(this.flashRightDrawable, flashWidth, flashHeight, centerX, centerY, 90, 250);
								this.debrisEmitter.emit(this.flashUpDrawable, flashWidth, flashHeight, centerX, centerY, 180, 250);
								this.debrisEmitter.emit(this.flashLeftDrawable, flashWidth, flashHeight, centerX, centerY, 270, 250);
							}
							// While playing, velocity grows along the gravity axis and the other
							// axis is zeroed; in other states blocks stop where they are.
							if (this.gameState.state == 4) {
								if (this.currentOrientation == 1 || this.currentOrientation == 3) {
									velocity.x += fallStep.x;
									velocity.y = 0;
								}
								else {
									velocity.x = 0;
									velocity.y += fallStep.y;
								}
							}
							else {
								velocity.copyFrom(IntPoint.ZERO);
							}
							// The move is tested as a segment from position to position +
							// velocity, clipped first at the walls and then at the nearest block
							// in the way.
							segmentOrigin.copyFrom(position);
							segmentEnd.copyFrom(segmentOrigin).add(velocity);
							boolean bounced = false;
							// atCell is taken before the move. A block that sits on its exact grid
							// position and does not move counts as resting below.
							final boolean atCell = block.position.x == block.cell.x << 5 && block.position.y == block.cell.y << 5;
							// A wall clamps the move and reflects velocity scaled by blockBounce;
							// with a bounce of 0.5, a velocity of 12 becomes -6.
							if (segmentEnd.x < 0) {
								segmentEnd.x = 0;
								velocity.x = (int)(velocity.x * -this.level.blockBounce);
								bounced = true;
							}
							else if (segmentEnd.x > maxX) {
								segmentEnd.x = maxX;
								velocity.x = (int)(velocity.x * -this.level.blockBounce);
								bounced = true;
							}
							if (segmentEnd.y < 0) {
								segmentEnd.y = 0;
								velocity.y = (int)(velocity.y * -this.level.blockBounce);
								bounced = true;
							}
							else if (segmentEnd.y > maxY) {
								segmentEnd.y = maxY;
								velocity.y = (int)(velocity.y * -this.level.blockBounce);
								bounced = true;
							}
							Block obstacle = null;
							boolean moved;
							// Only one axis is scanned: vertical motion first, otherwise
							// horizontal. The scan walks from the block's own cell to one cell
							// past the target cell and ignores removed blocks (state -4). Example:
							// a block at y 64 (cell 2) moving 10 targets 74, so lastRow is 3. A
							// block at y 96 in row 3 sets the limit to 64, so the block stays put
							// and moved is false.
							if (segmentEnd.y != segmentOrigin.y) {
								final int direction = segmentEnd.y > segmentOrigin.y ? 1 : -1;
								final int lastRow = (segmentEnd.y >> 5) + direction;
								moved = true;
								// scan the column for the first block in the way
								for (int row = cell.y; direction > 0 ? row <= lastRow : row >= lastRow; row += direction) {
									if (row >= 0 && row < this.level.gameFieldHeight) {
										final Block other = this.grid[cell.x][row];
										if (other != null && other != block && other.state != -4) {
											// The limit is the touching position: one cell before
											// the other block when moving forward, one cell after
											// it when moving back.
											final int limit = other.position.y + ((direction > 0) ? (-cellHeight) : cellHeight);
											if ((direction > 0 && segmentEnd.y >= limit) || (direction < 0 && segmentEnd.y <= limit)) {
												segmentEnd.y = limit;
												moved = (segmentEnd.y != segmentOrigin.y);
												clipped.set(segmentEnd.x, segmentEnd.y);
												edge.set(0, direction);
												bounced = true;
												obstacle = other;
												break;
											}
										}
									}
								}
							}
							else if (segmentEnd.x != segmentOrigin.x) {
								final int direction = segmentEnd.x > segmentOrigin.x ? 1 : -1;
								final int lastColumn = (segmentEnd.x >> 5) + direction;
								moved = true;
								// scan the row for the first block in the way
								for (int column = cell.x; direction > 0 ? column <= lastColumn : column >= lastColumn; column += direction) {
									if (column >= 0 && column < this.level.gameFieldWidth) {
										final Block other = this.grid[column][cell.y];
										if (other != null && other != block && other.state != -4) {
											final int limit = other.position.x + ((direction > 0) ? (-cellWidth) : cellWidth);
											if ((direction > 0 && segmentEnd.x >= limit) || (direction < 0 && segmentEnd.x <= limit)) {
												segmentEnd.x = limit;
												moved = (segmentEnd.x != segmentOrigin.x);
												clipped.set(segmentEnd.x, segmentEnd.y);
												edge.set(direction, 0);
												bounced = true;
												obstacle = other;
												break;
											}
										}
									}
								}
							}
							else {
								moved = false;
							}
							if (block.state == 0) {
								// A knock of 5 or more units sends message 4, only when
								// vibrationEnabled is set.
								if (bounced && Math.abs(segmentEnd.x - segmentOrigin.x) + Math.abs(segmentEnd.y - segmentOrigin.y) >= 5 && this.settings.vibrationEnabled) {
									this.sendMessage(4);
								}
								// Against a block, the relative speed is shared. The other block,
								// if free, gains difference × (1 − bounce), and this block keeps
								// bounce × −difference. With a bounce of 0.5, speeds of 10 and 0
								// become −5 and 5.
								if (obstacle != null) {
									final float bounce = this.level.blockBounce;
									if (edge.x != 0) {
										final int difference = velocity.x - obstacle.velocity.x;
										if (obstacle.state == 0) {
											obstacle.velocity.x += difference * (1.0f - bounce);
										}
										velocity.x = (int)(bounce * -difference);
									}
									else if (edge.y != 0) {
										final int difference = velocity.y - obstacle.velocity.y;
										if (obstacle.state == 0) {
											obstacle.velocity.y += difference * (1.0f - bounce);
										}
										velocity.y = (int)(bounce * -difference);
									}
									else {
										velocity.copyFrom(IntPoint.ZERO);
									}
								}
								if (block.state == 0) {
									// A block that did not move and sits on its cell is resting.
									// While its timer still runs it keeps the board from counting
									// as idle, so the board waits for it to settle.
									if (!moved && atCell) {
										if (block.timer > 0) {
											idle = false;
										}
									}
									else {
										// Any movement restarts the 50 ms timer. This keeps the
										// board non-idle for at least that long after the last
										// move, and it also drives the squash drawing in
										// BlockLayer.
										block.timer = 50;
										position.copyFrom(segmentEnd);
										boundsMin.subtract(position, Block.DEFAULT_GRID);
										boundsMax.add(position, Block.DEFAULT_GRID);
										// The cell is the floor of position / 32, so a block
										// enters the next cell as soon as its corner passes the
										// boundary; the grid entry moves with it.
										final int cellX = position.x >> 5;
										final int cellY = position.y >> 5;
										if (cellX != cell.x || cellY != cell.y) {
											this.grid[cell.x][cell.y] = null;
											this.grid[cellX][cellY] = block;
											cell.x = cellX;
											cell.y = cellY;
										}
										idle = false;
									}
								}
							}
						}
						else if (block.state == 1) {
							// State 1 is a dragged block. Its target is clamped to the board and
							// rounded to the nearest cell, and the path toward it is cut at any
							// other block's bounds.
							if (block.dragTarget.x < 0) {
								block.dragTarget.x = 0;
							}
							else if (block.dragTarget.x > maxX) {
								block.dragTarget.x = maxX;
							}
							if (block.dragTarget.y < 0) {
								block.dragTarget.y = 0;
							}
							else if (block.dragTarget.y > maxY) {
								block.dragTarget.y = maxY;
							}
							// Adding half a cell before the shift rounds to the nearest cell; a
							// target x of 50 gives (50 + 16) >> 5 = 2.
							block.dragCell.x = block.dragTarget.x + halfWidth >> 5;
							block.dragCell.y = block.dragTarget.y + halfHeight >> 5;
							segmentOrigin.copyFrom(position);
							segmentEnd.set(block.dragCell.x << 5, block.dragCell.y << 5);
							for (int j = 0; j < size; ++j) {
								final Block other = blocks.get(j);
								if (other != block && other.state != -4 && MathUtil.clipSegmentToRect(other.boundsMin, other.boundsMax, segmentOrigin, segmentEnd, clipped, edge)) {
									segmentEnd.copyFrom(clipped);
								}
							}
							// Each frame covers half the remaining distance, and the block snaps
							// onto the target once isAdjacent reports it.
							position.average(segmentOrigin, segmentEnd);
							if (position.isAdjacent(segmentEnd)) {
								position.copyFrom(segmentEnd);
							}
							final int cellX = position.x >> 5;
							final int cellY = position.y >> 5;
							if (cellX != cell.x || cellY != cell.y) {
								this.grid[cell.x][cell.y] = null;
								this.grid[cellX][cellY] = block;
								cell.x = cellX;
								cell.y = cellY;
							}
							boundsMin.subtract(position, Block.DEFAULT_GRID);
							boundsMax.add(position, Block.DEFAULT_GRID);
							// The drag ends only after the touch was released and the block has
							// reached its cell; the block then rests with zero velocity.
							if (this.draggedBlock == null && position.equals(segmentEnd)) {
								block.state = 0;
								block.timer = 50;
								velocity.x = 0;
								velocity.y = 0;
							}
						}
						else if (block.state == -2) {
							// State -2 waits out the stagger set by popGroup or setGameState. It
							// then plays the block's burst, sound and multiplier text and starts a
							// 50 ms fade in state -3.
							if (block.timer == 0) {
								if (block.type == 8) {
									this.explosionEmitter.emit(this.explosionDrawable, (int)(this.explosionSize.x * this.scale) >> 1, (int)(this.explosionSize.y * this.scale) >> 1, position.x + Block.HALF_GRID.x, position.y + Block.HALF_GRID.y, 0, 0);
									this.playSound(1, 1, 0);
								}
								// This chain is separate from the bomb check above, so a bomb also
								// reaches the last branch, adding debris and the pop or swoosh
								// sound to its explosion.
								if (block.type == 7) {
									this.explosionEmitter.emit(this.explosionMultiDrawable, (int)(this.explosionSize.x * this.scale) >> 1, (int)(this.explosionSize.y * this.scale) >> 1, position.x + Block.HALF_GRID.x, position.y + Block.HALF_GRID.y, 0, 0);
									this.playSound(8, 1, 0);
								}
								else if (block.type == 9) {
									this.sparkleEmitter.emit(this.staticBlockDrawable, (int)(Block.DEFAULT_GRID.x * this.scale), (int)(Block.DEFAULT_GRID.y * this.scale), position.x + Block.HALF_GRID.x, position.y + Block.HALF_GRID.y, 0, 20);
								}
								else {
									// Emits four to seven debris pieces, each between minSize and
									// just under three times minSize; at density 1.5, minSize is
									// 12 and sizes run from 12 to 35.
									final int debrisCount = this.random.nextInt(4) + 4;
									final int centerX = position.x + Block.HALF_GRID.x;
									final int centerY = position.y + Block.HALF_GRID.y;
									final int length = this.debrisDrawables.length;
									if (this.debrisEmitter != null && length > 0) {
										final int minSize = (int)(8.0f * this.density);
										for (int k = 0; k < debrisCount; ++k) {
											final int debrisSize = this.random.nextInt(minSize << 1) + minSize;
											final int index = this.random.nextInt(length);
											this.debrisEmitter.emit(this.debrisDrawables[index], debrisSize, debrisSize, centerX, centerY, this.random.nextInt(360), this.random.nextInt(50) + 50);
										}
									}
									if (block.special) {
										this.playSound(10, 1, 0);
									}
									else {
										this.playSound(8, 1, 0);
									}
								}
								if (this.gameState.state == 4 && block.multiplier > 1) {
									this.floatingText.emit(block.multiplier + "x", position.x + Block.HALF_GRID.x, position.y + Block.HALF_GRID.y);
									this.playSound(3, 1, 0);
								}
								block.state = -3;
								block.timer = 50;
							}
						}
						else if (block.state == -3) {
							// After the fade the grid cell is freed at once, and the list entry is
							// removed on the next frame through state -4.
							if (block.timer == 0) {
								this.grid[block.cell.x][block.cell.y] = null;
								block.state = -4;
							}
						}
						else if (block.state == 2) {
							// State 2 is a spawned block fading in over its 50 ms timer before it
							// joins the physics.
							if (block.timer == 0) {
								block.state = 0;
								block.timer = 50;
							}
						}
						else if (block.state == -4) {
							blocks.remove(i);
							this.needsRecount = true;
							--i;
							--size;
						}
					}
					if (idle != this.idle) {
						this.idle = idle;
						this.needsRecount = true;
					}
					// Emitters advance by the same delta as the blocks, in every state except
					// pause.
					this.debrisEmitter.update(delta);
					this.explosionEmitter.update(delta);
					this.sparkleEmitter.update(delta);
					this.floatingText.update(delta);
				}
				if (this.gameState.state == 4) {
					// A pending orientation takes effect only after orientationTimer runs out and
					// while every block rests. Each applied turn counts as a move.
					// Visiting all four orientations sends an achievement on difficulties other
					// than 0.
					if (this.orientationTimer == 0L) {
						if (this.idle && this.pendingOrientation != this.currentOrientation) {
							this.currentOrientation = this.pendingOrientation;
							if (this.gameState.state == 4) {
								++this.gameState.moves;
								if (this.gameState.difficulty != 0) {
									this.orientationVisited[this.currentOrientation] = true;
									if (this.orientationVisited[0] && this.orientationVisited[1] && this.orientationVisited[2] && this.orientationVisited[3]) {
										this.unlockAchievement("888682");
									}
								}
							}
						}
					}
					else if (this.orientationTimer > delta) {
						this.orientationTimer -= delta;
					}
					else {
						this.orientationTimer = 0L;
					}
					// The recount builds per-type totals and blockCount over blocks with state >=
					// 0. For types 1 to 6 it also stores each group's size on all of its members,
					// so each group is flood-filled only once per pass.
					if (this.needsRecount) {
						this.needsRecount = false;
						for (int type = this.blockTypeCounts.length - 1; type >= 0; --type) {
							this.blockTypeCounts[type] = 0;
						}
						this.blockCount = 0;
						this.hasPlayableGroup = false;
						final ArrayList<Block> blockList = this.blocks;
						final Stack<Block> workStack = this.workStack;
						final int count = this.blocks.size();
						for (int i = 0; i < count; ++i) {
							final Block block = blockList.get(i);
							if (block.state >= 0) {
								final int type = block.type;
								++this.blockTypeCounts[type];
								++this.blockCount;
								if (block.type > 0 && block.type <= 6) {
									// A groupSize below 0 means the group has not been measured
									// yet; members of a group already measured in this pass are
									// skipped.
									if (block.groupSize < 0) {
										final int groupSize = this.collectGroup(block, workStack).size();
										if (groupSize >= this.level.neighborsRequired) {
											this.hasPlayableGroup = true;
										}
										final Iterator<Block> iterator = workStack.iterator();
										while (iterator.hasNext()) {
											iterator.next().groupSize = groupSize;
										}
									}
									if (this.gameState.difficulty == 6 || this.gameState.difficulty == 7) {
										// a block becomes special when all four neighbours share its type
										if (this.collectNeighbors(block.cell, workStack).size() != 4) {
											block.special = false;
										}
										else {
											block.special = true;
											final Iterator<Block> iterator = workStack.iterator();
											while (iterator.hasNext()) {
												if (iterator.next().type != block.type) {
													block.special = false;
												}
											}
										}
									}
								}
							}
						}
						// Orphan check. With a bomb on the board the check is skipped and a
						// playable move is assumed. Otherwise, a colour present whose count plus
						// all type 7 blocks is below neighborsRequired is orphaned: with 3
						// required, two red blocks and no type 7 are orphaned, and one type 7
						// rescues them.
						this.hasOrphans = false;
						this.hasBlocks = (this.blockCount > 0);
						final int bombCount = this.blockTypeCounts[8];
						final int jokerCount = this.blockTypeCounts[7];
						if (bombCount == 0) {
							for (int type = 1; type <= 6; ++type) {
								final int typeCount = this.blockTypeCounts[type];
								if (typeCount > 0) {
									if (typeCount + jokerCount < this.level.neighborsRequired) {
										this.hasOrphans = true;
									}
									else {
										this.hasBlocks = false;
									}
								}
							}
						}
						else {
							this.hasPlayableGroup = true;
						}
					}
					// The level clock advances only in state 4, by the same delta the physics
					// used.
					this.gameState.currentTime += delta;
					// Every respawnSpeed ms one random value fills the first empty slot of
					// respawnRow; when no slot is empty, the queued row is dropped in instead. A
					// negative respawnSpeed turns respawning off.
					if (this.level.respawnSpeed >= 0 && this.gameState.currentTime >= this.nextRespawnTime) {
						this.nextRespawnTime = this.gameState.currentTime + this.level.respawnSpeed;
						// A roll of 0 to 5 (6 in 100) makes a bomb, 6 to 10 (5 in 100) a type 7
						// block, and any other roll a random type from 1 to countBlockTypes.
						final int roll = this.random.nextInt(100);
						final LevelConfig.ColorRgb colorRgb = new LevelConfig.ColorRgb();
						colorRgb.state = 0;
						colorRgb.multiplier = 1;
						if (roll <= 5) {
							colorRgb.blockType = 8;
						}
						else if (roll <= 10) {
							colorRgb.blockType = 7;
						}
						else {
							colorRgb.blockType = (byte)(this.random.nextInt(this.level.countBlockTypes) + 1);
						}
						boolean rowFull = true;
						final int[] row = this.level.respawnRow;
						for (int length = row.length, k = 0; k < length; ++k) {
							if (row[k] == 0) {
								row[k] = colorRgb.encode();
								rowFull = false;
								break;
							}
						}
						if (rowFull) {
							this.spawnRespawnRow();
						}
					}
					// The ticking starts once fewer than 10 s remain, and stops when time runs out
					// or the remaining time rises above 10 s again.
					if (this.level.timeLimit > 0L && this.soundPool != null) {
						final long remaining = this.level.timeLimit - this.gameState.currentTime;
						final boolean ticking = this.streamIds.get(4) != 0;
						if (!this.timeExpired && this.level.timeLimit > 0L && remaining > 0L && remaining < 10000L && !ticking) {
							this.playSound(4, 0, 17);
						}
						else if (ticking && (remaining < 0L || remaining > 10000L) && this.soundPool != null) {
							final int streamId = this.streamIds.get(4);
							if (streamId != 0) {
								this.soundPool.stop(streamId);
								this.streamIds.put(4, 0);
							}
						}
					}
					// Difficulty 6 never times out. Each time the clock passes timeLimit, another
					// 30 s is added and the level number rises. Block types grow as levelNumber /
					// 5 + 3, up to 6, and respawns speed up by 20 ms down to 100. Level 10 gives 5
					// types and level 15 gives 6.
					if (this.gameState.difficulty == 6) {
						if (this.gameState.currentTime > this.level.timeLimit) {
							this.level.timeLimit += 30000L;
							++this.level.levelNumber;
							this.level.countBlockTypes = Math.min(this.level.levelNumber / 5 + 3, 6);
							this.level.respawnSpeed = Math.max(this.level.respawnSpeed - 20, 100);
						}
					}
					else if (this.gameState.difficulty != 7) {
						// Time runs out only once per level. With failOnTimeExpire the level fails
						// (state 1); otherwise play continues and message 5 is sent when vibration is
						// on. Difficulty 7 has no time handling.
						if (this.gameState.currentTime > this.level.timeLimit && !this.timeExpired) {
							this.timeExpired = true;
							if (this.level.timeLimit > 0L && this.settings.vibrationEnabled && !this.level.failOnTimeExpire) {
								this.sendMessage(5);
							}
							if (this.level.timeLimit > 0L && this.level.failOnTimeExpire) {
								this.setGameState(1);
							}
						}
					}
					// Difficulties 6 and 7 are never solved and end through a full board instead.
					// Difficulty 5 is solved by the goal the level sets, checked in the order
					// combo, score, otherwise clearing. Other difficulties are solved by clearing
					// the board.
					boolean solved;
					if (this.gameState.difficulty == 6 || this.gameState.difficulty == 7) {
						solved = false;
					}
					else if (this.gameState.difficulty == 5) {
						if (this.level.minCombo > 0) {
							solved = (this.maxGroupSize >= this.level.minCombo);
						}
						else if (this.level.minScore > 0L) {
							solved = (this.gameState.levelScore >= this.level.minScore);
						}
						else {
							solved = (this.blockCount == 0);
						}
					}
					else {
						solved = (this.blockCount == 0);
					}
					if (solved) {
						this.setGameState(5);
					}
					else if (this.gameState.difficulty != 6) {
						// Difficulty 7 ends when the board is full and has no playable group.
						if (this.gameState.difficulty == 7) {
							if (!this.hasPlayableGroup && this.isBoardFull()) {
								this.setGameState(5);
								this.showMessage(org.belrarel.android.puzzlebloxlite.R.string.msg_lost_patience);
							}
						}
						else if (this.gameState.difficulty == 5) {
							// Difficulty 5 is lost on too many moves, on a cleared board while a
							// combo or score goal is unmet, or on orphans; a goal met on that
							// frame was already caught by the solved check above.
							if (this.level.maxMoves > 0 && this.gameState.moves > this.level.maxMoves) {
								this.setGameState(7);
								this.showMessage(org.belrarel.android.puzzlebloxlite.R.string.msg_lost_maxmoves);
							}
							else if (this.level.minCombo > 0 && this.blockCount == 0) {
								this.setGameState(7);
								this.showMessage(org.belrarel.android.puzzlebloxlite.R.string.msg_lost_combo);
							}
							else if (this.level.minScore > 0L && this.blockCount == 0) {
								this.setGameState(7);
								this.showMessage(org.belrarel.android.puzzlebloxlite.R.string.msg_lost_score);
							}
							else if (this.hasOrphans) {
								this.setGameState(7);
								this.showMessage(org.belrarel.android.puzzlebloxlite.R.string.msg_lost_orphans);
							}
						}
						else if (this.hasOrphans) {
							this.setGameState(7);
							this.showMessage(org.belrarel.android.puzzlebloxlite.R.string.msg_lost_orphans);
						}
					}
				}
				else if (this.gameState.state == 5) {
					// State 5 waits for the blocks queued by setGameState to clear, then turns the
					// remaining time into score, moving 1000 ms of clock and adding 1000 points
					// per frame. With 3500 ms left this takes three frames; then the last 500 ms
					// is added and the game enters state 6. A chime plays whenever the clock lands
					// on a multiple of 5 s.
					this.draggedBlock = null;
					this.dragOffsetY = 0;
					this.dragOffsetX = 0;
					if (this.blocks.size() == 0) {
						if (this.gameState.difficulty != 6) {
							final long remaining = this.level.timeLimit - this.gameState.currentTime;
							if (remaining >= 1000L) {
								this.gameState.currentTime += 1000L;
								this.gameState.levelScore += 1000L;
								if ((int)(this.gameState.currentTime / 1000L) % 5 == 0) {
									this.playSound(7, 1, 0);
								}
							}
							else {
								if (remaining > 0L) {
									this.gameState.currentTime += remaining;
								}
								this.setGameState(6);
							}
						}
						else {
							// Difficulty 6 skips the time bonus and finishes with the arcade
							// message.
							this.setGameState(6);
							this.showMessage(org.belrarel.android.puzzlebloxlite.R.string.msg_finished_arcade);
						}
					}
				}
				else if (this.gameState.state == 6) {
					this.draggedBlock = null;
					this.dragOffsetY = 0;
					this.dragOffsetX = 0;
					// After the 1000 ms guard set on entering state 6, the next level starts by
					// itself, except in difficulties 6 and 7. onTouch does the same on a tap once
					// the guard has passed.
					if (currentTimeMillis > this.gameState.safeTimer && this.gameState.difficulty != 6 && this.gameState.difficulty != 7) {
						this.commitLevelScore();
						this.advanceLevel();
					}
				}
				else if (this.gameState.state == 1 || this.gameState.state == 7) {
					this.draggedBlock = null;
					this.dragOffsetY = 0;
					this.dragOffsetX = 0;
				}
			}
			// updateTime covers the step above and drawTime the layer drawing, both in ms.
			final long updateEnd = System.currentTimeMillis();
			this.layers.draw(canvas, currentTimeMillis);
			final long drawEnd = System.currentTimeMillis();
			this.updateTime = updateEnd - currentTimeMillis;
			this.drawTime = drawEnd - updateEnd;
			if (!this.firstFrameDrawn) {
				this.firstFrameDrawn = true;
				this.sendMessage(14);
			}
		}
	}
	
	/**
	 * Builds everything that stepping and drawing need: density values, the font, the text and
	 * particle emitters, the effect drawables and the layer list. It then hands the holder to the
	 * layers, sends message 0 and posts the ready-screen HUD. On a repeat call for a new surface,
	 * the layers and emitters are rebuilt, while the font stays as first loaded.
	 */
	public final void attachSurface(final SurfaceHolder surface) {
		synchronized (this) {
			if (this.font == null) {
				try {
					this.font = Typeface.createFromAsset(this.context.getAssets(), "fonts/brady.ttf");
				}
				catch (Exception ex) {}
			}
			final DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
			this.density = displayMetrics.density;
			try {
				// Read through reflection, so densityDpi keeps DENSITY_DEFAULT if the field cannot
				// be read.
				this.densityDpi = (Integer)DisplayMetrics.class.getField("densityDpi").get(displayMetrics);
			}
			catch (Exception ex) {}
			final Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(this.font);
			// Vertical red-to-yellow gradient repeating every 25 px, used for the floating score
			// text.
			paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, 25.0f, new int[] { Color.RED, Color.YELLOW }, null, Shader.TileMode.REPEAT));
			this.floatingText = new TextEmitter(30.0f * this.density);
			this.floatingText.setPaint(paint);
			this.floatingText.setCapacity(2);
			this.explosionDrawable = context.getResources().getDrawable(org.belrarel.android.puzzlebloxlite.R.drawable.explosion);
			this.explosionDrawable.setFilterBitmap(false);
			this.explosionDrawable.setDither(false);
			this.explosionMultiDrawable = context.getResources().getDrawable(org.belrarel.android.puzzlebloxlite.R.drawable.explosion_multi);
			this.explosionMultiDrawable.setFilterBitmap(false);
			this.explosionMultiDrawable.setDither(false);
			this.explosionSize = new IntPoint(this.explosionDrawable.getIntrinsicWidth(), this.explosionDrawable.getIntrinsicHeight());
			// Capacities given to the emitters: 50 for debris, 5 each for explosions and sparkles,
			// and 2 for floating text.
			this.debrisEmitter = new DrawableEmitter(1000L, 0.0, 0.0);
			this.debrisEmitter.setCapacity(50);
			this.explosionEmitter = new DrawableEmitter(500L, 2.5, 0.0);
			this.explosionEmitter.setCapacity(5);
			this.sparkleEmitter = new DrawableEmitter(5000L, 0.0, -0.5);
			this.sparkleEmitter.setCapacity(5);
			this.flashLeftDrawable = context.getResources().getDrawable(org.belrarel.android.puzzlebloxlite.R.drawable.flash_left);
			this.flashRightDrawable = context.getResources().getDrawable(org.belrarel.android.puzzlebloxlite.R.drawable.flash_right);
			this.flashUpDrawable = context.getResources().getDrawable(org.belrarel.android.puzzlebloxlite.R.drawable.flash_up);
			this.flashDownDrawable = context.getResources().getDrawable(org.belrarel.android.puzzlebloxlite.R.drawable.flash_down);
			this.blastDrawable = context.getResources().getDrawable(org.belrarel.android.puzzlebloxlite.R.drawable.blast);
			this.scoreIconDrawable = context.getResources().getDrawable(org.belrarel.android.puzzlebloxlite.R.drawable.challenge_score);
			// The layers are rebuilt and added in this order, with DebugOverlay added only when
			// statsDisabled is set.
			this.layers.clear();
			this.layers.add(new BackgroundLayer());
			this.layers.add(new InfoLayer());
			this.layers.add(new BlockLayer());
			this.layers.add(new StateLayer());
			if (AppConstants.statsDisabled) {
				this.layers.add(new DebugOverlay());
			}
			this.logoBitmap = BitmapFactory.decodeResource(context.getResources(), org.belrarel.android.puzzlebloxlite.R.drawable.openfeint_logo, null);
			this.firstFrameDrawn = false;
			Runtime.getRuntime().gc();
			this.surface = surface;
			// attachHolder prepares each layer's paints after all layers are added, and before the
			// owner is told through message 0.
			this.layers.attachHolder(surface);
			this.sendMessage(0);
			this.showChallengeHud();
		}
	}
	
	/**
	 * Replaces settings, game state, level and blocks from a map built by saveState, whose keys it
	 * must match. The game is set to pause (state 2) first; gameState.state is then overwritten by
	 * the saved value without further setGameState messages. this.level must already exist, since
	 * its fields are filled in place. A missing "blocks" map leaves an empty board.
	 */
	public final void restoreState(final ValueMap valueMap) {
		synchronized (this) {
			synchronized (this) {
				this.setGameState(2);
				if (valueMap != null) {
					final ValueMap settingsMap = valueMap.getMap("settings");
					this.settings.backgroundEnabled = settingsMap.getBoolean("enableBackground");
					this.settings.hqEnabled = settingsMap.getBoolean("enableHQ");
					this.settings.musicEnabled = settingsMap.getBoolean("enableMusic");
					this.settings.sfxEnabled = settingsMap.getBoolean("enableSFX");
					this.settings.vibrationEnabled = settingsMap.getBoolean("enableVibration");
					this.settings.sensitivity = settingsMap.getInt("sensitivity");
					this.settings.themeName = settingsMap.getString("themeName");
					this.settings.calibrateOrientation = settingsMap.getInt("calibrateOrientation");
					final ValueMap gameMap = valueMap.getMap("game");
					this.gameState.state = gameMap.getInt("gameState");
					this.gameState.safeTimer = gameMap.getLong("gameStateSafeTimer");
					this.gameState.levelScore = gameMap.getLong("levelScore");
					this.gameState.totalScore = gameMap.getLong("totalScore");
					this.gameState.totalTime = gameMap.getLong("totalTime");
					this.gameState.speed = gameMap.getFloat("gameSpeed");
					this.gameState.difficulty = gameMap.getInt("difficulty");
					this.gameState.currentTime = gameMap.getLong("currentTime");
					this.gameState.bonusTime = gameMap.getLong("bonusTime");
					this.gameState.moves = gameMap.getInt("moves");
					this.gameState.totalMoves = gameMap.getInt("totalMoves");
					this.gameState.credits = gameMap.getInt("credits");
					this.gameState.levelsInARow = gameMap.getInt("levelsInARow");
					final ValueMap levelMap = valueMap.getMap("level");
					this.level.levelNumber = levelMap.getInt("levelNumber");
					this.level.backgroundResId = levelMap.getInt("backgroundResId");
					this.level.gravity = levelMap.getFloat("gravity");
					this.level.blockBounce = levelMap.getFloat("blockBounce");
					this.level.neighborsRequired = levelMap.getInt("neighborsRequired");
					this.level.timeLimit = levelMap.getLong("timeLimit");
					this.level.failOnTimeExpire = levelMap.getBoolean("failOnTimeExpire");
					this.level.maxMoves = levelMap.getInt("maxMoves");
					this.level.minScore = levelMap.getLong("minScore");
					this.level.minCombo = levelMap.getInt("minCombo");
					this.level.respawnSpeed = levelMap.getInt("respawnSpeed");
					this.level.countBlockTypes = levelMap.getInt("countBlockTypes");
					this.level.helpStringResId = levelMap.getInt("helpStringResId");
					this.level.gameFieldWidth = levelMap.getInt("gameFieldWidth");
					this.level.gameFieldHeight = levelMap.getInt("gameFieldHeight");
					this.level.gameFieldLayout = levelMap.getIntArray("gameFieldLayout");
					this.level.respawnRow = levelMap.getIntArray("respawnRow");
					this.blocks.clear();
					this.grid = new Block[this.level.gameFieldWidth][this.level.gameFieldHeight];
					// Blocks are rebuilt from the numbered sub-maps 0 to countBlocks − 1 and
					// placed back on the grid at their saved cells.
					final ValueMap blocksMap = valueMap.getMap("blocks");
					if (blocksMap != null) {
						for (int count = blocksMap.getInt("countBlocks"), i = 0; i < count; ++i) {
							final Block block = new Block(blocksMap.getMap(String.valueOf(i)));
							this.blocks.add(block);
							this.grid[block.cell.x][block.cell.y] = block;
						}
					}
					// A map without the orientation keys keeps the current values.
					this.currentOrientation = valueMap.getIntOrDefault("currentScreenOrientation", this.currentOrientation);
					this.pendingOrientation = valueMap.getIntOrDefault("newScreenOrientation", this.pendingOrientation);
				}
			}
		}
	}
	
	/**
	 * Action codes follow MotionEvent: 0 down, 1 up, 2 move. Input is ignored until safeTimer,
	 * which setGameState puts 1000 ms ahead on entering states 1, 5, 6 and 7. This keeps a tap
	 * still in progress from also dismissing the result screen. Returns true when the event was
	 * used.
	 */
	public final boolean onTouch(final int action, final float x, final float y) {
		synchronized (this) {
			if (System.currentTimeMillis() > this.gameState.safeTimer) {
				if (this.gameState.state == 4) {
					if (action == MotionEvent.ACTION_DOWN) {
						final int boardWidth = this.level.gameFieldWidth * Block.DEFAULT_GRID.x;
						final int boardHeight = this.level.gameFieldHeight * Block.DEFAULT_GRID.y;
						// A tap on the HUD strip pauses the game.
						if (y <= this.hudHeight) {
							this.setGameState(2);
						}
						else {
							// Converts screen to board units by subtracting the board offset and
							// dividing by scale. With scale 1.875 and offsets 0 and 148, a tap at
							// (100, 300) gives board (53, 81), which is cell (1, 2).
							final int boardX = (int)((x - this.offsetX) / this.scale);
							final int boardY = (int)((y - this.offsetY) / this.scale);
							if (boardX >= 0 && boardX < boardWidth && boardY >= 0 && boardY < boardHeight) {
								final Block block = this.grid[boardX / Block.DEFAULT_GRID.x][boardY / Block.DEFAULT_GRID.y];
								// Only a resting block whose timer has run out can be tapped, and
								// outside difficulties 6 and 7 only while the whole board is idle.
								if (block != null && block.state == 0 && block.timer == 0 && (this.idle || this.gameState.difficulty == 6 || this.gameState.difficulty == 7)) {
									Stack<Block> stack;
									// A bomb starts as a one-block stack, and popGroup pulls in
									// its neighbouring groups.
									if (block.type == 8) {
										stack = new Stack<>();
										stack.add(block);
									}
									else {
										if (block.type == 7) {
											// a joker pops the largest group next to it
											final Stack<Block> group = new Stack<>();
											final Stack<Block> neighbors = new Stack<>();
											this.collectNeighbors(block.cell, neighbors);
											Stack<Block> largest = null;
											for (final Block neighbor : neighbors) {
												this.collectGroup(neighbor, group);
												if (largest != null && group.size() <= largest.size()) {
													continue;
												}
												// group is refilled for each neighbour, so the best
												// one is cloned; when sizes tie, the first group
												// found is kept.
												largest = (Stack<Block>)group.clone();
											}
											// When no neighbouring group reaches
											// neighborsRequired, the tap is still consumed but
											// nothing pops and no move is counted.
											if (largest != null && largest.size() >= this.level.neighborsRequired) {
												this.popGroup(block, largest, 0);
												++this.gameState.moves;
											}
											return true;
										}
										// Type 9 blocks cannot be tapped.
										if (block.type == 9) {
											return true;
										}
										stack = new Stack<>();
										this.collectGroup(block, stack);
										if (stack.size() < this.level.neighborsRequired) {
											return true;
										}
										final int centerX = block.position.x + Block.DEFAULT_GRID.x / 2;
										final int centerY = block.position.y + Block.DEFAULT_GRID.y / 2;
										if (block.special) {
											// special blocks also clear their whole row and column
											int insertAt = 1;
											for (int distance = 1; distance < Math.max(this.level.gameFieldWidth, this.level.gameFieldHeight); ++distance) {
												final int left = block.cell.x - distance;
												final int right = block.cell.x + distance;
												final int up = block.cell.y - distance;
												final int down = block.cell.y + distance;
												if (left >= 0) {
													stack.insertElementAt(this.grid[left][block.cell.y], insertAt++);
												}
												if (right < this.level.gameFieldWidth) {
													stack.insertElementAt(this.grid[right][block.cell.y], insertAt++);
												}
												if (up >= 0) {
													stack.insertElementAt(this.grid[block.cell.x][up], insertAt++);
												}
												if (down < this.level.gameFieldHeight) {
													stack.insertElementAt(this.grid[block.cell.x][down], insertAt++);
												}
											}
										}
										else {
											this.explosionEmitter.emit(this.blastDrawable, (int)(Block.DEFAULT_GRID.x / 2 * this.density), (int)(Block.DEFAULT_GRID.y / 2 * this.density), centerX, centerY, 0, 0);
										}
									}
									// Each accepted tap counts one move.
									this.popGroup(block, stack, 0);
									++this.gameState.moves;
								}
							}
						}
					}
					else if (action == MotionEvent.ACTION_MOVE) {
						if (this.draggedBlock != null) {
							final int boardX = (int)(x - this.offsetX);
							final int boardY = (int)(y - this.offsetY);
							this.draggedBlock.dragTarget.x = boardX - this.dragOffsetX;
							this.draggedBlock.dragTarget.y = boardY - this.dragOffsetY;
						}
					}
					else if (action == MotionEvent.ACTION_UP && this.draggedBlock != null) {
						this.draggedBlock = null;
						++this.gameState.moves;
					}
					return true;
				}
				// Outside play, a tap moves the flow on: state 3 starts play (after message 3), 2
				// resumes, 6 commits the score and starts the next level, 1 and 7 send message 10,
				// 8 sends 11 and 9 sends 12.
				if (action == MotionEvent.ACTION_DOWN) {
					if (this.gameState.state == 3) {
						this.sendMessage(3);
						synchronized (this) {
							this.lastFrameTime = System.currentTimeMillis() + 100L;
							this.setGameState(4);
							return true;
						}
					}
					if (this.gameState.state == 2) {
						this.resumeGame();
						return true;
					}
					if (this.gameState.state == 6) {
						this.commitLevelScore();
						this.advanceLevel();
						return true;
					}
					if (this.gameState.state == 1 || this.gameState.state == 7) {
						this.sendMessage(10);
						return true;
					}
					if (this.gameState.state == 8) {
						this.sendMessage(11);
						return true;
					}
					if (this.gameState.state == 9) {
						this.sendMessage(12);
						return true;
					}
				}
			}
			return false;
		}
	}
	
	public final long getTotalTime() {
		return this.gameState.totalTime;
	}
	
	public final void setDifficulty(final int difficulty) {
		synchronized (this) {
			this.gameState.difficulty = difficulty;
		}
	}
	
	public final int getLevelNumber() {
		return this.level.levelNumber;
	}
	
	/**
	 * Stores the state and, only when it changes, sends messages 3 and 15 plus per-state
	 * follow-ups. Entering states 1, 5, 6 or 7 starts the 1000 ms touch guard. Entering 5 also
	 * plays a sound, adds the level clock to totalTime and queues every block not already popping
	 * to pop, from 1000 ms on at 25 ms intervals in random order; updateAndDraw then waits for the
	 * board to empty. States 8 and 9 commit the level score.
	 */
	public final void setGameState(final int state) {
		synchronized (this) {
			final int previous = this.gameState.state;
			this.gameState.state = state;
			if (previous != state) {
				this.sendMessage(3);
				this.sendMessage(15);
				if (this.gameState.state == 3) {
					this.showChallengeHud();
				}
				else if (this.gameState.state == 7 || this.gameState.state == 1) {
					if (this.settings.vibrationEnabled) {
						this.sendMessage(6);
					}
					this.gameState.safeTimer = System.currentTimeMillis() + 1000L;
				}
				else if (this.gameState.state == 6) {
					this.sendMessage(9);
					this.gameState.safeTimer = System.currentTimeMillis() + 1000L;
				}
				else if (this.gameState.state == 5) {
					this.playSound(6, 1, 0);
					this.gameState.safeTimer = System.currentTimeMillis() + 1000L;
					// totalTime accumulates each level's clock.
					this.gameState.totalTime += this.gameState.currentTime;
					// remaining blocks pop one after another in random order
					final LinkedList<Block> list = new LinkedList<>(this.blocks);
					int delay = 1000;
					while (list.size() > 0) {
						final Block block = list.remove(this.random.nextInt(list.size()));
						if (block != null && block.state >= -1) {
							block.state = -2;
							block.timer = delay;
							delay += 25;
						}
					}
				}
				else if (this.gameState.state == 8 || this.gameState.state == 9) {
					this.commitLevelScore();
					this.sendMessage(8);
				}
			}
		}
	}
	
	public final int getDifficulty() {
		return this.gameState.difficulty;
	}
	
	/**
	 * updateAndDraw applies the new orientation only after computeOrientationDelay ms and while the
	 * board rests; another call within that time restarts the wait.
	 */
	public final void setNewOrientation(final int pendingOrientation) {
		synchronized (this) {
			this.pendingOrientation = pendingOrientation;
			this.orientationTimer = this.computeOrientationDelay();
		}
	}
	
	/**
	 * levelsInARow rises after every advance, even one where startLevel ends
	 * the game in state 9.
	 */
	public final void advanceLevel() {
		synchronized (this) {
			this.startLevel(this.level.levelNumber + 1);
			++this.gameState.levelsInARow;
		}
	}
	
	/**
	 * Moves difficulties 0 to 3 on to the next one, with fresh totals and level 1; other
	 * difficulties are left unchanged.
	 */
	public final void nextDifficulty() {
		synchronized (this) {
			if (this.gameState.difficulty >= 0 && this.gameState.difficulty < 4) {
				this.gameState.totalMoves = 0;
				this.gameState.totalScore = 0L;
				this.gameState.totalTime = 0L;
				++this.gameState.difficulty;
				this.startLevel(1);
			}
		}
	}
	
	/**
	 * Difficulties 6 and 7 restart from a newly created level 1, so changes made to the
	 * LevelConfig during difficulty 6 play are dropped. Other difficulties reset the same level
	 * and show state 3.
	 */
	public final void restartLevel() {
		synchronized (this) {
			if (this.gameState.difficulty != 6 && this.gameState.difficulty != 7) {
				this.resetLevel();
				this.setGameState(3);
			}
			else {
				this.startLevel(1);
			}
		}
	}
	
	public final int getGameState() {
		return this.gameState.state;
	}
	
	public final void pauseGame() {
		synchronized (this) {
			if (this.gameState.state == 4) {
				this.setGameState(2);
			}
		}
	}
	
	public final GameOptions getSettings() {
		return this.settings;
	}
	
	public final void toggleDebugLevel() {
		synchronized (this) {
			++this.debugLevel;
			if (this.debugLevel > 3) {
				this.debugLevel = 0;
			}
		}
	}
	
	/**
	 * Writes the keys that restoreState reads, as settings, game, level and blocks maps plus the
	 * two orientation keys. Each block is stored under its list index, and countBlocks gives the
	 * total.
	 */
	public final ValueMap saveState() {
		final ValueMap valueMap = new ValueMap();
		synchronized (this) {
			final ValueMap settingsMap = new ValueMap();
			settingsMap.putBoolean("enableBackground", this.settings.backgroundEnabled);
			settingsMap.putBoolean("enableHQ", this.settings.hqEnabled);
			settingsMap.putBoolean("enableMusic", this.settings.musicEnabled);
			settingsMap.putBoolean("enableSFX", this.settings.sfxEnabled);
			settingsMap.putBoolean("enableVibration", this.settings.vibrationEnabled);
			settingsMap.putInt("sensitivity", this.settings.sensitivity);
			settingsMap.putString("themeName", this.settings.themeName);
			settingsMap.putInt("calibrateOrientation", this.settings.calibrateOrientation);
			valueMap.putMap("settings", settingsMap);
			final ValueMap gameMap = new ValueMap();
			gameMap.putInt("gameState", this.gameState.state);
			gameMap.putLong("gameStateSafeTimer", this.gameState.safeTimer);
			gameMap.putLong("levelScore", this.gameState.levelScore);
			gameMap.putLong("totalScore", this.gameState.totalScore);
			gameMap.putLong("totalTime", this.gameState.totalTime);
			gameMap.putFloat("gameSpeed", this.gameState.speed);
			gameMap.putInt("difficulty", this.gameState.difficulty);
			gameMap.putLong("currentTime", this.gameState.currentTime);
			gameMap.putLong("bonusTime", this.gameState.bonusTime);
			gameMap.putInt("moves", this.gameState.moves);
			gameMap.putInt("totalMoves", this.gameState.totalMoves);
			gameMap.putInt("credits", this.gameState.credits);
			gameMap.putInt("levelsInARow", this.gameState.levelsInARow);
			valueMap.putMap("game", gameMap);
			valueMap.putMap("level", this.level.toValueMap());
			final ValueMap blocksMap = new ValueMap();
			final ArrayList<Block> blocks = this.blocks;
			final int size = blocks.size();
			for (int i = 0; i < size; ++i) {
				final Block block = blocks.get(i);
				blocksMap.putMap(String.valueOf(i), block.toValueMap());
			}
			blocksMap.putInt("countBlocks", size);
			valueMap.putSerializable("blocks", blocksMap);
			valueMap.putInt("currentScreenOrientation", this.currentOrientation);
			valueMap.putInt("newScreenOrientation", this.pendingOrientation);
			return valueMap;
		}
	}
	
	/**
	 * Full-screen background. It uses a random photo from the device's JPEG images when
	 * backgroundEnabled is set, else a random theme background, else a dark
	 * gradient. The board area is dimmed, or the whole view when the board fills it. The theme
	 * header is drawn over the HUD strip.
	 */
	private final class BackgroundLayer implements Layer
	{
		/**
		 * Prepared background, either at view size or shrunk to the memory cap; draw stretches it
		 * when scale is set.
		 */
		private Bitmap bg;
		private int boardWidth;
		private int boardHeight;
		private boolean scale;
		private GameView2 view;
		
		public BackgroundLayer() {
			this.view = GameView2.this;
		}
		
		/**
		 * Picks a random JPEG from the device's media store and returns it cropped to cover the
		 * view. It returns null on a query, decode or memory failure, so the caller falls back to
		 * a theme image.
		 */
		private Bitmap loadPhotoBackground() {
			final int viewWidth = this.view.viewWidth;
			final int viewHeight = this.view.viewHeight;
			try {
				Runtime.getRuntime().gc();
				final Cursor query = this.view.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.MIME_TYPE + "='image/jpeg'", null, null);
				if (query != null) {
					final int count = query.getCount();
					if (count > 0) {
						query.moveToPosition(this.view.random.nextInt(count));
						final Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, query.getString(0));
						query.close();
						try {
							final InputStream boundsStream = this.view.context.getContentResolver().openInputStream(uri);
							final BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							try {
								BitmapFactory.Options.class.getField("inPurgeable").set(options, true);
								BitmapFactory.Options.class.getField("inScaled").set(options, false);
								BitmapFactory.Options.class.getField("inDensity").set(options, this.view.densityDpi);
								BitmapFactory.Options.class.getField("inScreenDensity").set(options, this.view.densityDpi);
								BitmapFactory.Options.class.getField("inTargetDensity").set(options, this.view.densityDpi);
							}
							catch (Exception ex) {}
							// The first pass reads only the dimensions, so the sample size can be
							// chosen before a full decode.
							BitmapFactory.decodeStream(boundsStream, null, options);
							boundsStream.close();
							options.inJustDecodeBounds = false;
							options.inSampleSize = 1;
							// Samples down only when the photo exceeds the view on both sides, by
							// the smaller rounded-up ratio. A 2048 × 1536 photo for a 480 × 800
							// view gives min(5, 2) = 2 and decodes at 1024 × 768.
							if (options.outWidth > viewWidth && options.outHeight > viewHeight) {
								options.inSampleSize = Math.min((int)Math.ceil((float)options.outWidth / viewWidth), (int)Math.ceil((float)options.outHeight / viewHeight));
							}
							final InputStream imageStream = this.view.context.getContentResolver().openInputStream(uri);
							Bitmap scaledBitmap = BitmapFactory.decodeStream(imageStream, null, options);
							imageStream.close();
							if (scaledBitmap != null) {
								final float bitmapWidth = scaledBitmap.getWidth();
								final float bitmapHeight = scaledBitmap.getHeight();
								final double widthRatio = viewWidth / bitmapWidth;
								final double heightRatio = viewHeight / bitmapHeight;
								// scale to cover the view and crop the centre
								if (widthRatio > heightRatio) {
									final float scaledHeight = (int)(widthRatio * bitmapHeight);
									scaledBitmap = Bitmap.createBitmap(Bitmap.createScaledBitmap(scaledBitmap, viewWidth, (int)scaledHeight, true), 0, (int)((scaledHeight - viewHeight) / 2.0f), viewWidth, viewHeight, new Matrix(), true);
								}
								else {
									final float scaledWidth = (int)(bitmapWidth * heightRatio);
									scaledBitmap = Bitmap.createBitmap(Bitmap.createScaledBitmap(scaledBitmap, (int)scaledWidth, viewHeight, true), (int)((scaledWidth - viewWidth) / 2.0f), 0, viewWidth, viewHeight, new Matrix(), true);
								}
							}
							// A bitmap with alpha is copied to RGB_565, which has no alpha channel
							// and takes two bytes per pixel.
							if (scaledBitmap != null && scaledBitmap.hasAlpha()) {
								scaledBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true);
							}
							return scaledBitmap;
						}
						catch (IllegalArgumentException ex) {}
						catch (IOException ex) {}
						catch (OutOfMemoryError outOfMemoryError) {}
						catch (NullPointerException ex) {}
					}
					else {
						query.close();
					}
				}
			}
			catch (SQLiteException ex) {}
			Runtime.getRuntime().gc();
			return null;
		}
		
		/**
		 * Rebuilds the background bitmap for the new size. It picks a target size under a
		 * heap-dependent cap, loads the photo, the theme image or a gradient in that order, then
		 * bakes the board dimming, border and header into it, so draw is a single bitmap blit.
		 */
		@Override
		public final void onSizeChanged(final int newWidth, final int newHeight) {
			if (newWidth > 0 && newHeight > 0) {
				this.boardWidth = (int)(this.view.level.gameFieldWidth * Block.DEFAULT_GRID.x * this.view.scale);
				this.boardHeight = (int)(this.view.level.gameFieldHeight * Block.DEFAULT_GRID.y * this.view.scale);
				final int viewWidth = this.view.viewWidth;
				final int viewHeight = this.view.viewHeight;
				// limit the background size on devices with little heap
				final long maxMemory = Runtime.getRuntime().maxMemory();
				int maxSize;
				if (maxMemory < 16777216L) {
					maxSize = 320;
				}
				else if (maxMemory < 25165824L) {
					maxSize = 480;
				}
				else if (maxMemory < 33554432L) {
					maxSize = 854;
				}
				else {
					maxSize = Math.max(this.view.viewHeight, this.view.viewWidth);
				}
				int width;
				int height;
				float ratio;
				// The longer side is scaled to maxSize while keeping the aspect ratio; a 480 × 800
				// view with a cap of 480 becomes 288 × 480 at ratio 0.6.
				if (viewWidth > maxSize && viewHeight <= viewWidth) {
					ratio = (float)maxSize / viewWidth;
					this.scale = true;
					height = (int)(viewHeight * ratio);
					width = maxSize;
				}
				else if (viewHeight > maxSize && viewWidth <= viewHeight) {
					ratio = (float)maxSize / viewHeight;
					this.scale = true;
					height = maxSize;
					width = (int)(viewWidth * ratio);
				}
				else {
					this.scale = false;
					ratio = 1.0f;
					height = viewHeight;
					width = viewWidth;
				}
				// The old bitmap is recycled before the new one is allocated, so both are not held
				// at once.
				if (this.bg != null) {
					this.bg.recycle();
					this.bg = null;
					Runtime.getRuntime().gc();
				}
				if (this.view.settings.backgroundEnabled) {
					this.bg = this.loadPhotoBackground();
				}
				if (this.bg == null && this.view.theme != null && this.view.theme.backgroundResIds != null && this.view.theme.backgroundResIds.length > 0) {
					try {
						final int index = this.view.random.nextInt(this.view.theme.backgroundResIds.length);
						final BitmapFactory.Options bitmapOptions = this.view.createBitmapOptions();
						this.bg = BitmapFactory.decodeResource(this.view.theme.resources, this.view.theme.backgroundResIds[index], bitmapOptions);
						// The theme image is stretched to the target size without keeping its
						// aspect ratio.
						this.bg = Bitmap.createScaledBitmap(this.bg, width, height, true);
					}
					catch (Resources.NotFoundException ex) {
						this.bg = null;
					}
					catch (OutOfMemoryError outOfMemoryError) {
						this.bg = null;
						Runtime.getRuntime().gc();
					}
				}
				Canvas canvas;
				if (this.bg == null) {
					try {
						this.bg = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						canvas = new Canvas(this.bg);
						final Paint paint = new Paint();
						paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float)height, new int[] { Color.BLACK, Color.DKGRAY }, null, Shader.TileMode.REPEAT));
						canvas.drawRect(0.0f, 0.0f, (float)width, (float)height, paint);
					}
					catch (OutOfMemoryError outOfMemoryError) {
						this.bg = null;
						Runtime.getRuntime().gc();
						canvas = null;
					}
				}
				else {
					canvas = new Canvas(this.bg);
				}
				if (this.bg != null && canvas != null) {
					// Scaling the canvas by ratio lets the overlay below use view coordinates on
					// the smaller bitmap.
					canvas.scale(ratio, ratio);
					final Paint fillPaint = new Paint();
					fillPaint.setFilterBitmap(true);
					fillPaint.setColor(Color.BLACK);
					fillPaint.setStyle(Paint.Style.FILL);
					fillPaint.setAlpha(122);
					// When the scaled board fills the whole area below the HUD, the whole view is
					// dimmed; otherwise only the board is dimmed, inside a 5 px border.
					if (this.boardWidth >= this.view.viewWidth && this.boardHeight >= this.view.viewHeight - this.view.hudHeight) {
						canvas.drawRect(0.0f, 0.0f, (float)this.view.viewWidth, (float)this.view.viewHeight, fillPaint);
					}
					else {
						final Paint borderPaint = new Paint();
						borderPaint.setShader(new LinearGradient(0.0f, 0.0f, (float)this.view.viewWidth, (float)this.view.viewHeight, new int[] { Color.BLACK, Color.WHITE }, null, Shader.TileMode.REPEAT));
						borderPaint.setFilterBitmap(true);
						borderPaint.setColor(Color.BLACK);
						borderPaint.setStyle(Paint.Style.STROKE);
						borderPaint.setStrokeWidth(5.0f);
						borderPaint.setAlpha(122);
						canvas.drawRect((float)(this.view.offsetX - 1), (float)(this.view.offsetY - 1), (float)(this.view.offsetX + this.boardWidth + 1), (float)(this.view.offsetY + this.boardHeight + 1), borderPaint);
						canvas.drawRect((float)this.view.offsetX, (float)this.view.offsetY, (float)(this.view.offsetX + this.boardWidth), (float)(this.view.offsetY + this.boardHeight), fillPaint);
						// Difficulty 6 also marks the strip where the respawn row is drawn, one
						// cell high and 1.25 cells above offsetY.
						if (this.view.gameState.difficulty == 6) {
							final float rowHeight = Block.DEFAULT_GRID.y * this.view.scale;
							final float rowX = this.view.offsetX;
							final float rowY = this.view.offsetY - Block.DEFAULT_GRID.y * this.view.scale * 1.25f;
							canvas.drawRect(rowX - 1.0f, rowY - 1.0f, 1.0f + (this.boardWidth + rowX), 1.0f + (rowY + rowHeight), borderPaint);
							canvas.drawRect(rowX, rowY, rowX + this.boardWidth, rowY + rowHeight, fillPaint);
						}
					}
					// The header nine-patch is stretched over the HUD strip and recycled once it
					// has been drawn into the background.
					if (this.view.theme.headerResId != 0) {
						final Paint headerPaint = new Paint();
						headerPaint.setAntiAlias(false);
						headerPaint.setFilterBitmap(true);
						headerPaint.setDither(true);
						final BitmapFactory.Options bitmapOptions = this.view.createBitmapOptions();
						final Bitmap header = BitmapFactory.decodeResource(this.view.theme.resources, this.view.theme.headerResId, bitmapOptions);
						new NinePatch(header, header.getNinePatchChunk(), null).draw(canvas, new Rect(0, 0, this.view.viewWidth, this.view.hudHeight), headerPaint);
						header.recycle();
					}
				}
			}
		}
		
		/**
		 * A scaled background is stretched over the clip bounds; without any background the view
		 * is cleared to black.
		 */
		@Override
		public final void draw(final Canvas canvas, final long time) {
			if (this.bg != null) {
				if (this.scale) {
					canvas.drawBitmap(this.bg, null, canvas.getClipBounds(), null);
				}
				else {
					canvas.drawBitmap(this.bg, 0.0f, 0.0f, null);
				}
			}
			else {
				canvas.drawColor(Color.BLACK);
			}
		}
		
		@Override
		public final void attachHolder(final SurfaceHolder surfaceHolder) {
		}
	}
	
	/**
	 * Draws the frame rate and, from debugLevel 2, the orientation, block count, idle and orphan
	 * flags, and the update and draw times, just below the HUD.
	 */
	private final class DebugOverlay implements Layer
	{
		private Paint textPaint;
		private GameView2 view;
		private long lastFrameTime;
		private final StringBuilder text;
		
		public DebugOverlay() {
			this.view = GameView2.this;
			this.lastFrameTime = 0L;
			if (GameView2.this.debugLevel > 0) {
				this.text = new StringBuilder(64);
			}
			else {
				this.text = null;
			}
		}
		
		@Override
		public final void onSizeChanged(final int width, final int height) {
		}
		
		@Override
		public final void draw(final Canvas canvas, final long time) {
			if (this.view.debugLevel > 0) {
				final long frameTime = time - this.lastFrameTime;
				// Frame rate comes from the gap between draw calls; 40 ms gives 25.
				final int fps = (int)((frameTime > 0L) ? (1000L / frameTime) : 0L);
				this.lastFrameTime = time;
				if (this.view.debugLevel > 1) {
					this.text.delete(0, this.text.length());
					if (this.view.currentOrientation != 1 && this.view.currentOrientation != 3) {
						this.text.append("Orientation: portrait");
					}
					else {
						this.text.append("Orientation: landscape");
					}
					canvas.drawText(this.text.toString(), 10.0f, (float)(this.view.hudHeight + 20), this.textPaint);
					this.text.delete(0, this.text.length());
					this.text.append("Blocks left: ");
					this.text.append(this.view.blockCount);
					this.text.append(", Idle: ");
					this.text.append(this.view.idle);
					this.text.append(", Orphans: ");
					this.text.append(this.view.hasOrphans);
					canvas.drawText(this.text.toString(), 10.0f, (float)(this.view.hudHeight + 35), this.textPaint);
					this.text.delete(0, this.text.length());
					this.text.append("FPS: ");
					this.text.append(fps);
					this.text.append(" (Update: ");
					this.text.append(this.view.updateTime);
					this.text.append(" msec, Draw: ");
					this.text.append(this.view.drawTime);
					this.text.append(" msec)");
					canvas.drawText(this.text.toString(), 10.0f, (float)(this.view.hudHeight + 50), this.textPaint);
				}
				else {
					this.text.delete(0, this.text.length());
					this.text.append("FPS: ");
					this.text.append(fps);
					canvas.drawText(this.text.toString(), 10.0f, (float)(this.view.hudHeight + 20), this.textPaint);
				}
			}
		}
		
		@Override
		public final void attachHolder(final SurfaceHolder surfaceHolder) {
			this.textPaint = new Paint();
			this.textPaint.setColor(Color.WHITE);
			this.textPaint.setStyle(Paint.Style.FILL);
			this.textPaint.setTextAlign(Paint.Align.LEFT);
			this.textPaint.setTextSize(12.0f);
		}
	}
	
	/**
	 * Draws the blocks from bitmaps pre-rendered at the current scale, then the particle emitters
	 * and floating text.
	 */
	private final class BlockLayer implements Layer
	{
		private Bitmap[] blockBitmaps;
		private Bitmap[] countBadgeBitmaps;
		private Paint fillPaint;
		private Paint[] hueFilterPaints;
		private Paint fadePaint;
		private Rect blockRect;
		private GameView2 view;
		/**
		 * Multiplier badge resources indexed by multiplier value; only 2 to 5 have an image.
		 */
		private final int[] badgeResIds;
		
		BlockLayer() {
			this.view = GameView2.this;
			final int[] resIds = new int[6];
			resIds[2] = org.belrarel.android.puzzlebloxlite.R.drawable.block_2x;
			resIds[3] = org.belrarel.android.puzzlebloxlite.R.drawable.block_3x;
			resIds[4] = org.belrarel.android.puzzlebloxlite.R.drawable.block_4x;
			resIds[5] = org.belrarel.android.puzzlebloxlite.R.drawable.block_5x;
			this.badgeResIds = resIds;
		}
		
		/**
		 * Renders each theme block drawable once into a bitmap one scaled cell wide, in
		 * bitmapConfig, so drawing needs only blits. A zero resource id yields a transparent
		 * bitmap. At scale 1.875 each bitmap is 60 × 60.
		 */
		@Override
		public final void onSizeChanged(final int width, final int height) {
			if (width > 0 && height > 0) {
				final int blockWidth = (int)(Block.DEFAULT_GRID.x * this.view.scale);
				final int blockHeight = (int)(Block.DEFAULT_GRID.x * this.view.scale);
				if (this.blockBitmaps != null) {
					for (final Bitmap bitmap : this.blockBitmaps) {
						bitmap.recycle();
					}
				}
				final int length = this.view.theme.blockResIds.length;
				this.blockBitmaps = new Bitmap[length];
				final Bitmap scratch = Bitmap.createBitmap(blockWidth, blockHeight, this.view.bitmapConfig);
				final Rect padding = new Rect();
				for (int i = 0; i < length; ++i) {
					Drawable drawable;
					if (this.view.theme.blockResIds[i] != 0) {
						final BitmapFactory.Options bitmapOptions = this.view.createBitmapOptions();
						final Bitmap decoded = BitmapFactory.decodeResource(this.view.theme.resources, this.view.theme.blockResIds[i], bitmapOptions);
						final byte[] ninePatchChunk = decoded.getNinePatchChunk();
						// Nine-patch resources stretch by their chunk, while plain bitmaps scale
						// as a whole.
						if (ninePatchChunk != null) {
							drawable = new NinePatchDrawable(this.view.context.getResources(), decoded, ninePatchChunk, padding, null);
						}
						else {
							drawable = new BitmapDrawable(this.view.context.getResources(), decoded);
						}
					}
					else {
						drawable = null;
					}
					// scratch is cleared and reused for each type, and each result is an immutable
					// copy, so scratch can be recycled at the end.
					scratch.eraseColor(0);
					if (drawable != null) {
						final Canvas canvas = new Canvas(scratch);
						drawable.setFilterBitmap(true);
						drawable.setBounds(0, 0, blockWidth, blockHeight);
						drawable.setAlpha(255);
						drawable.setFilterBitmap(true);
						drawable.setDither(true);
						drawable.draw(canvas);
					}
					this.blockBitmaps[i] = scratch.copy(this.view.bitmapConfig, false);
				}
				this.blockRect = new Rect(0, 0, blockWidth, blockHeight);
				this.countBadgeBitmaps = new Bitmap[this.badgeResIds.length];
				final Resources resources = this.view.context.getResources();
				for (int j = 0; j < this.badgeResIds.length; ++j) {
					if (this.badgeResIds[j] != 0) {
						this.countBadgeBitmaps[j] = BitmapFactory.decodeResource(resources, this.badgeResIds[j]);
					}
					else {
						this.countBadgeBitmaps[j] = null;
					}
				}
				scratch.recycle();
			}
		}
		
		/**
		 * Positions are in board units; the canvas is moved to the board origin and each position
		 * is multiplied by scale.
		 */
		@Override
		public final void draw(final Canvas canvas, final long time) {
			final int width = Block.DEFAULT_GRID.x;
			final int height = Block.DEFAULT_GRID.y;
			final int halfWidth = width >> 1;
			final int halfHeight = height >> 1;
			canvas.translate((float)this.view.offsetX, (float)this.view.offsetY);
			final ArrayList<Block> blocks = this.view.blocks;
			final Bitmap[] blockBitmaps = this.blockBitmaps;
			final int size = blocks.size();
			for (int i = 0; i < size; ++i) {
				final Block block = blocks.get(i);
				if (block.state != -4) {
					int alpha;
					// Fade-in in state 2 and fade-out in state -3 follow the 50 ms timer; a state
					// 2 timer of 25 gives alpha 127, and a state -3 timer of 10 gives 51.
					if (block.state == 2) {
						alpha = (50 - block.timer) * 255 / 50;
					}
					else if (block.state == -3) {
						alpha = block.timer * 255 / 50;
					}
					else {
						alpha = 255;
					}
					final IntPoint position = block.position;
					final IntPoint velocity = block.velocity;
					final int type = block.type;
					Paint paint;
					if (alpha < 255) {
						paint = this.fadePaint;
						paint.setAlpha(alpha);
					}
					else if (block.type == 7) {
						paint = this.hueFilterPaints[block.animFrame];
					}
					else {
						paint = null;
					}
					// With speedX 50 and speedY 0, the width scales by 1 + 50/50 = 2 and the
					// height by 1 - 50/200 = 0.75, centred on the block. Applies only with
					// hqEnabled and while the block's timer is running.
					if (this.view.settings.hqEnabled && block.timer > 0) {
						// squash and stretch moving blocks by their speed
						final float speedX = Math.abs(velocity.x);
						final float speedY = Math.abs(velocity.y);
						final RectF rectF = new RectF(this.blockRect);
						rectF.inset((this.blockRect.width() - (1.0f + speedX / 50.0f - speedY / 200.0f) * this.blockRect.width()) / 2.0f, (this.blockRect.height() - (speedY / 50.0f + 1.0f - speedX / 200.0f) * this.blockRect.height()) / 2.0f);
						rectF.offset(position.x * this.view.scale, position.y * this.view.scale);
						canvas.drawBitmap(blockBitmaps[type], this.blockRect, rectF, paint);
					}
					else {
						canvas.drawBitmap(blockBitmaps[type], (int)(position.x * this.view.scale), (int)(position.y * this.view.scale), paint);
					}
					// The badge is drawn near the block's centre, shifted by a fixed amount scaled
					// by density.
					if (block.multiplier > 1) {
						canvas.drawBitmap(this.countBadgeBitmaps[block.multiplier], (position.x + halfWidth) * this.view.scale - 13.0f * this.view.density, (position.y + halfHeight) * this.view.scale - 7.0f * this.view.density, null);
					}
				}
			}
			// Difficulty 6 shows the queued respawn values in a row 1.25 cells above the board.
			if (this.view.gameState.difficulty == 6) {
				final int[] row = this.view.level.respawnRow;
				final int length = row.length;
				final float rowY = -(height * this.view.scale * 1.25f);
				for (int j = 0; j < length; ++j) {
					final Integer value = row[j];
					if (value != null) {
						canvas.drawBitmap(blockBitmaps[LevelConfig.ColorRgb.typeOf(value.intValue())], j * width * this.view.scale, rowY, null);
					}
				}
			}
			// Debug markers at level 3: a resting block gets a cross, plus a square when it is on
			// its cell, and its group size. Velocity lines are drawn in red and drag paths in
			// yellow.
			if (AppConstants.statsDisabled && this.view.debugLevel > 2) {
				final int quarterWidth = width >> 2;
				final int quarterHeight = height >> 2;
				canvas.save();
				canvas.scale(this.view.scale, this.view.scale);
				final Paint debugPaint = new Paint();
				debugPaint.setColor(Color.RED);
				debugPaint.setStyle(Paint.Style.STROKE);
				debugPaint.setStrokeWidth(2.0f);
				for (int k = 0; k < size; ++k) {
					final Block block = blocks.get(k);
					if (block.state == 0) {
						if (block.timer == 0) {
							debugPaint.setColor(Color.BLACK);
							debugPaint.setStrokeWidth(1.0f);
							debugPaint.setStyle(Paint.Style.STROKE);
							canvas.drawLine((float)(block.position.x + quarterWidth), (float)(block.position.y + quarterHeight), (float)(block.position.x + halfWidth + quarterWidth), (float)(block.position.y + halfHeight + quarterHeight), debugPaint);
							canvas.drawLine((float)(block.position.x + quarterWidth), (float)(block.position.y + halfHeight + quarterHeight), (float)(block.position.x + halfWidth + quarterWidth), (float)(block.position.y + quarterHeight), debugPaint);
							final int cellX = block.cell.x << 5;
							final int cellY = block.cell.y << 5;
							if (block.position.x == cellX && block.position.y == cellY) {
								canvas.drawRect((float)(cellX + quarterWidth), (float)(cellY + quarterHeight), (float)(cellX + halfWidth + quarterWidth), (float)(cellY + halfHeight + quarterHeight), debugPaint);
							}
							debugPaint.setStyle(Paint.Style.FILL);
							debugPaint.setColor(Color.BLACK);
							canvas.drawRect((float)block.position.x, (float)block.position.y, (float)(block.position.x + 10), (float)(block.position.y + 10), debugPaint);
							debugPaint.setColor(Color.WHITE);
							debugPaint.setTextSize(8.0f);
							debugPaint.setTextAlign(Paint.Align.CENTER);
							final String value = String.valueOf(block.groupSize);
							canvas.drawText(value, 0, value.length(), (float)(block.position.x + 5), (float)(block.position.y + 9), debugPaint);
						}
						debugPaint.setColor(Color.RED);
						debugPaint.setStrokeWidth(2.0f);
						debugPaint.setStyle(Paint.Style.STROKE);
						canvas.drawLine((float)(block.position.x + halfWidth), (float)(block.position.y + halfHeight), (float)(block.position.x + halfWidth + block.velocity.x), (float)(block.position.y + halfHeight + block.velocity.y), debugPaint);
					}
					else if (block.state == 1) {
						debugPaint.setColor(Color.YELLOW);
						debugPaint.setStrokeWidth(2.0f);
						debugPaint.setStyle(Paint.Style.STROKE);
						canvas.drawLine((float)(block.position.x + halfWidth), (float)(block.position.y + halfHeight), (float)(block.dragTarget.x + halfWidth), (float)(block.dragTarget.y + halfHeight), debugPaint);
						if (this.view.debugLevel > 2) {
							canvas.drawRect((float)(block.dragCell.x << 5), (float)(block.dragCell.y << 5), (float)((block.dragCell.x << 5) + width), (float)((block.dragCell.y << 5) + height), debugPaint);
						}
					}
				}
				canvas.restore();
			}
			// Emitters apply the offset and scale themselves, so they draw after the translation
			// has been undone.
			canvas.translate((float)(-this.view.offsetX), (float)(-this.view.offsetY));
			this.view.explosionEmitter.setOrigin(this.view.offsetX, this.view.offsetY);
			this.view.explosionEmitter.setScale(this.view.scale, this.view.scale);
			this.view.explosionEmitter.draw(canvas);
			this.view.debrisEmitter.setOrigin(this.view.offsetX, this.view.offsetY);
			this.view.debrisEmitter.setScale(this.view.scale, this.view.scale);
			this.view.debrisEmitter.draw(canvas);
			this.view.floatingText.setOrigin(this.view.offsetX, this.view.offsetY);
			this.view.floatingText.setScale(this.view.scale, this.view.scale);
			this.view.floatingText.draw(canvas);
			this.view.sparkleEmitter.setOrigin(this.view.offsetX, this.view.offsetY);
			this.view.sparkleEmitter.setScale(this.view.scale, this.view.scale);
			this.view.sparkleEmitter.draw(canvas);
		}
		
		/**
		 * Twelve paints rotate hue in 30 degree steps (i × 360 / 12) for the animated type 7
		 * block.
		 */
		@Override
		public final void attachHolder(final SurfaceHolder surfaceHolder) {
			this.fillPaint = new Paint();
			this.fillPaint.setStyle(Paint.Style.FILL);
			this.fillPaint.setColor(Color.BLACK);
			this.fadePaint = new Paint();
			this.hueFilterPaints = new Paint[12];
			final ColorMatrixBuilder colorMatrix = new ColorMatrixBuilder();
			for (int i = 0; i < 12; ++i) {
				final float hue = i * 360 / 12;
				colorMatrix.reset();
				colorMatrix.setHueRotation(hue);
				this.hueFilterPaints[i] = new Paint();
				this.hueFilterPaints[i].setColorFilter(colorMatrix.toColorFilter());
			}
		}
	}
	
	/**
	 * Shows a centred, waving banner for the current state, built from per-character bitmaps
	 * cached in glyphCache.
	 */
	private final class StateLayer implements Layer
	{
		private int textPadding;
		private float textSize;
		private float waveAmplitude;
		private Paint shadowPaint;
		private Paint gradientPaint;
		private Paint outlinePaint;
		private GameView2 view;
		/**
		 * Random phase for each character position, repeating every 50 characters.
		 */
		private final double[] waveOffsets;
		private final SparseArray<Bitmap> glyphCache;
		/**
		 * State the banner was built for; a change rebuilds the lines and glyphs.
		 */
		private int lastState;
		private String[] lines;
		private Rect[] lineBounds;
		
		public StateLayer() {
			this.view = GameView2.this;
			this.waveOffsets = new double[50];
			this.glyphCache = new SparseArray<>();
			this.lastState = -1;
			this.lines = null;
			this.lineBounds = null;
		}
		
		private String[] getLines(final int stringResId) {
			return this.view.context.getString(stringResId).split("\n");
		}
		
		@Override
		public final void onSizeChanged(final int width, final int height) {
		}
		
		@Override
		public final void draw(final Canvas canvas, final long time) {
			if (this.view.gameState.state != this.lastState) {
				this.lastState = this.view.gameState.state;
				this.lines = null;
				this.lineBounds = null;
				if (this.glyphCache != null && this.lines != null) {
					for (int length = this.lines.length, i = 0; i < length; ++i) {
						final String line = this.lines[i];
						for (int lineLength = line.length(), j = 0; j < lineLength; ++j) {
							this.glyphCache.get(line.charAt(j)).recycle();
						}
					}
					this.glyphCache.clear();
					System.gc();
				}
				// Each state picks its text. In difficulties 6 and 7, states 5 and 6 choose by
				// total plus level score thresholds, and states without a case show no banner.
				switch (this.view.gameState.state) {
					case 1: {
						this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_timeup);
						break;
					}
					case 2: {
						this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_paused);
						break;
					}
					case 3: {
						this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_ready);
						break;
					}
					case 5:
					case 6: {
						if (this.view.gameState.difficulty != 6 && this.view.gameState.difficulty != 7) {
							this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_solved);
							break;
						}
						final long score = this.view.gameState.totalScore + this.view.gameState.levelScore;
						if (score >= 50000000L) {
							this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_finished_arcade5);
							break;
						}
						if (score >= 25000000L) {
							this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_finished_arcade5);
							break;
						}
						if (score >= 15000000L) {
							this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_finished_arcade5);
							break;
						}
						if (score >= 10000000L) {
							this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_finished_arcade5);
							break;
						}
						if (score >= 7500000L) {
							this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_finished_arcade5);
							break;
						}
						if (score >= 5000000L) {
							this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_finished_arcade4);
							break;
						}
						if (score >= 2500000L) {
							this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_finished_arcade3);
							break;
						}
						if (score >= 1000000L) {
							this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_finished_arcade2);
							break;
						}
						this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_finished_arcade1);
						break;
					}
					case 7: {
						this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_failed);
						break;
					}
					case 8: {
						this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_gameover);
						break;
					}
					case 9: {
						this.lines = this.getLines(org.belrarel.android.puzzlebloxlite.R.string.gamestate_gamecompleted);
						break;
					}
				}
				if (this.lines != null) {
					// render each character once into a cached bitmap
					final int lineCount = this.lines.length;
					final Rect rect = new Rect();
					this.lineBounds = new Rect[lineCount];
					for (int k = 0; k < lineCount; ++k) {
						final String line = this.lines[k];
						final int lineLength = line.length();
						this.gradientPaint.getTextBounds(line, 0, lineLength, rect);
						final int height = rect.height();
						this.lineBounds[k] = new Rect(0, 0, 0, height);
						final float[] widths = new float[1];
						for (int l = 0; l < lineLength; ++l) {
							this.gradientPaint.getTextWidths(line, l, l + 1, widths);
							final Rect bounds = this.lineBounds[k];
							bounds.right = (int)(bounds.right + widths[0]);
							final char character = line.charAt(l);
							if (this.glyphCache.get(character) == null) {
								// Each glyph bitmap adds padding on both sides plus 4 px for the
								// shadow, which is drawn 4 px down and right beneath the black
								// outline and the gradient fill.
								final Bitmap bitmap = Bitmap.createBitmap((int)widths[0] + this.textPadding * 2 + 4, this.textPadding * 2 + height + 4, this.view.bitmapConfig);
								final Canvas glyphCanvas = new Canvas(bitmap);
								glyphCanvas.drawText(line, l, l + 1, this.textPadding + 4, this.textPadding + height + 4, this.shadowPaint);
								glyphCanvas.drawText(line, l, l + 1, this.textPadding, this.textPadding + height, this.outlinePaint);
								glyphCanvas.drawText(line, l, l + 1, this.textPadding, this.textPadding + height, this.gradientPaint);
								this.glyphCache.put(character, bitmap.copy(this.view.bitmapConfig, false));
								bitmap.recycle();
							}
						}
					}
				}
			}
			if (this.lines != null) {
				final float centerX = this.view.viewWidth / 2.0f;
				final float centerY = this.view.viewHeight / 2.0f;
				final String[] lines = this.lines;
				final Rect[] lineBounds = this.lineBounds;
				// Only the low 24 bits of the time are used, so the float phase keeps its
				// precision; the phase advances 10 radians per second.
				final float phase = (0xFFFFFFL & time) / 100.0f;
				int index = 0;
				final int lineCount = lines.length;
				for (int n = 0; n < lineCount; ++n) {
					final Rect bounds = lineBounds[n];
					final int lineLength = lines[n].length();
					final float lineWidth = bounds.width();
					final float lineHeight = bounds.height();
					// Lines stack around the view centre: glyphY is centreY − lineCount ×
					// lineHeight / 2 + n × lineHeight, and each line starts half its width left of
					// centre.
					float glyphX = centerX - lineWidth / 2.0f - this.textPadding;
					final float glyphY = lineHeight * n + (centerY - lineCount * lineHeight / 2.0f);
					final String line = this.lines[n];
					for (int m = 0; m < lineLength; ++m) {
						final Bitmap bitmap = this.glyphCache.get(line.charAt(m));
						// Each character bobs by up to waveAmplitude, with a phase taken from its
						// running index across all lines.
						canvas.drawBitmap(bitmap, glyphX, (int)(Math.sin(this.waveOffsets[index % this.waveOffsets.length] + phase) * this.waveAmplitude) + glyphY, null);
						// Advances by the glyph bitmap's width minus the padding and shadow
						// margin, which is the character's measured width truncated to int.
						glyphX = bitmap.getWidth() - this.textPadding * 2 - 4 + glyphX;
						++index;
					}
				}
				canvas.drawBitmap(this.view.logoBitmap, 10.0f, (float)(this.view.hudHeight + 10), null);
			}
		}
		
		/**
		 * Sizes scale with density: text is 60 × density, padding 4 × density and the wave 5 ×
		 * density. The fixed seed gives the same wave offsets on every call.
		 */
		@Override
		public final void attachHolder(final SurfaceHolder surfaceHolder) {
			this.textPadding = (int)(this.view.density * 4.0f);
			this.textSize = 60.0f * this.view.density;
			this.waveAmplitude = 5.0f * this.view.density;
			this.shadowPaint = new Paint();
			this.shadowPaint.setStyle(Paint.Style.FILL);
			this.shadowPaint.setColor(1711276032);
			this.shadowPaint.setTextSize(this.textSize);
			this.shadowPaint.setTextAlign(Paint.Align.LEFT);
			this.shadowPaint.setAntiAlias(true);
			this.shadowPaint.setTypeface(this.view.font);
			this.gradientPaint = new Paint();
			this.gradientPaint.setStyle(Paint.Style.FILL);
			this.gradientPaint.setShader(new LinearGradient(0.0f, -10.0f, 0.0f, 1.5f * this.textSize, new int[] { Color.GREEN, Color.YELLOW, Color.RED, Color.MAGENTA }, null, Shader.TileMode.REPEAT));
			this.gradientPaint.setTextSize(this.textSize);
			this.gradientPaint.setTextAlign(Paint.Align.LEFT);
			this.gradientPaint.setAntiAlias(true);
			this.gradientPaint.setTypeface(this.view.font);
			this.outlinePaint = new Paint();
			this.outlinePaint.setStyle(Paint.Style.STROKE);
			this.outlinePaint.setStrokeWidth(4.0f);
			this.outlinePaint.setColor(Color.BLACK);
			this.outlinePaint.setTextSize(this.textSize);
			this.outlinePaint.setTextAlign(Paint.Align.LEFT);
			this.outlinePaint.setAntiAlias(true);
			this.outlinePaint.setTypeface(this.view.font);
			final Random random = new Random(124267L);
			for (int i = 0; i < this.waveOffsets.length; ++i) {
				this.waveOffsets[i] = random.nextDouble() * this.waveAmplitude;
			}
		}
	}
	
	/**
	 * Draws the HUD strip, with level and moves on the top line and time and score on the bottom,
	 * into an off-screen buffer as tall as the HUD.
	 */
	private final class InfoLayer implements Layer
	{
		private int topY;
		private int bottomY;
		private int sideMargin;
		private Paint labelPaint;
		private Paint timerPaint;
		private GameView2 view;
		private long lastDrawTime;
		private boolean blinkOn;
		private Bitmap buffer;
		private Canvas bufferCanvas;
		private final String levelText;
		private final String movesText;
		private final String movesLeftText;
		private final String noBonusText;
		private final StringBuilder textBuilder;
		private final char[] digitBuffer;
		
		public InfoLayer() {
			this.view = GameView2.this;
			this.lastDrawTime = 0L;
			this.blinkOn = false;
			this.buffer = null;
			this.bufferCanvas = null;
			final Resources resources = GameView2.this.context.getResources();
			this.levelText = resources.getString(org.belrarel.android.puzzlebloxlite.R.string.info_level);
			this.movesText = resources.getString(org.belrarel.android.puzzlebloxlite.R.string.info_moves);
			this.movesLeftText = resources.getString(org.belrarel.android.puzzlebloxlite.R.string.info_movesleft);
			this.noBonusText = resources.getString(org.belrarel.android.puzzlebloxlite.R.string.info_nobonus);
			this.textBuilder = new StringBuilder(32);
			this.digitBuffer = new char[16];
		}
		
		/**
		 * Recreates the buffer and paints for the new width. The colours come from view.theme, so
		 * a theme must already be loaded. Setting lastDrawTime to 0 forces a redraw on the next
		 * frame.
		 */
		@Override
		public final void onSizeChanged(final int width, final int height) {
			if (width > 0 && height > 0) {
				if (this.buffer != null) {
					this.buffer.recycle();
				}
				this.buffer = Bitmap.createBitmap(width, this.view.hudHeight, this.view.bitmapConfig);
				this.topY = (int)(28.0f * this.view.density);
				this.bottomY = (int)(55.0f * this.view.density);
				this.sideMargin = (int)(10.0f * this.view.density);
				this.labelPaint = new Paint();
				this.labelPaint.setStyle(Paint.Style.FILL);
				this.labelPaint.setShader(new LinearGradient(0.0f, this.view.density * 5.0f, 0.0f, this.view.density * 40.0f, new int[] { this.view.theme.baseColor1, this.view.theme.baseColor2 }, null, Shader.TileMode.REPEAT));
				this.labelPaint.setTextSize(30.0f * this.view.density);
				this.labelPaint.setAntiAlias(true);
				this.labelPaint.setTypeface(this.view.font);
				this.timerPaint = new Paint();
				this.timerPaint.setStyle(Paint.Style.FILL);
				this.timerPaint.setShader(new LinearGradient(0.0f, this.view.density * 5.0f, 0.0f, this.view.density * 65.0f, new int[] { this.view.theme.baseColor1, this.view.theme.baseColor2 }, null, Shader.TileMode.REPEAT));
				this.timerPaint.setTextSize(35.0f * this.view.density);
				this.timerPaint.setAntiAlias(true);
				this.timerPaint.setTypeface(this.view.font);
				this.bufferCanvas = new Canvas(this.buffer);
				this.lastDrawTime = 0L;
			}
		}
		
		@Override
		public final void draw(final Canvas canvas, final long now) {
			// while playing, the header is redrawn at most every 250 ms
			if (this.view.gameState.state != 4 || now - this.lastDrawTime >= 250L) {
				final Canvas bufferCanvas = this.bufferCanvas;
				this.buffer.eraseColor(0);
				final StringBuilder textBuilder = this.textBuilder;
				// Difficulty 7 shows no level number.
				if (this.view.gameState.difficulty != 7) {
					final int digits = MathUtil.digitCount(this.view.level.levelNumber);
					textBuilder.delete(0, this.textBuilder.length());
					MathUtil.writeDigits(this.view.level.levelNumber, digits, this.digitBuffer);
					textBuilder.append(this.levelText).append(" ").append(this.digitBuffer, 0, digits);
					this.labelPaint.setTextAlign(Paint.Align.LEFT);
					bufferCanvas.drawText(textBuilder, 0, textBuilder.length(), this.sideMargin, this.topY, this.labelPaint);
				}
				textBuilder.delete(0, this.textBuilder.length());
				// With a move limit the remaining moves are shown, never below 0; otherwise the
				// number of moves made is shown.
				if (this.view.level.maxMoves > 0) {
					final int movesLeft = Math.max(this.view.level.maxMoves - this.view.gameState.moves, 0);
					final int digits = MathUtil.digitCount(movesLeft);
					MathUtil.writeDigits(movesLeft, digits, this.digitBuffer);
					textBuilder.append(this.movesLeftText).append(" ").append(this.digitBuffer, 0, digits);
				}
				else {
					final int digits = MathUtil.digitCount(this.view.gameState.moves);
					MathUtil.writeDigits(this.view.gameState.moves, digits, this.digitBuffer);
					textBuilder.append(this.movesText).append(" ").append(this.digitBuffer, 0, digits);
				}
				this.labelPaint.setTextAlign(Paint.Align.RIGHT);
				bufferCanvas.drawText(textBuilder, 0, textBuilder.length(), this.view.viewWidth - this.sideMargin, this.topY, this.labelPaint);
				textBuilder.delete(0, this.textBuilder.length());
				long time = this.view.gameState.currentTime;
				final long timeLimit = this.view.level.timeLimit;
				// With a time limit the clock counts down, otherwise it counts up; a limit of
				// 60000 at 45500 ms shows 00:14.
				if (timeLimit > 0L) {
					time = timeLimit - time;
				}
				final long seconds = ((time < 0L) ? 0L : time) / 1000L;
				boolean hidden;
				// In the last 10 s of play the time blinks, toggling on each redraw, which is
				// every 250 ms.
				if (this.view.gameState.state == 4 && timeLimit > 0L && seconds > 0L && seconds <= 10L) {
					hidden = !this.blinkOn;
					this.blinkOn = hidden;
				}
				else {
					hidden = false;
				}
				if (!hidden && (this.view.level.timeLimit > 0L || this.view.gameState.difficulty == 7)) {
					// Once the time has passed without failing the level, the no-bonus text
					// replaces the clock.
					if (this.view.timeExpired && !this.view.level.failOnTimeExpire) {
						this.timerPaint.setTextAlign(Paint.Align.LEFT);
						bufferCanvas.drawText(this.noBonusText, (float)this.sideMargin, (float)this.bottomY, this.timerPaint);
					}
					else {
						// Adding 48 turns 0 to 9 into digit characters; 125 s prints as 02:05.
						final int minutes = (int)(seconds / 60L);
						final long secondsOfMinute = seconds % 60L;
						textBuilder.append((char)(minutes / 10 + 48)).append((char)(minutes % 10 + 48)).append(":").append((char)(secondsOfMinute / 10L + 48L)).append((char)(secondsOfMinute % 10L + 48L));
						this.timerPaint.setTextAlign(Paint.Align.LEFT);
						bufferCanvas.drawText(textBuilder, 0, textBuilder.length(), this.sideMargin, this.bottomY, this.timerPaint);
					}
				}
				// The score shown is the total plus the current level's score.
				final long score = this.view.gameState.totalScore + this.view.gameState.levelScore;
				final int digits = MathUtil.digitCount(score);
				MathUtil.writeDigits(score, digits, this.digitBuffer);
				textBuilder.delete(0, this.textBuilder.length());
				textBuilder.append(this.digitBuffer, 0, digits);
				this.timerPaint.setTextAlign(Paint.Align.RIGHT);
				bufferCanvas.drawText(textBuilder, 0, textBuilder.length(), this.view.viewWidth - this.sideMargin, this.bottomY, this.timerPaint);
				this.lastDrawTime = now;
			}
			canvas.drawBitmap(this.buffer, 0.0f, 0.0f, null);
		}
		
		@Override
		public final void attachHolder(final SurfaceHolder surfaceHolder) {
		}
	}
}
