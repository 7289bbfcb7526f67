/*
 * Preferences screen built from R.xml.preferences that keeps music playing while it is in front
 * and refreshes the music volume when the "enableMusic" key changes. The change listener is
 * registered in onResume and removed in onPause, so it only fires while the screen is visible.
 * Tracker sessions open in onStart and close in onStop. Unlike OnlineStatsActivity, the tracker
 * here is used without a null check, so onStart and onStop rely on onCreate having set it.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import org.belrarel.android.puzzlebloxlite.MusicManager;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.StatsTracker;

public class OptionsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private StatsTracker tracker = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Must be set here because onStart and onStop call it unguarded.
        tracker = StatsTracker.getInstance(getApplicationContext());
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Paired with startMusic in onResume, so music stops whenever this screen leaves the
        // foreground.
        MusicManager.pauseAll();

        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences()
                             .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        MusicManager.startMusic(this);

        // Listen for preference changes
        getPreferenceScreen().getSharedPreferences()
                             .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences,
     *      java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
                                          String key) {
        // TextUtils.equals accepts a null key. Only the music toggle triggers a volume refresh,
        // and every other preference key is ignored here.
        if (TextUtils.equals(key, "enableMusic")) {
            MusicManager.refreshVolume(this);
        }
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // onCreate always runs before onStart, so the tracker is already assigned at this point.
        tracker.startSession(this);
        tracker.logScreen(getClass());
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        tracker.endSession(this);
    }
}
