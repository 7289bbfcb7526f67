/*
 * Describes one level: physics, goals, limits and the initial field, whose cells are ints packed
 * and unpacked by ColorRgb. toValueMap puts every field into a ValueMap, which toString also
 * prints.
 */
package com.game.model;

import com.dalvarel.ValueMap;

public class LevelConfig {

	public static final class ColorRgb {
		public ColorRgb() {
		}

		/**
		 * Reads bits 0-7 as block type, 8-15 as multiplier and 16-23 as state. Each result is a
		 * signed byte, so a stored 200 reads back as -56.
		 */
		public final void decode(int cell) {
			this.blockType = lowByte(cell >> 0);
			this.state = lowByte(cell >> 16);
			this.multiplier = lowByte(cell >> 8);
		}

		/**
		 * Example: type 3, multiplier 2 and state 1 give 3 | 2<<8 | 1<<16 = 66051 (0x010203).
		 */
		public final int encode() {
			// mask each byte so that values above 127 are not sign-extended
			return (blockType & 0xFF) << 0 | (state & 0xFF) << 16 | (multiplier & 0xFF) << 8;
		}

		// the block type of an encoded cell, as decode reads it
		public static final byte typeOf(int cell) {
			return lowByte(cell >> 0);
		}

		public static final byte lowByte(int b) {
			return (byte) ((b) & 0xFF);
		}

		public byte blockType = 0;
		public byte state = 0;
		public byte multiplier = 1;
	}

	public LevelConfig() {
		for (int i = 0; i < gameFieldWidth * gameFieldHeight; i++) {
			gameFieldLayout[i] = 0;
		}
	}

	public final ValueMap toValueMap() {
		ValueMap map = new ValueMap();
		map.putInt("levelNumber", levelNumber);
		map.putInt("backgroundResId", backgroundResId);
		map.putFloat("gravity", gravity);
		map.putFloat("blockBounce", blockBounce);
		map.putInt("neighborsRequired", neighborsRequired);
		map.putLong("timeLimit", timeLimit);
		map.putBoolean("failOnTimeExpire", failOnTimeExpire);
		map.putInt("maxMoves", maxMoves);
		map.putLong("minScore", minScore);
		map.putInt("minCombo", minCombo);
		map.putInt("respawnSpeed", respawnSpeed);
		map.putInt("countBlockTypes", countBlockTypes);
		map.putInt("helpStringResId", helpStringResId);
		map.putInt("gameFieldWidth", gameFieldWidth);
		map.putInt("gameFieldHeight", gameFieldHeight);
		// Both arrays go into the map by reference, not as copies.
		map.putIntArray("gameFieldLayout", gameFieldLayout);
		map.putIntArray("respawnRow", respawnRow);
		return map;
	}

	@Override
	public String toString() {
		return toValueMap().toString();
	}

	// 1, 2, 3, ...
	public int levelNumber = 1;

	public int backgroundResId = 0;

	public float gravity = 9.81f;
	public float blockBounce = 0.33f;

	public int neighborsRequired = 3;
	// time limit in milliseconds
	public long timeLimit = 60000;
	public boolean failOnTimeExpire = false;
	public int maxMoves = 0;
	public long minScore = 0;
	public int minCombo = 0;
	public int respawnSpeed = -1;
	public int countBlockTypes = 0;

	public int helpStringResId = 0;
	public int gameFieldWidth = 10;
	public int gameFieldHeight = 13;
	/**
	 * Sized once from the default dimensions, 10 x 13 = 130 cells, with respawnRow getting max(10,
	 * 13) = 13. Initializers run in declaration order, so these lines must stay after both
	 * dimensions. Changing the dimensions later does not resize either array.
	 */
	public int[] gameFieldLayout = new int[gameFieldWidth * gameFieldHeight];
	public int[] respawnRow = new int[Math.max(gameFieldWidth, gameFieldHeight)];

}
