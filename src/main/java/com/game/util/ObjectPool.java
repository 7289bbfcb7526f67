package com.game.util;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Retains and manages a collection of reusable objects.
 *
 * Acquired objects remain in use until they are released back into the pool.
 */
public abstract class ObjectPool {
	/**
	 * Each tracked instance sits in at most one of these sets. Because they are hash sets, equal
	 * instances collapse into one entry.
	 */
	private final HashSet inUse;
	private final HashSet available;

	public ObjectPool() {
		this.inUse = new HashSet();
		this.available = new HashSet();
	}

	/**
	 * Allocate an object when none is available
	 * 
	 * @return a new instance
	 */
	protected abstract Object newObject();

	/**
	 * Release a previously acquired object
	 * 
	 * @param instance object to release back into the pool
	 */
	public final void recycle(Object instance) {
		// An object not currently in use is ignored, including one released twice or never
		// acquired from this pool.
		if (this.inUse.remove(instance)) {
			this.available.add(instance);
		}
	}

	/**
	 * Get an object from a pool of available instances or allocate one
	 * 
	 * @return a pooled or newly created object
	 */
	public final Object obtain() {
		Object returnValue;
		if (this.available.size() > 0) {
			// Which available instance comes back is unspecified, since HashSet iteration has no
			// order.
			Iterator objects = this.available.iterator();
			if (objects.hasNext()) {
				returnValue = objects.next();
				this.available.remove(returnValue);
				this.inUse.add(returnValue);
				return returnValue;
			}
		}
		returnValue = this.newObject();
		this.inUse.add(returnValue);
		return returnValue;
	}

	/**
	 * Instantiate objects that will be available on demand.
	 * 
	 * @param poolSize is how many objects should we allocate?
	 */
	public final void setCapacity(int poolSize) {
		// New objects go straight to the available set; a zero or negative poolSize allocates
		// nothing.
		for (int i = 0; i < poolSize; i++) {
			this.available.add(this.newObject());
		}
	}

}
