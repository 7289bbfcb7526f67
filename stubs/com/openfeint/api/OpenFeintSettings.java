// Stand-in for the OpenFeint game network's settings: the game's name and its keys (the keys go
// nowhere, as there is no service).
package com.openfeint.api;

public final class OpenFeintSettings
{
	final String name;

	public OpenFeintSettings(String name, String key, String secret, String appId)
	{
		this.name = name;
	}
}
