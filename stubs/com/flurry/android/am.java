// Stand-in for the Flurry agent's log helper, as o uses it: writes errors to android.util.Log.
package com.flurry.android;

import android.util.Log;

final class am
{
	private am()
	{
	}

	static void b(String tag, String message)
	{
		Log.e(tag, message);
	}

	static void b(String tag, String message, Throwable error)
	{
		Log.e(tag, message, error);
	}
}
