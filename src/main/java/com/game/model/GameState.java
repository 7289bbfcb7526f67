package com.game.model;

import com.game.core.geom.FloatPoint;
import com.game.core.geom.IntPoint;

public final class GameState {
	public int level = 0;
	public long startTime = 0;
	public long elapsedTime = 0;
	public long lastTime = 0;
	public long pauseTime = 0;
	public int lives = 0;

	public float speed = 5.0f;

	public int maxCombo = 2;

	public long totalScore = 0;
	public long bestScore = 0;

	public int combo = 0;
	public int moves = 0;

	public int selectedIndex = -1;

	public final IntPoint blockGrid = new IntPoint();
	public final IntPoint spawnGrid = new IntPoint();
	public final IntPoint targetGrid = new IntPoint();
	private FloatPoint velocity = new FloatPoint();
	public final IntPoint fieldGrid = new IntPoint();

	public final IntPoint scratchGrid = new IntPoint();

}
