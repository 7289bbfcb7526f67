// Stand-in for the offer SDK's controller (an ad service, not rebuilt): preparing an offer marks
// one ready, showing it shows nothing, logs and uses it up.
package com.belmetix.mobile.webview.sdk;

import android.util.Log;

public final class b
{
	private static final String TAG = "OfferSdk";

	private boolean ready;

	b()
	{
	}

	/** Whether an offer is ready to show. */
	public synchronized boolean e()
	{
		return this.ready;
	}

	/** Prepares an offer. */
	public synchronized void f()
	{
		Log.i(TAG, "offer prepared");
		this.ready = true;
	}

	/** Shows the ready offer: nothing is shown, the offer is used up. */
	public synchronized void g()
	{
		if (this.ready)
			Log.i(TAG, "offer shown (nothing to show)");
		this.ready = false;
	}
}
