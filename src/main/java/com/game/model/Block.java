package com.game.model;

import com.game.core.geom.IntPoint;
import com.dalvarel.ValueMap;

public final class Block {
	public static final IntPoint DEFAULT_GRID = new IntPoint(32, 32);
	public static final IntPoint HALF_GRID = new IntPoint(DEFAULT_GRID.x / 2, DEFAULT_GRID.y / 2);

	// pixel position on board, a multiple of DEFAULT_GRID when created from a tile position
	public final IntPoint position = new IntPoint();
	// absolute tile position in field
	public final IntPoint absPosition = new IntPoint();
	public final IntPoint acceleration = new IntPoint();
	
	// not serialized
	public final IntPoint offset = new IntPoint();
	public final IntPoint targetPosition = new IntPoint();
	public final IntPoint startPosition = new IntPoint();
	public final IntPoint bounds = new IntPoint();
	
	// serialized
	public int score = 100;
	public int multiplicator = 1;
	public int state = 0;
	public int stateTimer = 50;
	public int style = 0;
	public int neighbors = -1;
	public boolean starBlox = false;
	// animation state
	public int animationStep = 0;
	public int animationCount = 0;
	public int animationFrameStep = 0;
	public int animationTimer = 0;
	
	public Block() {
	}
	
	public Block(int style,int absX,int absY){
		this.style = style;
		this.absPosition.x = absX;
		this.absPosition.y = absY;
		this.position.x = absX * DEFAULT_GRID.x;
		this.position.y = absY * DEFAULT_GRID.y;
		this.offset.setOffsetFrom(this.position, DEFAULT_GRID);
		this.targetPosition.setTargetFrom(this.position, DEFAULT_GRID);
	}
	
	public Block(ValueMap map){
		position.fromArray(map.getIntArray("position"));
		absPosition.fromArray(map.getIntArray("absPosition"));
		acceleration.fromArray(map.getIntArray("acceleration"));

		state = map.getInt("state");
		score = map.getInt("score");
		multiplicator = map.getInt("multiplicator");
		stateTimer = map.getInt("stateTimer");
		style = map.getInt("style");
		neighbors = map.getInt("neighbors");

		animationStep = map.getInt("animationStep");
		animationCount = map.getInt("animationCount");
		animationFrameStep = map.getInt("animationFrameStep");
		animationTimer = map.getInt("animationTimer");
		starBlox = map.getBoolean("isStarBlox");

		offset.setOffsetFrom(position, DEFAULT_GRID);
		targetPosition.setTargetFrom(position, DEFAULT_GRID);
	}
	
	public final boolean isIdle() {
		return state == 0 && stateTimer == 0;
	}
	
	public final ValueMap toValueMap() {
		ValueMap map = new ValueMap();
		map.putIntArray("position", position.toArray());
		map.putIntArray("absPosition", absPosition.toArray());
		map.putIntArray("acceleration", acceleration.toArray());
		map.putInt("score", score);
		map.putInt("multiplicator", multiplicator);
		map.putInt("state", state);
		map.putInt("stateTimer", stateTimer);
		map.putInt("style", style);
		map.putInt("neighbors", neighbors);
		map.putInt("animationStep", animationStep);
		map.putInt("animationCount", animationCount);
		map.putInt("animationFrameStep", animationFrameStep);
		map.putInt("animationTimer", animationTimer);
		map.putBoolean("isStarBlox", starBlox);
		return map;
	}
	
	@Override
	public final String toString() {
		return toValueMap().toString();
	}	
}
