package com.game.model;

import org.belrarel.android.puzzlebloxlite.ThemeManager;

public final class GameOptions {

	public boolean musicEnabled = false;
	public boolean soundEnabled = false;
	public boolean animationsEnabled = true;
	public boolean tutorialShown = false;
	public boolean hintsEnabled = true;

	public int timeoutSeconds = 60;

	public String languageCode = ThemeManager.defaultThemeClass;
	public int startLevel = 0;

}
