package org.belrarel.android.puzzlebloxlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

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
        Application app = RuntimeEnvironment.getApplication();
        // Installed as a device installs it: signed, so a signature check against itself matches
        PackageInfo info =
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature("0123456789abcdef") };
        // A device with an accelerometer
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // that plays the app's own menu music (a long clip: a short looping one keeps the clock busy)
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.music),
                new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The app store's version service on this machine, at the port the app asks, answering
        // the installed version
        AppStoreStub store = AppStoreStub.start(Uri.parse(app.getString(R.string.url_update_check)).getPort(),
                info.versionCode);
        try {
            Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            idle(500);
            AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
            save(splash, licence, "1-splash");
            licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(3000);
            Activity menu = launch(shadowOf(splash).getNextStartedActivity());
            idle(2000);
            save(menu, null, "2-main-menu");
        } finally {
            store.stop();
        }
    }

    /** Builds, creates, starts and resumes the activity the intent names. */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the given time pass on the main thread's clock. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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
