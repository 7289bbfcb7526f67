/*
 * Holds one block on the game board: pixel position, tile cell, velocity, scoring and animation
 * state. A block is built from a tile position, or rebuilt from a ValueMap written by toValueMap,
 * which uses the same key names so the two round-trip. Bounds are recomputed from position, and
 * the drag points are never written or read.
 */
package com.game.model;

import com.game.core.geom.IntPoint;
import com.dalvarel.ValueMap;

public final class Block {
	/**
	 * HALF_GRID works out to (16, 16).
	 */
	public static final IntPoint DEFAULT_GRID = new IntPoint(32, 32);
	public static final IntPoint HALF_GRID = new IntPoint(DEFAULT_GRID.x / 2, DEFAULT_GRID.y / 2);

	// pixel position on board, a multiple of DEFAULT_GRID when created from a tile position
	public final IntPoint position = new IntPoint();
	// absolute tile position in field
	public final IntPoint cell = new IntPoint();
	public final IntPoint velocity = new IntPoint();
	
	// not serialized
	public final IntPoint boundsMin = new IntPoint();
	public final IntPoint boundsMax = new IntPoint();
	public final IntPoint dragTarget = new IntPoint();
	public final IntPoint dragCell = new IntPoint();
	
	// serialized
	public int points = 100;
	public int multiplier = 1;
	public int state = 0;
	public int timer = 50;
	public int type = 0;
	public int groupSize = -1;
	public boolean special = false;
	// animation state
	public int animFrame = 0;
	public int animFrameCount = 0;
	public int animFrameDelay = 0;
	public int animTimer = 0;
	
	public Block() {
	}
	
	/**
	 * Sets the pixel position to the cell times the grid, so cell (2, 3) gives (64, 96); the
	 * bounds then come from that position and one grid size.
	 */
	public Block(int style,int absX,int absY){
		this.type = style;
		this.cell.x = absX;
		this.cell.y = absY;
		this.position.x = absX * DEFAULT_GRID.x;
		this.position.y = absY * DEFAULT_GRID.y;
		this.boundsMin.subtract(this.position, DEFAULT_GRID);
		this.boundsMax.add(this.position, DEFAULT_GRID);
	}
	
	/**
	 * Every key must be present, because getInt on a missing key throws. Stored names differ from
	 * field names: absPosition fills cell and neighbors fills groupSize.
	 */
	public Block(ValueMap map){
		position.fromArray(map.getIntArray("position"));
		cell.fromArray(map.getIntArray("absPosition"));
		velocity.fromArray(map.getIntArray("acceleration"));

		state = map.getInt("state");
		points = map.getInt("score");
		multiplier = map.getInt("multiplicator");
		timer = map.getInt("stateTimer");
		type = map.getInt("style");
		groupSize = map.getInt("neighbors");

		animFrame = map.getInt("animationStep");
		animFrameCount = map.getInt("animationCount");
		animFrameDelay = map.getInt("animationFrameStep");
		animTimer = map.getInt("animationTimer");
		special = map.getBoolean("isStarBlox");

		boundsMin.subtract(position, DEFAULT_GRID);
		boundsMax.add(position, DEFAULT_GRID);
	}
	
	/**
	 * A new block starts with timer 50, so it stays inactive until timer reaches 0 while state is
	 * still 0.
	 */
	public final boolean isActive() {
		return state == 0 && timer == 0;
	}
	
	/**
	 * Keys here must match those the ValueMap constructor reads; renaming one breaks loading of
	 * saved blocks.
	 */
	public final ValueMap toValueMap() {
		ValueMap map = new ValueMap();
		map.putIntArray("position", position.toArray());
		map.putIntArray("absPosition", cell.toArray());
		map.putIntArray("acceleration", velocity.toArray());
		map.putInt("score", points);
		map.putInt("multiplicator", multiplier);
		map.putInt("state", state);
		map.putInt("stateTimer", timer);
		map.putInt("style", type);
		map.putInt("neighbors", groupSize);
		map.putInt("animationStep", animFrame);
		map.putInt("animationCount", animFrameCount);
		map.putInt("animationFrameStep", animFrameDelay);
		map.putInt("animationTimer", animTimer);
		map.putBoolean("isStarBlox", special);
		return map;
	}
	
	@Override
	public final String toString() {
		return toValueMap().toString();
	}	
}
