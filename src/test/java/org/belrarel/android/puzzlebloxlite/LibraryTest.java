/*
 * Tests two library classes: ResourceData, which saves named values to a file in the app's files
 * directory and reads them back in a new instance without the value appearing as plain text, and
 * HtmlPages, which resolves page paths by screen orientation and density. setUp clears HtmlPages'
 * static instance, so each test gets an instance built in that test and not one left over from an
 * earlier test.
 */
package org.belrarel.android.puzzlebloxlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.a.a.resource.ResourceData;
import com.belmetix.sdk.HtmlPages;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.belrarel.android.puzzlebloxlite.activity.AboutActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Job 19: the library's encrypted store and the offer page lookup. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(HtmlPages.class, "instance", null);
    }

    @Test
    public void resourceDataKeepsValuesEncrypted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResourceData data = new ResourceData(app);
        data.setValue("player", "Secret Player 42");
        assertTrue(data.save(app));

        // A fresh instance reads the saved file, so the round trip goes through storage and not
        // through the first object's memory.
        assertEquals("Secret Player 42", new ResourceData(app).getValue("player"));
        String file = new String(Files.readAllBytes(new File(app.getFilesDir(), "PflxResourceData").toPath()));
        // The value's name stays readable in the file while the value itself does not.
        assertTrue(file.contains("player="));
        assertFalse(file.contains("Secret"));
    }

    @Test
    @Config(qualifiers = "port-hdpi")
    public void htmlPagesResolveForOrientationAndDensity() throws Exception {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        HtmlPages pages = HtmlPages.getInstance(activity);
        String base = pages.getBasePath() + "/";
        assertEquals(base + "html/portrait/hdpi/registration.html", pages.getRegistrationPath(activity));
        // The multi-offer page resolves without any orientation or density folder.
        assertEquals(base + "html/multioffer.html", pages.getMultiofferPath(activity));
        // Both are shipped pages
        try (InputStream in = activity.getAssets().open("html/portrait/hdpi/registration.html")) {
            // Reading one byte proves the path names a real asset and was not merely formed.
            assertTrue(in.read() >= 0);
        }
        try (InputStream in = activity.getAssets().open("html/multioffer.html")) {
            assertTrue(in.read() >= 0);
        }
    }
}
