/*
 * Checks the main menu: its layered button layouts and back navigation, the screens and intents
 * its buttons start, the events and game network messages they log, and the trial's interstitial
 * countdown. setUp resets several static fields to null, including the stats tracker's instance
 * and the music player, so each test builds them afresh, and it marks the update check as already
 * started. open builds a new activity and waits out its entrance. startedAfterSlide proves a click
 * starts nothing at once and returns what starts after the slide. Log messages are read back by
 * tag from ShadowLog.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.belrarel.android.puzzlebloxlite.MusicManager;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.StatsTracker;
import org.belrarel.android.puzzlebloxlite.TestDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 14, 15 (buttons) and 17 (interstitial): the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * Set anew in every setUp.
     */
    private Application app;
    /**
     * The activity from the latest open. The helpers act on it, so calling open again moves them
     * to the new menu.
     */
    private MainMenuActivity menu;

    @Before
    public void setUp() {
        // Each test starts from a fresh install, so preferences such as the tutorial offer and the
        // ad countdown start unset.
        app = TestDevice.install();
        // No background update check here (UpdateCheckerTest runs it)
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
        // Nulling these static fields keeps state from one test's activities from reaching the
        // next.
        ReflectionHelpers.setStaticField(StatsTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(MusicManager.class, "player", null);
        // Resets a static field named controller on a class the code calls a.
        ReflectionHelpers.setStaticField(com.belmetix.mobile.webview.sdk.a.class, "controller", null);
    }

    /**
     * setup runs the lifecycle through resume, and 1.5 s of clock lets the entrance animation and
     * its delayed steps finish.
     */
    private MainMenuActivity open() {
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        TestDevice.idle(1500);
        return menu;
    }

    /**
     * Clicks by id on the current menu. Only the buttons of the shown layout respond.
     */
    private void click(int id) {
        menu.findViewById(id).performClick();
    }

    /**
     * isShown is false when any parent is hidden, so it tells which layered layout is on screen.
     */
    private boolean shown(int id) {
        return menu.findViewById(id).isShown();
    }

    /**
     * A full key press, down then up, sent through dispatchKeyEvent the way the system delivers
     * it.
     */
    private void back() {
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The idle lets the layout switch that back triggers complete.
        TestDevice.idle(100);
    }

    /**
     * The activity started once the menu has slid out, 750 ms after the click. (The host's clock
     * jumps to the end of the slide animations when they run, so only "not at once" is checked.)
     */
    private Intent startedAfterSlide() {
        // peek leaves the queue untouched, so the later get still sees the intent.
        assertNull(shadowOf(menu).peekNextStartedActivity());
        TestDevice.idle(1000);
        // One second covers the 750 ms slide.
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Every game the menu starts goes to PlayGameActivity with the new game action. Only the
     * difficulty differs.
     */
    private static void assertGame(Intent intent, int difficulty) {
        assertEquals(PlayGameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("org.belrarel.android.puzzleblox.activity.ACTION_NEW_GAME", intent.getAction());
        // -1 as the default makes a missing extra fail, since no mode uses -1.
        assertEquals(difficulty, intent.getIntExtra("difficulty", -1));
    }

    private static List<String> log(String tag) {
        // Keeps only the message text, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Back on an inner layout goes up one layer. Only on the top layout does it reach the
     * activity.
     */
    @Test
    public void layeredMenusStepInAndBackOutAndExitFinishes() {
        open();
        assertTrue(shown(R.id.button_newgame));
        click(R.id.button_newgame);
        // Declining the first tutorial offer opens the mode layout instead of starting a game.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shown(R.id.button_puzzle));
        assertFalse(shown(R.id.button_newgame));
        click(R.id.button_puzzle);
        assertTrue(shown(R.id.button_easy));
        assertFalse(shown(R.id.button_puzzle));

        // Back from the puzzle difficulties returns to the mode layout, and back again to the top.
        back();
        assertTrue(shown(R.id.button_puzzle));
        assertFalse(shown(R.id.button_easy));
        back();
        assertTrue(shown(R.id.button_newgame));
        assertFalse(shown(R.id.button_puzzle));
        assertFalse(menu.isFinishing());
        // Back on the top layout is left to the activity, which closes
        back();
        assertTrue(menu.isFinishing());

        // A second open gives a fresh activity, since the first one is finishing.
        open();
        click(R.id.button_exit);
        // Exit first hides the menu for the slide and finishes only after it.
        assertFalse(shown(R.id.button_newgame));
        assertFalse(menu.isFinishing());
        TestDevice.idle(1000);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        open();
        click(R.id.button_newgame);
        // The first new game offers the tutorial, once
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertGame(startedAfterSlide(), 0);
        // Back from the started game's slide restores the top layout. reset clears the recorded
        // dialog, so a new one can be told apart.
        back();
        ShadowAlertDialog.reset();
        click(R.id.button_newgame);
        // The offer was shown once already, so a second new game asks nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(R.id.button_puzzle);
        int[] levels = { R.id.button_easy, R.id.button_medium, R.id.button_hard, R.id.button_expert,
                R.id.button_challenge };
        for (int i = 0; i < levels.length; i++) {
            click(levels[i]);
            // The puzzle difficulties start level selection at once, with no slide, as
            // difficulties 1 to 5 in button order.
            Intent select = shadowOf(menu).getNextStartedActivity();
            assertEquals(SelectLevelActivity.class.getName(), select.getComponent().getClassName());
            assertEquals(i + 1, select.getIntExtra("difficulty", -1));
        }
        click(R.id.button_arcade);
        assertGame(startedAfterSlide(), 6);
        click(R.id.button_patience);
        assertGame(startedAfterSlide(), 7);
        click(R.id.button_instructions);
        // The instructions button starts the same difficulty 0 game as the accepted tutorial.
        assertGame(startedAfterSlide(), 0);
    }

    @Test
    public void communityButtons() throws Exception {
        open();
        click(R.id.button_community);
        assertTrue(shown(R.id.button_tellfriend));

        click(R.id.button_tellfriend);
        // Tell a friend wraps a plain text share in a chooser.
        Intent chooser = startedAfterSlide();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.msg_twitter), send.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.button_contact);
        send = startedAfterSlide().getParcelableExtra(Intent.EXTRA_INTENT);
        // The contact button sends an email share with the support address.
        assertEquals("message/rfc822", send.getType());
        assertArrayEquals(new String[] { "support@games.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(R.id.button_website);
        assertEquals("http://games.example", startedAfterSlide().getDataString());
        click(R.id.button_joincommunity);
        // Website and community are view intents on fixed addresses.
        assertEquals("http://games.example/my-projects/puzzle-blox/community", startedAfterSlide().getDataString());
        // More apps: the website's projects page without a market, the market search with one
        click(R.id.button_moreapps);
        // Without a market handler, more apps falls back to the website's projects page.
        assertEquals("http://games.example/my-projects", startedAfterSlide().getDataString());
        ComponentName market = new ComponentName("com.example.market", "com.example.market.Store");
        // Registering an activity with a filter for the market scheme makes the package manager
        // resolve market intents.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);
        click(R.id.button_moreapps);
        Intent search = startedAfterSlide();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // With a handler present, more apps opens a market search by publisher.
        assertTrue(search.getDataString().startsWith("market://search?q=pub:"));

        // Every community click logs one event in click order. The two more apps clicks both log
        // the same event, whether or not a market handler was found.
        assertEquals(List.of("onEvent EVENT.Community.TellAFriend", "onEvent EVENT.Community.WebSite",
                "onEvent EVENT.Community.JoinFacebook", "onEvent EVENT.Community.FindMoreApps",
                "onEvent EVENT.Community.FindMoreApps"),
                log("FlurryAgent").stream().filter(m -> m.startsWith("onEvent EVENT.Community"))
                        .collect(Collectors.toList()));
    }

    @Test
    public void gameNetworkButtonsOpenTheDashboard() {
        open();
        // The high scores button only switches layout. Each of the next three buttons asks the
        // game network for a screen.
        click(R.id.button_highscores);
        click(R.id.button_openfeint_scores);
        click(R.id.button_openfeint_achievements);
        click(R.id.button_openfeint_dashboard);
        // With no game network present, each request logs a refusal under its own dashboard call,
        // in click order.
        assertEquals(List.of("Dashboard.openLeaderboards: no game network",
                "Dashboard.openAchievements: no game network", "Dashboard.open: no game network"),
                log("OpenFeint").stream().filter(m -> m.startsWith("Dashboard")).collect(Collectors.toList()));
    }

    @Test
    public void trialShowsInterstitialEveryThirdStartAndOnceInCommunity() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        open();
        // The first start sets the countdown to 2 and shows the interstitial, logging once under
        // the offer tag.
        assertEquals(2, prefs.getInt("showAdCountdown", -1));
        assertEquals(1, log("OfferSdk").size());
        // Already shown on this start: the community menu does not repeat it
        click(R.id.button_community);
        assertEquals(1, log("OfferSdk").size());

        open();
        // The second start lowers the countdown to 1 and shows nothing.
        assertEquals(1, prefs.getInt("showAdCountdown", -1));
        assertEquals(1, log("OfferSdk").size());
        click(R.id.button_community);
        back();
        click(R.id.button_community);
        // Entering community on this start shows it once. Re-entering after back adds nothing
        // more, giving two in all.
        assertEquals(2, log("OfferSdk").size());

        open();
        // The third start reaches 0, still without a show.
        assertEquals(0, prefs.getInt("showAdCountdown", -1));
        assertEquals(2, log("OfferSdk").size());
        open();
        // The fourth start wraps the countdown back to 2 and shows again, so the interstitial
        // comes on every third start.
        assertEquals(2, prefs.getInt("showAdCountdown", -1));
        assertEquals(3, log("OfferSdk").size());
    }
}
