package com.game.core.geom;

import java.io.Serializable;

/**
 * An integer version of a Point.
 */
public final class IntPoint implements Serializable, Cloneable {

	/**
	 * A shared instance with writable public fields, so callers must treat it as read-only.
	 */
	public static final IntPoint ZERO = new IntPoint(0, 0);
	private static IntPoint UNIT_X = new IntPoint(1, 0);
	private static IntPoint UNIT_Y = new IntPoint(0, 1);
	private static IntPoint UNIT_XY = new IntPoint(1, 1);

	public int x;
	public int y;

	/**
	 * Build an IntPoint with coordinates of (0, 0)
	 */
	public IntPoint() {
		this.x = 0;
		this.y = 0;
	}

	/**
	 * Build an integer based point
	 *
	 * @param x The horizontal value
	 * @param y The vertical value
	 */
	public IntPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Set the values to (myX * scalar, myY * scalar), truncated to integers
	 * @param scalar The value to apply
	 * @return A pointer back to this
	 */
	public final IntPoint scale(double scalar) {
		// The cast truncates toward zero: (3,-3) scaled by 0.5 becomes (1,-1).
		this.x =  (int)(this.x * scalar);
		this.y = (int)(this.y * scalar);
		return this;
	}

	/**
	 * Set this to the supplied x and y
	 * @param x The horizontal value to set
	 * @param y The vertical value to set
	 * @return A pointer back to this
	 */
	public final IntPoint set(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	/**
	 * Copy the coordinates of another point into this
	 *
	 * @param initial The rhs value to copy from
	 * @return A pointer back to this
	 */
	public final IntPoint copyFrom(IntPoint initial) {
		this.x = initial.x;
		this.y = initial.y;
		return this;
	}

	/**
	 * Set this to the sum of lhs and rhs
	 * @param lhs The first addend
	 * @param rhs The second addend
	 * @return A pointer back to this
	 */
	public final IntPoint add(IntPoint lhs, IntPoint rhs) {
		// lhs or rhs may be this itself, because each coordinate is written only after both of its
		// inputs are read.
		this.x = lhs.x + rhs.x;
		this.y = lhs.y + rhs.y;
		return this;
	}

	/**
	 * Set this to the supplied values
	 * @param data An int array containing [0] = x and [1] = y
	 * @return A pointer back to this
	 */
	public final IntPoint fromArray(int[] data) {
		// Exactly two elements are required.
		if(data.length != 2) throw new IllegalArgumentException();
		this.x = data[0];
		this.y = data[1];
		return this;
	}

	/**
	 * Get this as an int array
	 * @return An array of this's values
	 */
	public final int[] toArray() {
		return new int[]{this.x, this.y};
	}

	/**
	 * Perform this += rhs, modifying this.
	 *
	 * @param rhs The value to add to self.
	 * @return A pointer back to this.
	 */
	public final IntPoint add(IntPoint rhs) {
		this.x += rhs.x;
		this.y += rhs.y;
		return this;
	}

	/**
	 * Set this to the difference of lhs and rhs
	 * @param lhs The minuend
	 * @param rhs The subtrahend
	 * @return A pointer back to this
	 */
	public final IntPoint subtract(IntPoint lhs, IntPoint rhs) {
		this.x = lhs.x - rhs.x;
		this.y = lhs.y - rhs.y;
		return this;
	}

	/**
	 * Average two points (by adding them together and multiplying by a half.
	 *
	 * @param lhs left hand side of the average
	 * @param rhs right hand side of the average
	 * @return a half way point between the two
	 */
	public final IntPoint average(IntPoint lhs, IntPoint rhs) {
		// Halves each coordinate in double before adding, then truncates toward zero: (0,0) and
		// (3,-3) give (1,-1).
		this.x = (int) ((lhs.x * 0.5) + (rhs.x * 0.5));
		this.y = (int) ((lhs.y * 0.5) + (rhs.y * 0.5));
		return this;
	}

	/**
	 * Tests whether this is next to a peer, Chebyshev distance is at most one
	 *
	 * @param peer the other point
	 * @return whether they are next to each other, or at very least touching at a corner
	 */
	public final boolean isAdjacent(IntPoint peer) {
		// The point itself and all eight neighbours, diagonals included, count as adjacent.
		return Math.max(Math.abs(this.x - peer.x), Math.abs(this.y - peer.y)) <= 1;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		IntPoint returnValue = (IntPoint) super.clone();
		returnValue.copyFrom(this);
		return returnValue;
	}
	@Override
	public final boolean equals(Object peer) {
		if(this == peer) return true;
		if(!(peer instanceof IntPoint)) return false;
		// Equality is by coordinates only.
		return this.x == ((IntPoint)peer).x && this.y == ((IntPoint)peer).y;
	}
	@Override
	public final int hashCode() {
		return 31 * this.x + this.y;
	}

	@Override
	public final String toString() {
		// Produces text such as "(3,-4)".
		return "(" + String.valueOf(x) + "," + String.valueOf(y) + ")";
	}
}
