// Stand-in for the OpenFeint game network's achievement, as GameMessageHandler unlocks it. Nobody
// is signed in, so each unlock answers the callback's failure.
package com.openfeint.api.resource;

import android.util.Log;

public final class Achievement
{
	private final String id;

	public interface UnlockCB
	{
		void onSuccess(boolean newUnlock);

		void onFailure(String exceptionMessage);
	}

	public Achievement(String id)
	{
		this.id = id;
	}

	public void unlock(UnlockCB cb)
	{
		Log.i("OpenFeint", "Achievement " + this.id + " not unlocked: nobody is signed in");
		cb.onFailure("Nobody is signed in");
	}
}
