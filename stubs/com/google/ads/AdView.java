// Stand-in for the AdMob banner view that the high scores layout holds. No ad service: it fetches
// and shows nothing, and loading only logs.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context)
	{
		super(context);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest request)
	{
		Log.i("AdView", "loadAd: no ad service, nothing fetched");
	}
}
