/*
 * Holds the user's settings and their defaults; the theme starts as ThemeManager's default theme
 * class name.
 */
package com.game.model;

import org.belrarel.android.puzzlebloxlite.ThemeManager;

public final class GameOptions {

	public boolean backgroundEnabled = false;
	public boolean hqEnabled = false;
	public boolean musicEnabled = true;
	public boolean sfxEnabled = false;
	public boolean vibrationEnabled = true;

	public int sensitivity = 60;

	public String themeName = ThemeManager.defaultThemeClass;
	public int calibrateOrientation = 0;

}
