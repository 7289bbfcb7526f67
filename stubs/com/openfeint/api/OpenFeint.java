// Stand-in for the OpenFeint game network (sign-in, leaderboards, achievements), written from
// PuzzleBloxApplication's and NameEntryDialog's calls. The service is not rebuilt: initializing
// only logs, and nobody is ever signed in.
package com.openfeint.api;

import android.content.Context;
import android.util.Log;

import com.openfeint.api.resource.User;

public final class OpenFeint
{
	private static final String TAG = "OpenFeint";

	private OpenFeint()
	{
	}

	public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
	{
		Log.i(TAG, "initialize " + settings.name + ": no game network, nobody signed in");
	}

	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
	{
		Log.i(TAG, "initializeWithoutLoggingIn " + settings.name + ": no game network, nobody signed in");
	}

	/** Nobody is signed in. */
	public static User getCurrentUser()
	{
		return null;
	}
}
