package org.belrarel.android.puzzlebloxlite.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import org.belrarel.android.puzzlebloxlite.MusicManager;
import org.belrarel.android.puzzlebloxlite.R;

/**
 * About screen, opened from the main menu's logo: the app's name, its version name and the
 * copyright line. Menu music follows this screen's visibility.
 */
public class AboutActivity extends OnlineStatsActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView textVersion = (TextView) findViewById(R.id.text_version);
		try
		{
			textVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e)
		{
			// The version line stays empty.
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stop the Menu Music
		MusicManager.pauseAll();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Start the Menu Music
		MusicManager.startMusic(this);
	}
}
