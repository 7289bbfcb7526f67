// Stand-in for the OpenFeint game network's dashboard, as MainMenuActivity opens it. There is no
// dashboard: each call only logs.
package com.openfeint.api.ui;

import android.util.Log;

public final class Dashboard
{
	private static final String TAG = "OpenFeint";

	private Dashboard()
	{
	}

	public static void open()
	{
		Log.i(TAG, "Dashboard.open: no game network");
	}

	public static void openLeaderboards()
	{
		Log.i(TAG, "Dashboard.openLeaderboards: no game network");
	}

	public static void openAchievements()
	{
		Log.i(TAG, "Dashboard.openAchievements: no game network");
	}
}
