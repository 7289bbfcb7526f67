/*
 * Checks that the shared menu music player follows the enableMusic preference across the main menu
 * and options screens, and that the game view keeps a sound pool only while enableSFX is on. The
 * player is read from a static field of MusicManager. setUp clears that field so each test starts
 * without a player, and it also marks the update check as started. The first test walks one
 * sequence of resumes, pauses and preference changes, so its steps depend on their order.
 */
package org.belrarel.android.puzzlebloxlite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.belrarel.android.puzzlebloxlite.activity.MainMenuActivity;
import org.belrarel.android.puzzlebloxlite.activity.OptionsActivity;
import org.belrarel.android.puzzlebloxlite.view.GameView2;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: the menu music follows enableMusic, the game sounds follow enableSFX. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestDevice.install();
        // Clears any player left by an earlier test, so isPlaying reflects only what this test's
        // screens start.
        ReflectionHelpers.setStaticField(MusicManager.class, "player", null);
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
    }

    @Test
    public void menuMusicFollowsEnableMusic() {
        // On a menu screen, paused with it
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // setup() resumes the menu, and the menu starts the music on resume.
        assertTrue(player().isPlaying());
        menu.pause();
        assertFalse(player().isPlaying());

        // The options screen plays it too; switching the option off stops it, on brings it back
        ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class).setup();
        // The options screen resumes after the menu paused, so playback here comes from the
        // options screen itself.
        assertTrue(player().isPlaying());
        CheckBoxPreference music = (CheckBoxPreference) options.get().findPreference("enableMusic");
        music.setChecked(false);
        assertFalse(player().isPlaying());
        music.setChecked(true);
        assertTrue(player().isPlaying());
        // Left unticked on purpose: the stored preference is what keeps the menu silent when it
        // resumes below.
        music.setChecked(false);
        options.pause();

        // Switched off, the menu stays silent
        menu.resume();
        assertFalse(player().isPlaying());
    }

    @Test
    public void gameSoundsFollowEnableSfx() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        GameView2 view = new GameView2(app, new Handler(Looper.getMainLooper()));
        view.loadPreferences(prefs);
        // With default preferences the view loads a sound pool.
        assertNotNull(ReflectionHelpers.getField(view, "soundPool"));
        prefs.edit().putBoolean("enableSFX", false).commit();
        view.loadPreferences(prefs);
        // Loading again after enableSFX is turned off leaves the field null rather than keeping
        // the earlier pool.
        assertNull(ReflectionHelpers.getField(view, "soundPool"));
    }

    private static MediaPlayer player() {
        return ReflectionHelpers.getStaticField(MusicManager.class, "player");
    }
}
