/*
 * Groups the resource IDs and colors that a level's look uses. toBundle writes each value under
 * its field name except resources, which is left out of the bundle.
 */
package com.game.model;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;

public final class LevelResources {
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("version", version);

		bundle.putInt("headerResId", headerResId);
		bundle.putIntArray("backgroundResIds", backgroundResIds);
		bundle.putIntArray("blockResIds", blockResIds);
		bundle.putIntArray("starResIds", starResIds);
		bundle.putInt("baseColor1", baseColor1);
		bundle.putInt("baseColor2", baseColor2);
		return bundle;
	}

	public int version = 1;
	public Resources resources = null;
	/** header image */
	public int headerResId = 0;
	/** background images */
	public int[] backgroundResIds = null;
	public int[] blockResIds = null;
	public int[] starResIds = null;

	public int baseColor1 = Color.WHITE;
	public int baseColor2 = Color.GRAY;
}
