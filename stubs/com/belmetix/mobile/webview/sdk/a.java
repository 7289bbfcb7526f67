// Stand-in for the offer SDK's entry point, as MainMenuActivity, UpgradeActivity and
// GameMessageHandler call it: hands out the one offer controller of the process.
package com.belmetix.mobile.webview.sdk;

import android.app.Application;

public final class a
{
	private static b controller;

	private a()
	{
	}

	public static synchronized b b(Application application)
	{
		if (controller == null)
			controller = new b();
		return controller;
	}
}
