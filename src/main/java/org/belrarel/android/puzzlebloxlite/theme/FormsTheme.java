/*
 * Builds the forms block theme as a LevelResources Bundle. Its colors, header, stars and empty
 * background list match DefaultTheme; only the table of block drawables differs.
 */
package org.belrarel.android.puzzlebloxlite.theme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.game.model.LevelResources;

import org.belrarel.android.puzzlebloxlite.R;

public class FormsTheme extends Activity {
	
	public FormsTheme() {
	}
	
	public static Bundle loadTheme(Context context) {
		LevelResources resources = new LevelResources();
		
		resources.baseColor1 = 0xff00aaff;
		resources.baseColor2 = 0xff0000ff;
		
		resources.headerResId = R.drawable.header;
		resources.backgroundResIds = new int[0];
		resources.starResIds = new int[] { R.drawable.star, R.drawable.star2 };
		// Slots one to six use the forms-style colored blocks. The multi, bomb and two static
		// slots reuse the same images as DefaultTheme, and index 0 stays 0.
		resources.blockResIds = new int[] { 0, R.drawable.block_forms_blue, R.drawable.block_forms_red,
			R.drawable.block_forms_green, R.drawable.block_forms_purple, R.drawable.block_forms_yellow,
			R.drawable.block_forms_cyan, R.drawable.block_multi, R.drawable.block_bomb,
			R.drawable.block_classic_static, R.drawable.block_classic_static };
		
		return resources.toBundle();
	}
	
}
