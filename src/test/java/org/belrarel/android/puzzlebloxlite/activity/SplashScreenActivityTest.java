/*
 * Starts the package's launcher activity and follows the splash screen through its dialogs to
 * either the main menu or closing. startApp resolves the launch intent, launches it and idles
 * briefly. assertMainMenuStarted then checks that a MainMenuActivity intent was recorded and that
 * the splash is finishing. Licence acceptance lives in the "eula" preferences file, and tests that
 * call TestDevice.install get no accelerometer warning, while the test that skips it gets one.
 * Timed idles separate the splash's delay from its jump to the menu or its finish.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.StatsTracker;
import org.belrarel.android.puzzlebloxlite.TestDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the splash screen, the licence dialog, the no-accelerometer dialog and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // The runner's own application; each test decides for itself whether to call
        // TestDevice.install.
        app = RuntimeEnvironment.getApplication();
        // Static fields survive from test to test, so the StatsTracker singleton is cleared to be
        // built again from this test's preferences.
        ReflectionHelpers.setStaticField(StatsTracker.class, "instance", null);
    }

    private Activity startApp() throws Exception {
        // The launch intent for this package resolves to the launcher activity, so the real entry
        // point is exercised.
        Activity splash = TestDevice.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The 100 ms idle lets any dialog appear before the caller inspects it.
        TestDevice.idle(100);
        return splash;
    }

    private static void assertMainMenuStarted(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstStartAcceptsLicenceThenMainMenu() throws Exception {
        TestDevice.install();
        Activity splash = startApp();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licence.isShowing());
        ((CheckBox) licence.findViewById(R.id.check_enableOnlineStatistics)).setChecked(false);
        // The statistics box was unchecked first so that the stored false below can only come from
        // the dialog.
        licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Nothing has started one second after acceptance, but the menu has after two, so the jump
        // comes between one and two seconds.
        TestDevice.idle(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestDevice.idle(1000);
        assertMainMenuStarted(splash);
        // The flag stored here is what makes the second start skip the licence.
        assertTrue(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getBoolean("enableOnlineStatistics", true));
        // Read with a default of false, so true proves a value was written even though the update
        // box was left alone.
        assertTrue(prefs.getBoolean("enableCheckUpdates", false));

        // A second start skips the dialog
        ShadowAlertDialog.reset();
        // After the reset, a null latest dialog proves that this start showed none.
        splash = startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        TestDevice.idle(2000);
        assertMainMenuStarted(splash);
    }

    @Test
    public void refusingOrCancellingTheLicenceClosesTheApp() throws Exception {
        TestDevice.install();
        Activity splash = startApp();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A three-second wait allows for any delay before finish; refusing must still start
        // nothing.
        TestDevice.idle(3000);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash = startApp();
        // Back on the dialog cancels it and is expected to close the app just like refusing.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        TestDevice.idle(3000);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Neither refusal nor cancel stores acceptance.
        assertFalse(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
    }

    @Test
    public void noAccelerometerWarnsThenOkGoesOnAndCancelCloses() throws Exception {
        // A plain device: no accelerometer
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
        // With the licence already accepted, the first dialog is the accelerometer warning.
        Activity splash = startApp();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_calibrate_noaccel), shadowOf(warning).getMessage().toString());
        // The missing sensor is also logged under the FlurryAgent tag as an error naming the
        // accelerometer and the splash class.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.startsWith(
                "onError ERROR.Hardware.Accelerometer " + SplashScreenActivity.class.getName())));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle(2000);
        assertMainMenuStarted(splash);

        splash = startApp();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestDevice.idle(1000);
        // Cancel does not close at once: the splash is still open after one second and finishing
        // after two, having started nothing.
        assertFalse(splash.isFinishing());
        TestDevice.idle(1000);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
