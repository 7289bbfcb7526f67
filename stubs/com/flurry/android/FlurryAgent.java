// Stand-in for the Flurry analytics agent (written from StatsTracker's calls). It sends nothing:
// each session, event and error it is given is written to the log under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	private FlurryAgent()
	{
	}

	/**
	 * Whether the agent catches uncaught exceptions itself (StatsTracker turns it off when it
	 * installs its own handler, and back on when it cannot).
	 */
	public static void a(boolean catchUncaughtExceptions)
	{
		Log.i(TAG, "catchUncaughtExceptions " + catchUncaughtExceptions);
	}

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "onStartSession " + context.getClass().getName());
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession " + context.getClass().getName());
	}

	public static void onEvent(String eventName)
	{
		Log.i(TAG, "onEvent " + eventName);
	}

	public static void onEvent(String eventName, Map<String, String> parameters)
	{
		Log.i(TAG, "onEvent " + eventName + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass)
	{
		Log.i(TAG, "onError " + errorId + " " + errorClass + "\n" + message);
	}
}
