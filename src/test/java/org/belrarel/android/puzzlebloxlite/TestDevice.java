package org.belrarel.android.puzzlebloxlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The device the app runs on in its host, Robolectric, shared by the start and the tests: the
 * package installed signed (as a device installs it, so a signature check against itself matches),
 * an accelerometer, and the app's menu music known to the media player.
 */
public final class TestDevice {

    private TestDevice() {
    }

    /** Sets up the device and returns the app; call before building any activity. */
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        packageInfo().signatures = new Signature[] { new Signature("0123456789abcdef") };
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A long clip: a short looping one keeps the main looper's clock busy.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.music),
                new ShadowMediaPlayer.MediaInfo(120000, 0));
        return app;
    }

    /** The installed package's info. */
    public static PackageInfo packageInfo() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    /** Builds, creates, starts and resumes the activity the intent names. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the given time pass on the main thread's clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
