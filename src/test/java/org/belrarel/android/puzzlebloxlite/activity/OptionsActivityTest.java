package org.belrarel.android.puzzlebloxlite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.TestDevice;
import org.belrarel.android.puzzlebloxlite.theme.FormsTheme;
import org.belrarel.android.puzzlebloxlite.view.GameView2;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: the options, the theme chooser and the board drawn in the chosen theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestDevice.install();
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
    }

    @Test
    public void preferencesAndThemeChooserDrawTheBoard() throws Exception {
        Activity menu = TestDevice.launch(new Intent(app, MainMenuActivity.class));
        menu.findViewById(R.id.button_options).performClick();
        TestDevice.idle(750);
        PreferenceActivity options = (PreferenceActivity) TestDevice.launch(shadowOf(menu).getNextStartedActivity());
        for (String key : new String[] { "enableSFX", "enableMusic", "enableHQ", "enableFullscreen", "enableBackground",
                "enableVibration", "sensitivity", "themeName", "enableOnlineStatistics", "enableCheckUpdates" }) {
            assertNotNull(key, options.findPreference(key));
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default theme draws the board's red blocks as full squares
        int[] classic = drawBoard(prefs);

        // The chooser lists the installed themes; Forms and OK store its class name
        click(options, "themeName");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(list.getAdapter().getItem(i).toString());
        }
        assertEquals(2, labels.size());
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("Classic", "Forms")));
        assertEquals(labels.indexOf("Classic"), list.getCheckedItemPosition());
        list.setItemChecked(labels.indexOf("Forms"), true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle(10);
        assertEquals(FormsTheme.class.getName(), prefs.getString("themeName", null));

        // The board drawn with it: the red block is a diamond, red in its middle, not in its corner
        int[] drawn = drawBoard(prefs);
        assertTrue(isRed(classic[0]) && isRed(classic[1]));
        assertTrue(isRed(drawn[0]));
        assertFalse(Integer.toHexString(drawn[1]), isRed(drawn[1]));
    }

    @Test
    public void okWithNoThemeCheckedKeepsTheStoredOne() throws Exception {
        // The stored theme is no longer installed, so no row starts checked
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("themeName", "com.example.RemovedTheme").commit();
        PreferenceActivity options = (PreferenceActivity) TestDevice.launch(new Intent(app, OptionsActivity.class));
        click(options, "themeName");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ListView.INVALID_POSITION, ((ListView) dialog.findViewById(R.id.list)).getCheckedItemPosition());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle(10);
        assertEquals("com.example.RemovedTheme", prefs.getString("themeName", null));
    }

    /**
     * Draws the first tutorial level with the preferences into a bitmap, as the game's render
     * thread does, and returns the pixel in the middle and near the top left corner of its bottom
     * right block, a red one (type 2).
     */
    private int[] drawBoard(SharedPreferences prefs) {
        GameView2 view = new GameView2(app, new Handler(Looper.getMainLooper()));
        view.setDifficulty(0);
        view.startLevel(1);
        view.loadPreferences(prefs);
        view.attachSurface(new SurfaceView(app).getHolder());
        view.setViewSize(320, 480);
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        view.updateAndDraw(new Canvas(bitmap));
        float scale = ReflectionHelpers.<Float>getField(view, "scale");
        int x = ReflectionHelpers.<Integer>getField(view, "offsetX") + (int) (4 * 32 * scale);
        int y = ReflectionHelpers.<Integer>getField(view, "offsetY") + (int) (5 * 32 * scale);
        return new int[] { bitmap.getPixel(x + (int) (16 * scale), y + (int) (16 * scale)),
                bitmap.getPixel(x + (int) (7 * scale), y + (int) (7 * scale)) };
    }

    /** The red block's colour 0xe53935, as the 16-bit block bitmaps keep it. */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) >= 0xc0 && Color.green(pixel) <= 0x60 && Color.blue(pixel) <= 0x60;
    }

    /** Taps the preference's row in the options list. */
    private static void click(PreferenceActivity options, String key) {
        Preference preference = options.findPreference(key);
        ListView list = options.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                TestDevice.idle(10);
                return;
            }
        }
        fail(key);
    }
}
