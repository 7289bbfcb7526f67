// Stand-in for the OpenFeint game network's user, as NameEntryDialog loads it. Nobody is signed
// in, so loading always answers the callback's failure.
package com.openfeint.api.resource;

public final class User
{
	/** The user's name. */
	public String a;

	public interface LoadCB
	{
		void onSuccess();

		void onFailure(String exceptionMessage);
	}

	public void load(LoadCB cb)
	{
		cb.onFailure("Nobody is signed in");
	}
}
