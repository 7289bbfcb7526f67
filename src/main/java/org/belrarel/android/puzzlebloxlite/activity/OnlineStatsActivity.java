/*
 * Base activity that forwards analytics calls to a shared StatsTracker obtained in onCreate. It
 * wraps each visible period, from onStart to onStop, in a tracker session and logs the screen
 * under the runtime subclass. Subclasses report through the protected track helpers. Each helper
 * does nothing while the tracker is null, which covers calls made before onCreate has run.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

import org.belrarel.android.puzzlebloxlite.StatsTracker;

public class OnlineStatsActivity extends Activity {

    /**
     * Stays null until onCreate runs, which is why every use below checks it first.
     */
    private StatsTracker tracker = null;

    protected final void trackEvent(String action) {
        if (null != tracker) {
            tracker.logEvent(action);
        }
    }

    protected final void trackError(String eventName, String message, String affectedObject) {
        if (null != tracker) {
            tracker.logError(eventName, message, affectedObject);
        }
    }

    /**
     * The raw Map is handed to the tracker as is, hence the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    protected final void trackEvent(String action, Map options) {
        if (null != tracker) {
            tracker.logEventWithParams(action, options);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is passed so the tracker instance is not tied to this activity's
        // lifetime.
        tracker = StatsTracker.getInstance(getApplicationContext());
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {

        super.onStart();

        if (null != tracker) {
            tracker.startSession(this);
            // getClass() is the concrete subclass, so each screen derived from this base is logged
            // under its own class.
            tracker.logScreen(getClass());
        }
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (null != tracker) {
            // Closes the session opened in onStart, keeping start and end calls paired per visible
            // period.
            tracker.endSession(this);
        }
    }
}
