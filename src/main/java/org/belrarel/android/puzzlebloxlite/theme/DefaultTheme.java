/*
 * Builds the classic block theme as a Bundle from a LevelResources object: two opaque blue base
 * colors, the header and two star drawables, no background images, and a table of block drawables.
 */
package org.belrarel.android.puzzlebloxlite.theme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.game.model.LevelResources;

import org.belrarel.android.puzzlebloxlite.R;

public class DefaultTheme extends Activity {
	
	public DefaultTheme() {
	}
	
	public static Bundle loadTheme(Context context) {
		LevelResources resources = new LevelResources();
		
		resources.baseColor1 = 0xff00aaff;
		resources.baseColor2 = 0xff0000ff;
		
		resources.headerResId = R.drawable.header;
		resources.backgroundResIds = new int[0];
		resources.starResIds = new int[] { R.drawable.star, R.drawable.star2 };
		// Index 0 holds 0 rather than a drawable, so block images start at index 1. The last two
		// slots both use the classic static block image.
		resources.blockResIds = new int[] { 0, R.drawable.block_classic_blue, R.drawable.block_classic_red,
			R.drawable.block_classic_green, R.drawable.block_classic_purple, R.drawable.block_classic_yellow,
			R.drawable.block_classic_cyan, R.drawable.block_multi, R.drawable.block_bomb,
			R.drawable.block_classic_static, R.drawable.block_classic_static };
		
		return resources.toBundle();
	}
	
}
