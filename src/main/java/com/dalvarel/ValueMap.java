/*
 * Wraps a HashMap of named values with typed putters and getters, used by the model classes to
 * serialize their fields. Getters cast the stored object. A missing key makes getInt, getLong,
 * getFloat and getBoolean throw NullPointerException on unboxing, and a value of another type
 * throws ClassCastException; getIntOrDefault avoids only the first case.
 */
package com.dalvarel;

import java.io.Serializable;
import java.util.HashMap;

public final class ValueMap implements Serializable {

	public ValueMap() {
		this.values = new HashMap();
	}

	public final int getInt(String name) {
		return (Integer) values.get(name);
	}

	public final void putFloat(String name, float value) {
		values.put(name, value);
	}

	public final void putInt(String name, int value) {
		values.put(name, value);
	}

	public final void putLong(String name, long value) {
		values.put(name, value);
	}

	public final void putMap(String name, ValueMap value) {
		values.put(name, value);
	}

	public final void putSerializable(String name, Serializable value) {
		values.put(name, value);
	}

	public final void putString(String name, String value) {
		values.put(name, value);
	}
	
	public final void putBoolean(String name, boolean value) {
		values.put(name, value);
	}
	
	/**
	 * Stores the array reference itself, so later changes to the caller's array show in the map.
	 */
	public final void putIntArray(String name, int[] value) {
		values.put(name, value);
	}

	public final int getIntOrDefault(String name, int defaultValue) {
		return !this.values.containsKey(name) ? defaultValue : (Integer)this.values.get(name);
	}

	public final long getLong(String name) {
		return (Long) values.get(name);
	}

	public final float getFloat(String name) {
		return (Float) values.get(name);
	}

	public final boolean getBoolean(String name) {
		return (Boolean) values.get(name);
	}

	public final String getString(String name) {
		return (String) values.get(name);
	}

	public final int[] getIntArray(String name) {
		return (int[]) values.get(name);
	}

	public final ValueMap getMap(String name) {
		return (ValueMap) values.get(name);
	}

	private HashMap values;

}
