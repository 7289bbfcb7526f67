/*
 * Tests the usage statistics that StatsTracker writes as FlurryAgent log lines. These cover
 * sessions and screen events per activity, events from menu buttons, silence when
 * enableOnlineStatistics is off, and error reports from the uncaught exception handler. setUp
 * resets the tracker's static instance, the music player and the update check flag. It also marks
 * the licence as accepted so the splash goes on to the menu. The default uncaught exception
 * handler is saved in setUp and restored in tearDown, because the crash test replaces it.
 */
package org.belrarel.android.puzzlebloxlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.belrarel.android.puzzlebloxlite.activity.MainMenuActivity;
import org.belrarel.android.puzzlebloxlite.activity.SplashScreenActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Job 16: usage statistics through the FlurryAgent stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatsTrackerTest {

    private Application app;
    /**
     * The handler in place before each test; it is put back afterwards so that a handler installed
     * during a test does not outlive it.
     */
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() {
        app = TestDevice.install();
        original = Thread.getDefaultUncaughtExceptionHandler();
        ReflectionHelpers.setStaticField(StatsTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
        ReflectionHelpers.setStaticField(MusicManager.class, "player", null);
        // With the licence already accepted, startApp needs no dialog click before the splash
        // opens the menu.
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private static List<String> flurry(String prefix) {
        // Returns the FlurryAgent messages that start with the prefix, in logging order; the
        // prefix "on" matches onStartSession, onEvent, onEndSession and onError lines alike.
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).filter(m -> m.startsWith(prefix))
                .collect(Collectors.toList());
    }

    /** Starts the app: the splash screen, then the main menu it opens; the splash is then stopped. */
    private ActivityController<MainMenuActivity> startApp() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Two seconds on the main looper's clock lets the splash start the menu, which is then
        // built from the intent the splash started.
        TestDevice.idle(2000);
        ActivityController<MainMenuActivity> menu =
                Robolectric.buildActivity(MainMenuActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        // The splash is stopped only after the menu is set up, so its end-of-session line comes
        // last.
        splash.pause().stop();
        return menu;
    }

    @Test
    public void screensLogSessionsAndEvents() {
        startApp();
        String splash = SplashScreenActivity.class.getName();
        String menu = MainMenuActivity.class.getName();
        // The menu's session starts before the splash's session ends, because startApp stops the
        // splash only after setting up the menu.
        assertEquals(List.of("onStartSession " + splash, "onEvent EVENT.Activity.SplashScreenActivity",
                "onStartSession " + menu, "onEvent EVENT.Activity.MainMenuActivity", "onEndSession " + splash),
                flurry("on"));
    }

    @Test
    public void aScreenThatComesBackLogsAgain() {
        ActivityController<MainMenuActivity> menu = startApp();
        menu.pause().stop();
        // Clearing here keeps only the lines written from the restart on, so the earlier
        // end-of-session line is not counted.
        ShadowLog.clear();
        menu.restart().resume();
        menu.get().findViewById(R.id.button_website).performClick();
        // The restart logs a new session and screen event, and the website button adds its own
        // named event.
        assertEquals(List.of("onStartSession " + MainMenuActivity.class.getName(),
                "onEvent EVENT.Activity.MainMenuActivity", "onEvent " + AppConstants.EventNames.webSite), flurry("on"));
    }

    @Test
    public void untickedStatisticsLogNothing() {
        // Stored before any screen starts, so the option is already off when the first screen
        // runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableOnlineStatistics", false).commit();
        startApp();
        assertEquals(List.of(), flurry("on"));
    }

    @Test
    public void crashHandlerReportsAndHandsOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Collects what the crash handler passes on, in place of the handler the test runner had.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        // The splash is set up before the crashing thread starts, so its reporting is in place
        // when the crash happens.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        IllegalStateException crash = new IllegalStateException("crash");
        Thread thread = new Thread(() -> {
            throw crash;
        }, "crasher");
        thread.start();
        // The uncaught handler runs on the dying thread before it ends, so after join both the
        // hand-on and the report are complete.
        thread.join();
        assertEquals(List.of(crash), handedOn);
        List<String> errors = flurry("onError");
        assertEquals(1, errors.size());
        // The first frame named is this test method, where the exception was created, not the
        // lambda that throws it.
        assertTrue(errors.get(0), errors.get(0).startsWith("onError ERROR.UnhandledException "
                + "java.lang.IllegalStateException in " + StatsTrackerTest.class.getName() + ".crashHandlerReportsAndHandsOn(:"));
        // After the frame come the thread's name and then the exception's own trace.
        assertTrue(errors.get(0), errors.get(0).contains(") (Thread crasher)\njava.lang.IllegalStateException: crash"));
        splash.finish();
    }
}
