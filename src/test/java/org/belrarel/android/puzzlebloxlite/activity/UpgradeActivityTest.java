/*
 * Checks the upgrade screen reached from the main menu. Its market button must give a view intent,
 * its offer button is read back through the "OfferSdk" log tag, and its coupon button must start a
 * screen for result. Coupon entry runs against a local ServerSocket bound to the port in the
 * license_host string, so the test can see whether a request arrives and can close it without a
 * VALID answer. The second test feeds results back to UpgradeActivity directly and expects a
 * restart at the splash screen only for RESULT_OK.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.TestDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: the upgrade screen from the main menu, its market link, offer and coupon entry. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // TestDevice.install supplies the application for intents, strings, preferences and the
        // trial check.
        app = TestDevice.install();
        // No background update check (its port belongs to another test); a fresh offer controller
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
        ReflectionHelpers.setStaticField(com.belmetix.mobile.webview.sdk.a.class, "controller", null);
    }

    @Test
    public void upgradeScreenFromTheMenu() throws Exception {
        Activity menu = TestDevice.launch(new Intent(app, MainMenuActivity.class));
        // The 1.5 s wait gives the menu time to prepare the offer that the first tap below shows.
        TestDevice.idle(1500);
        menu.findViewById(R.id.button_upgrade).performClick();
        TestDevice.idle(1000);
        // Robolectric only records the intent from the button, so the upgrade screen is launched
        // from it explicitly.
        Activity upgrade = TestDevice.launch(shadowOf(menu).getNextStartedActivity());
        assertTrue(upgrade instanceof UpgradeActivity);

        upgrade.findViewById(R.id.btn_market).performClick();
        Intent market = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Pins the exact market URI, which names the full edition's package.
        assertEquals("https://market.android.com/details?id=org.belrarel.android.puzzleblox", market.getDataString());

        // The menu prepared an offer for the trial: the first tap shows it, the next prepares one
        ShadowLog.clear();
        upgrade.findViewById(R.id.btn_adleads).performClick();
        upgrade.findViewById(R.id.btn_adleads).performClick();
        List<String> offers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OfferSdk"))
            offers.add(item.msg);
        // List equality also demands that no other OfferSdk lines were logged, in this exact
        // order.
        assertEquals(List.of("offer shown (nothing to show)", "offer prepared"), offers);

        upgrade.findViewById(R.id.btn_computerbild).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(upgrade).getNextStartedActivityForResult();
        // The coupon screen is started for result with request code 1.
        assertEquals(1, forResult.requestCode);
        Activity coupon = TestDevice.launch(forResult.intent);
        assertTrue(coupon instanceof EnterCBAppsCouponActivity);

        // The port is closed as soon as both coupon checks are done, before the final assertions.
        try (ServerSocket licenceHost = licenceHost()) {
            // An empty field: a message, and no request
            couponOk(coupon, "  ");
            assertEquals(app.getString(R.string.msg_coupon_empty), ShadowToast.getTextOfLatestToast());
            // A 300 ms accept timeout is the expected outcome; any connection in that time fails
            // the test.
            licenceHost.setSoTimeout(300);
            try {
                licenceHost.accept().close();
                fail("an empty coupon was sent");
            } catch (SocketTimeoutException expected) {
            }

            // A coupon: asked at the licence host, which does not answer VALID
            ShadowToast.reset();
            couponOk(coupon, "TRIAL-1234");
            licenceHost.setSoTimeout(5000);
            // The request is accepted and closed at once without a reply, which the coupon screen
            // must treat as not VALID.
            try (Socket request = licenceHost.accept()) {
            }
            // The outcome arrives asynchronously, so the loop idles the main looper every 20 ms
            // for up to 5 s until a toast appears.
            long deadline = System.currentTimeMillis() + 5000;
            while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(app.getString(R.string.msg_coupon_invalid), ShadowToast.getTextOfLatestToast());
        // A rejected coupon leaves the screen open, its result CANCELED, the edition trial and no
        // access_key stored.
        assertFalse(coupon.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(coupon).getResultCode());
        assertTrue(((PuzzleBloxApplication) app).getManager().isTrialEdition());
        assertFalse(app.getSharedPreferences("licensing", Context.MODE_PRIVATE).contains("access_key"));
    }

    @Test
    public void onlyAnAcceptedCouponRestartsTheApp() throws Exception {
        Activity upgrade = TestDevice.launch(new Intent(app, UpgradeActivity.class));
        upgrade.findViewById(R.id.btn_computerbild).performClick();
        Intent couponIntent = shadowOf(upgrade).getNextStartedActivityForResult().intent;
        // Cleared so that each receiveResult check starts from an empty queue of started intents.
        shadowOf(upgrade).clearNextStartedActivities();

        shadowOf(upgrade).receiveResult(couponIntent, Activity.RESULT_CANCELED, null);
        // A canceled result from the coupon screen must start nothing.
        assertNull(shadowOf(upgrade).getNextStartedActivity());

        shadowOf(upgrade).receiveResult(couponIntent, Activity.RESULT_OK, null);
        Intent restart = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking allows any extra flags, as long as both CLEAR_TOP and NEW_TASK are set.
        assertEquals(flags, restart.getFlags() & flags);
    }

    /**
     * Fills the coupon field and taps OK; blank text such as "  " counts as empty.
     */
    private static void couponOk(Activity coupon, String text) {
        ((EditText) coupon.findViewById(R.id.edit_coupon)).setText(text);
        coupon.findViewById(R.id.button_ok).performClick();
    }

    /** This machine's licence host, at the port of the license_host string. */
    private ServerSocket licenceHost() throws Exception {
        String host = app.getString(R.string.license_host);
        // Address reuse is set before binding so that a port still in TIME_WAIT from an earlier
        // run can be bound again.
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        // The port is the text after the last colon, so "host:8080" binds 8080 on all local
        // addresses.
        socket.bind(new InetSocketAddress(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1))));
        return socket;
    }
}
