/*
 * Contract for one drawable layer: it receives view size changes, the surface holder, and draw
 * calls with a time value.
 */
package org.belrarel.android.puzzlebloxlite.view;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public interface Layer {
	
	void onSizeChanged(int width, int height);
	
	void draw(Canvas canvas, long time);
	
	void attachHolder(SurfaceHolder holder);
	
}
