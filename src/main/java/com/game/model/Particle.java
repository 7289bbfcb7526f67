/*
 * Holds one particle's state. configure sets position, velocity and remaining life on the same
 * point objects and resets scale to 1.
 */
package com.game.model;

import com.game.core.geom.FloatPoint;
import com.game.core.geom.IntPoint;

public class Particle {

	public final void configure(int x, int y, int velocityX, int velocityY, long life) {
		position.set(x, y);
		scale.set(1f, 1f);
		velocity.set(velocityX, velocityY);
		this.life = life;
	}

	public long life;
	public final IntPoint position = new IntPoint();
	public final IntPoint velocity = new IntPoint();
	public final FloatPoint scale = new FloatPoint();
}
