/*
 * Holds the counters, scores, timers and working points of a running game, mostly public and
 * starting at the values below; nothing in the class itself updates them.
 */
package com.game.model;

import com.game.core.geom.FloatPoint;
import com.game.core.geom.IntPoint;

public final class GameState {
	public int state = 0;
	public long safeTimer = 0;
	public long totalScore = 0;
	public long totalTime = 0;
	public long levelScore = 0;
	public int levelsInARow = 0;

	public float speed = 5.0f;

	public int difficulty = 2;

	public long currentTime = 0;
	public long bonusTime = 0;

	public int moves = 0;
	public int totalMoves = 0;

	public int credits = -1;

	public final IntPoint fallStep = new IntPoint();
	public final IntPoint segmentOrigin = new IntPoint();
	public final IntPoint segmentEnd = new IntPoint();
	private FloatPoint velocity = new FloatPoint();
	public final IntPoint clipped = new IntPoint();

	public final IntPoint edge = new IntPoint();

}
