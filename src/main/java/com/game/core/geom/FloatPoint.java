package com.game.core.geom;

import java.io.Serializable;

/**
 * A mutable point with float coordinates.
 */
public final class FloatPoint implements Serializable, Cloneable {

  //Constants
  private static FloatPoint ZERO = new FloatPoint(0, 0);
  /**
   * Infinite coordinates lie below and above any finite point.
   */
  private static FloatPoint MIN_VALUE = new FloatPoint(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
  private static FloatPoint MAX_VALUE = new FloatPoint(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
  private static FloatPoint UNIT_X = new FloatPoint(1, 0);
  private static FloatPoint UNIT_Y = new FloatPoint(0, 1);
  private static FloatPoint UNIT_XY = new FloatPoint(1, 1);

  //Variables
  public float x;
  public float y;

  /**
   * The two-argument constructor is private, so other classes start here and then call set().
   */
  public FloatPoint() {
  	this.x = 0f;
  	this.y = 0f;
  }

	/**
	 * Build a Point with two values.
	 *
	 * @param x The distance from local origin in the x plane.
	 * @param y The distance from local origin in the y plane.
	 */
	private FloatPoint(float x, float y) {
	    this.x = x;
	    this.y = y;
	}

	public final FloatPoint set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		FloatPoint returnValue = (FloatPoint)super.clone();
		returnValue.set(this.x, this.y);
		return returnValue;
	}
	@Override
	public final boolean equals(Object peer) {
		if(this == peer) return true;
		if(!(peer instanceof FloatPoint)) return false;
		// Uses float ==, so 0.0f and -0.0f compare equal, and a point with a NaN coordinate equals
		// only itself.
		return this.x == ((FloatPoint)peer).x && this.y == ((FloatPoint)peer).y;
	}
	@Override
	public final int hashCode() {
		// Adding 0f turns -0.0f into 0.0f, so points that equals counts equal hash alike.
		return 31 * Float.floatToIntBits(this.x + 0f) + Float.floatToIntBits(this.y + 0f);
	}
	@Override
	public final String toString()
	{
		return "(" + String.valueOf(x) + "," + String.valueOf(y) + ")";
	}

}
