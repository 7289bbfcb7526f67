/*
 * Groups layers into a single Layer and forwards size changes, holder attachment and drawing to
 * each child in insertion order. Later layers therefore paint over earlier ones on the shared
 * canvas.
 */
package org.belrarel.android.puzzlebloxlite.view;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public final class LayerList implements Layer {
	
	private final ArrayList<Layer> layers;
	
	{
		layers = new ArrayList<>();
	}
	
	public LayerList() {
	}
	
	public final void clear() {
		layers.clear();
	}
	
	@Override
	public final void onSizeChanged(int width, int height) {
		// The count is taken once, so a layer added during this pass is not visited until the next
		// call.
		int layerCount = layers.size();
		
		for (int i = 0; i < layerCount; ++i) {
			layers.get(i).onSizeChanged(width, height);
		}
	}
	
	@Override
	public final void draw(Canvas canvas, long time) {
		int layerCount = layers.size();
		
		for (int i = 0; i < layerCount; ++i) {
			layers.get(i).draw(canvas, time);
		}
	}
	
	@Override
	public final void attachHolder(SurfaceHolder holder) {
		int layerCount = layers.size();
		
		for (int i = 0; i < layerCount; ++i) {
			layers.get(i).attachHolder(holder);
		}
	}
	
	public final void add(Layer layer) {
		layers.add(layer);
	}
	
}
