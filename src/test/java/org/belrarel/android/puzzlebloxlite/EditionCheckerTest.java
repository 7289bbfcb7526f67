/*
 * Checks that the app stays in its trial edition in three cases: a fresh install, a stored access
 * key that fails the licence check, and a full-edition package signed with a different signature.
 * setUp installs the test device and takes the edition checker from the application object. It
 * also marks the main menu's background update check as already started, so no network call is
 * made. Each test then reads the edition through the screens' badges and buttons, LevelManager's
 * per-level answers, and the checker's trial and ads flags.
 */
package org.belrarel.android.puzzlebloxlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;

import com.android.vending.licensing.AESObfuscator;

import org.belrarel.android.puzzlebloxlite.activity.MainMenuActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 11 (edition): the trial stays unless a stored key or a full edition checks out. */
@RunWith(RobolectricTestRunner.class)
public class EditionCheckerTest {

    private Application app;
    private EditionChecker manager;

    @Before
    public void setUp() {
        app = TestDevice.install();
        // Taken from the application rather than built here, so the tests query the instance the
        // app itself holds.
        manager = ((PuzzleBloxApplication) app).getManager();
        // No background update check (its port belongs to another test)
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
    }

    @Test
    public void freshInstallIsTheTrial() throws Exception {
        Activity[] screens = start();
        // The splash screen hides its lite badge; the menu, checked next, also hides the badge and
        // shows the upgrade button and both demo markers.
        assertEquals(View.GONE, screens[0].findViewById(R.id.img_lite).getVisibility());
        assertMenu(screens[1], View.GONE, View.VISIBLE);
        LevelManager levels = new LevelManager(app);
        // isLevelUnlocked answers true for a locked level
        int[][] lastFree = { { 1, 3 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 5 } };
        for (int[] d : lastFree) {
            assertFalse(levels.isLevelUnlocked(d[0], d[1]));
            assertTrue("difficulty " + d[0], levels.isLevelUnlocked(d[0], d[1] + 1));
        }
        // Difficulties outside 1 to 5 (here 0, 6 and 7) answer false even at level 99.
        assertFalse(levels.isLevelUnlocked(0, 99));
        assertFalse(levels.isLevelUnlocked(6, 99));
        assertFalse(levels.isLevelUnlocked(7, 99));
        assertTrue(manager.isAdsEnabled());
    }

    @Test
    public void accessKeyThatDoesNotCheckOutIsRefused() {
        // With nothing stored the check already fails, so the failures that follow come from the
        // stored values and not from an empty store.
        assertFalse(manager.checkLicense());
        SharedPreferences prefs = app.getSharedPreferences("licensing", Context.MODE_PRIVATE);
        String key = "0f3c9a7e-key";
        // A key without its obfuscated half
        prefs.edit().putString("access_key", key).commit();
        assertFalse(manager.checkLicense());
        // A pair obfuscated elsewhere (another salt, package and device)
        String obfu = new AESObfuscator(new byte[20], "com.example.other", "other-device").obfuscate(key);
        prefs.edit().putString("obfu_access_key", obfu).commit();
        assertFalse(manager.checkLicense());
        assertTrue(manager.isTrialEdition());
        assertTrue(manager.isAdsEnabled());
    }

    @Test
    public void fullEditionSignedOtherwiseLeavesTheTrial() throws Exception {
        // A package with the full edition's name but a signature other than the one TestDevice
        // gives this install.
        PackageInfo full = new PackageInfo();
        full.packageName = "org.belrarel.android.puzzleblox";
        full.signatures = new Signature[] { new Signature("fedcba9876543210") };
        shadowOf(app.getPackageManager()).installPackage(full);
        assertTrue(manager.isTrialEdition());
        // Level 4 of difficulty 1 gives the same answer as in the fresh-install trial, so the
        // other-signed full package changed nothing.
        assertTrue(new LevelManager(app).isLevelUnlocked(1, 4));
    }

    /** The menu's lite badge, and the upgrade button and both demo markers, which go together. */
    private static void assertMenu(Activity menu, int lite, int trial) {
        assertEquals(lite, menu.findViewById(R.id.img_lite).getVisibility());
        assertEquals(trial, menu.findViewById(R.id.button_upgrade).getVisibility());
        assertEquals(trial, menu.findViewById(R.id.img_puzzle_demo).getVisibility());
        assertEquals(trial, menu.findViewById(R.id.img_challenge_demo).getVisibility());
    }

    /** Starts the app as a first-time user does; returns the splash and the main menu it opens. */
    private Activity[] start() throws Exception {
        Activity splash = TestDevice.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        TestDevice.idle(500);
        // Accepts the first-run dialog shown during the first 500 ms; the 3 s idle that follows
        // lets the splash start the menu.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle(3000);
        // The menu is built from the intent the splash started, so it runs as the splash opened
        // it.
        return new Activity[] { splash, TestDevice.launch(shadowOf(splash).getNextStartedActivity()) };
    }
}
