package org.belrarel.android.puzzlebloxlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import appstore.AppStoreStub;

/**
 * The start of the app in its host, Robolectric: the package installed signed on a device with an
 * accelerometer that plays the app's music, the app store's version service on this machine, then
 * the launcher activity the manifest names, the licence accepted as a first-time user does, and
 * the main menu. Each screen reached is written as a PNG under target/screens/.
 * Run it with: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = TestDevice.install();
        PackageInfo info = TestDevice.packageInfo();
        // The app store's version service on this machine, at the port the app asks, answering
        // the installed version
        AppStoreStub store = AppStoreStub.start(Uri.parse(app.getString(R.string.url_update_check)).getPort(),
                info.versionCode);
        try {
            Activity splash = TestDevice.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            TestDevice.idle(500);
            AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
            save(splash, licence, "1-splash");
            licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestDevice.idle(3000);
            Activity menu = TestDevice.launch(shadowOf(splash).getNextStartedActivity());
            TestDevice.idle(2000);
            save(menu, null, "2-main-menu");
        } finally {
            store.stop();
        }
    }

    /** Draws the activity's window, and a showing dialog centred over it, to target/screens/NAME.png. */
    private static void save(Activity activity, AlertDialog dialog, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                    (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
