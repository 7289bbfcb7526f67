package com.game.model;

import com.game.core.geom.FloatPoint;
import com.game.core.geom.IntPoint;

public class Scene {

	public final void configure(int width, int height, int tileWidth, int tileHeight, long time) {
		boardSize.set(width, height);
		scale.set(1f, 1f);
		tileSize.set(tileWidth, tileHeight);
		lastUpdate = time;
	}

	public long lastUpdate;
	public final IntPoint boardSize = new IntPoint();
	public final IntPoint tileSize = new IntPoint();
	public final FloatPoint scale = new FloatPoint();
}
