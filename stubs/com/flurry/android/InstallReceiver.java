// Stand-in for the Flurry agent's install receiver, as o uses it: only the file it persists to.
package com.flurry.android;

import java.io.File;

final class InstallReceiver
{
	/** File the install referrer parameters are written to. */
	File b;
}
