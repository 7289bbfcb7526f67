/*
 * Checks that a tap on the main menu's logo opens AboutActivity, and that this screen shows the
 * app name and the installed package's version name. The version name is set on the device's
 * package info before the menu launches. The update check is marked as started, so no background
 * call runs during the test.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.TestDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Job 18: the About screen, opened by a tap on the main menu's logo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutActivityTest {

    @Test
    public void logoOpensAboutWithNameAndVersion() throws Exception {
        Application app = TestDevice.install();
        ReflectionHelpers.setStaticField(MainMenuActivity.class, "updateCheckStarted", true);
        // A version name of this install, not one the app could hold itself
        TestDevice.packageInfo().versionName = "7.1.2-installed";
        Activity menu = TestDevice.launch(new Intent(app, MainMenuActivity.class));
        menu.findViewById(R.id.img_logo).performClick();
        // Gives any delayed work after the tap 750 ms of the main looper's clock before the
        // started intent is read.
        TestDevice.idle(750);
        Activity about = TestDevice.launch(shadowOf(menu).getNextStartedActivity());
        assertEquals(AboutActivity.class, about.getClass());
        assertEquals(app.getString(R.string.app_name), text(about, R.id.text_about_name));
        // Matching this string, which exists only in the package info, shows the screen takes its
        // version from the install.
        assertEquals("7.1.2-installed", text(about, R.id.text_version));
    }

    private static String text(Activity activity, int id) {
        // Casts to TextView, so each id passed in must name a text view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
