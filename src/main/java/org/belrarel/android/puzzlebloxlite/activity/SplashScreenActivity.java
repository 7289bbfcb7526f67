/*
 * Startup screen that chains three steps through Runnables: show the EULA until it is accepted,
 * warn when no accelerometer is found, then slide the logo out and open MainMenuActivity after
 * splashDelayMs. displayEulaRunnable runs at the end of onCreate. It continues at once when
 * showEula returns true, or later from the accept callback. The accelerometer step either goes on
 * to the menu or shows a dialog. In that dialog, OK continues and cancel or back finishes this
 * activity. onCreate also initialises the application's manager and uses it to show or hide the
 * lite badge.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.List;

import org.belrarel.android.puzzlebloxlite.AppConstants;
import org.belrarel.android.puzzlebloxlite.EulaDialog;
import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;

public class SplashScreenActivity extends OnlineStatsActivity {

    /** How long to display the splash screen in milliseconds */
    private final int splashDelayMs = 2000;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SplashScreenActivity activity;

        activity = this;
        
        final Runnable displayEulaRunnable;
        final Runnable displayNoSensorDialogRunnable;
        final Runnable fadeInMainMenuRunnable;

        // Fade in the actual menu
        fadeInMainMenuRunnable = new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                // Fade out logo animation
                long oldTime;

                final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_left_out);

                // Let the animation end when the splash delay is over
                oldTime = AnimationUtils.currentAnimationTimeMillis();
                // Shifts the start so the animation ends exactly when the delay elapses. For
                // example, a 500 ms animation starts 1500 ms from now and ends at 2000 ms.
                animation.setStartTime(oldTime + splashDelayMs - animation.getDuration());
                final View splashView = findViewById(R.id.layout_splash);
                if (null != splashView) {
                    splashView.setAnimation(animation);
                    splashView.setVisibility(View.INVISIBLE);
                }

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // If the activity was finished during the delay, for example by back, the
                        // main menu is not started.
                        if (!isFinishing()) {
                            Intent mainMenuIntent = new Intent(activity, MainMenuActivity.class);

                            activity.startActivity(mainMenuIntent);
                            activity.finish();
                        }
                    }
                }, splashDelayMs);
            }
        };

        // Display error dialog if no accelerometer is present on this device
        displayNoSensorDialogRunnable =  new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                final SensorManager sensorManager;
                List<Sensor>        sensors;
                boolean hasAccelerometer;

                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                // A null or empty sensor list means no accelerometer.
                hasAccelerometer = ((null != sensors) && (sensors.size() > 0));

                if (! hasAccelerometer) {
                    
                    // The missing sensor is recorded before the user sees the dialog.
                    trackError(AppConstants.EventNames.accelerometerError, "Accelerometer not available", SplashScreenActivity.class.getName());
                    
                    new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.msg_calibrate_noaccel)
                        .setCancelable(true)
                        // Back closes the app, as the cancel button does
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override public void onCancel(DialogInterface arg0) { activity.finish(); } })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override public void onClick(DialogInterface arg0, int arg1) {
                                // OK lets the user continue to the main menu without the sensor.
                                fadeInMainMenuRunnable.run();
                            } })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                            @Override public void onClick(DialogInterface arg0, int arg1) {
                                // Cancel finishes the activity only after the same splash delay.
                                new Handler().postDelayed(new Runnable() {
                                        @Override public void run() { activity.finish(); }
                                    }, splashDelayMs);
                                }
                            })
                        .show();
                } else {
                    fadeInMainMenuRunnable.run();
                }
            }
        };

        // Display license agreement if it hasn't been accepted yet
        displayEulaRunnable =  new Runnable() {

            @Override
            public void run() {
                // A true return continues immediately. Otherwise onAccept continues once the user
                // accepts the agreement.
                if (EulaDialog.showEula(activity, new EulaDialog.OnAcceptListener() {

                    @Override
                    public void onAccept() {
                        displayNoSensorDialogRunnable.run();
                    }
                })) {
                    displayNoSensorDialogRunnable.run();
                }
            }
        };
        
        // The layout has to be set before the lite badge lookup and before the runnables look up
        // views.
        setContentView(R.layout.splashscreen);
        
        ((PuzzleBloxApplication) getApplication()).initManager();
        
        // initManager is called just before, so getManager is ready here. The badge shows only for
        // the lite build.
        findViewById(R.id.img_lite).setVisibility(((PuzzleBloxApplication) getApplication()).getManager().isLite() ? View.VISIBLE : View.GONE);

        displayEulaRunnable.run();
    }
}
