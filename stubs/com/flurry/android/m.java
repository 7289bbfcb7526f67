// Stand-in for the Flurry agent's string and stream helper, as d and o use it.
package com.flurry.android;

import java.io.Closeable;

final class m
{
	private m()
	{
	}

	/** Cuts the string to at most the given length. */
	static String a(String text, int maxLength)
	{
		if (text != null && text.length() > maxLength)
			return text.substring(0, maxLength);
		return text;
	}

	/** Closes the stream, if any, ignoring a failure. */
	static void a(Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (Throwable ignored)
		{
		}
	}
}
