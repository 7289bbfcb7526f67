package org.belrarel.android.puzzlebloxlite.view;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.ArrayList;

/**
 * Forwards every call to its members in insertion order, so later layers draw over earlier ones.
 */
public final class LayerList implements Layer {
	
	private final ArrayList layers;
	
	{
		layers = new ArrayList();
	}
	
	public LayerList() {
	}
	
	public final void clear() {
		layers.clear();
	}
	
	@Override
	public final void onSizeChanged(int width, int height) {
		ArrayList layers = this.layers;
		// Count taken once, so layers added during a pass are only reached on the next call.
		int layerCount = layers.size();
		
		for (int i = 0; i < layerCount; ++i) {
			((Layer)layers.get(i)).onSizeChanged(width, height);
		}
	}
	
	@Override
	public final void draw(Canvas canvas, long timeElapsed) {
		ArrayList layers = this.layers;
		int layerCount = layers.size();
		
		for (int i = 0; i < layerCount; ++i) {
			((Layer)layers.get(i)).draw(canvas, timeElapsed);
		}
	}
	
	@Override
	public final void attachHolder(SurfaceHolder holder) {
		ArrayList layers = this.layers;
		int layerCount = layers.size();
		
		for (int i = 0; i < layerCount; ++i) {
			((Layer)layers.get(i)).attachHolder(holder);
		}
	}
	
	public final void add(Layer layer) {
		layers.add(layer);
	}
	
}
