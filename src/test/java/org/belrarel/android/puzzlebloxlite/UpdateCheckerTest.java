/*
 * Tests the update check against a local AppStoreStub on the port named in the update-check URL.
 * It covers the main menu's background check and the notice it posts, and the update screen, which
 * opens the market or, when no market app exists, the update web page. It also covers
 * UpdateChecker's version comparison. setUp reads that port and the installed version code, clears
 * the flag that would stop the menu from starting its check, and resets the tracker and the music
 * player. Each stub a test starts is stopped in a finally block, which frees the port for the next
 * start.
 */
package org.belrarel.android.puzzlebloxlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.belrarel.android.puzzlebloxlite.activity.MainMenuActivity;
import org.belrarel.android.puzzlebloxlite.activity.UpdateActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import appstore.AppStoreStub;

/** Job 13: the update check against the app store stand-in, its notice and the update screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private Application app;
    /**
     * Taken from R.string.url_update_check, so the stub listens where the app connects.
     */
    private int port;
    private int installed;

    @Before
    public void setUp() {
        app = TestDevice.install();
        port = Uri.parse(app.getString(R.string.url_update_check)).getPort();
        installed = TestDevice.packageInfo().versionCode;
        // False here, unlike in the other tests, so the menu built below does start its check.
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", false);
        ReflectionHelpers.setStaticField(StatsTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(MusicManager.class, "player", null);
    }

    /** Lets an app resolve VIEW intents of the scheme. */
    private void installViewer(String scheme) throws Exception {
        // A viewer package per scheme; with the VIEW filter added below, intents for that scheme
        // resolve to an activity.
        ComponentName viewer = new ComponentName("com.example." + scheme, "com.example." + scheme + ".View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void mainMenuNoticesUpdateAndItsNoticeOpensTheMarket() throws Exception {
        ShadowNotificationManager notices =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // One above the installed version, so the store reports a newer version.
        AppStoreStub store = AppStoreStub.start(port, installed + 1);
        try {
            Robolectric.buildActivity(MainMenuActivity.class).setup();
            // The check waits 5 s of real time on its own thread, then posts to the main looper
            long deadline = System.currentTimeMillis() + 10000;
            // Real sleeps are needed because the check runs on its own thread, and idle() then
            // runs what it posted; the 10 s deadline makes a missing notice fail the asserts
            // instead of hanging.
            while (notices.getAllNotifications().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            store.stop();
        }
        Notification notice = notices.getNotification(1);
        assertNotNull(notice);
        // The event carries the version installed on the device, not the one the store answered.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.equals("onEvent EVENT.UpdateAvailable {CurrentVersion=" + installed + "}")));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        // Tapping the notice leads to UpdateActivity.
        assertEquals(UpdateActivity.class.getName(), open.getComponent().getClassName());

        installViewer("market");
        Activity update = Robolectric.buildActivity(UpdateActivity.class, open).setup().get();
        // Opened with the notice's intent, the screen starts a market VIEW intent and finishes at
        // once.
        Intent market = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link is built from this app's package name.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(update.isFinishing());
    }

    @Test
    public void updateScreenWithoutMarketOpensTheUpdatePage() throws Exception {
        // With activity checks on, starting an intent that nothing resolves throws, so with only
        // an http viewer installed the market intent fails and the screen falls back.
        shadowOf(app).checkActivities(true);
        installViewer("http");
        Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The fallback shows the no-market toast and logs a Market error before opening the web
        // page.
        assertEquals(app.getString(R.string.msg_nomarket), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.startsWith("onError ERROR.Market " + UpdateActivity.class.getName())));
        assertEquals(app.getString(R.string.url_puzzleblox_update_full),
                shadowOf(update).getNextStartedActivity().getDataString());
        assertTrue(update.isFinishing());
    }

    @Test
    public void updateIsAvailableOnlyForAHigherStoreVersion() throws Exception {
        // One checker serves all three cases, so each answer comes from whichever store is
        // listening at the time of the call.
        UpdateChecker checker = new UpdateChecker(app);
        AppStoreStub store = AppStoreStub.start(port, installed + 1);
        try {
            assertTrue(checker.isUpdateAvailable());
        } finally {
            store.stop();
        }
        // The same version as installed is not newer, so no update is reported.
        store = AppStoreStub.start(port, installed);
        try {
            assertFalse(checker.isUpdateAvailable());
        } finally {
            store.stop();
        }
        // With both stubs stopped nothing listens on the port, and the check throws
        // UpdateException rather than answering false.
        try {
            checker.isUpdateAvailable();
            fail("no store answers");
        } catch (UpdateChecker.UpdateException expected) {
        }
    }
}
