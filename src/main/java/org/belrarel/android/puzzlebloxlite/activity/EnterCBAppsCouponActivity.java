/*
 * The OK button trims the typed coupon and, if anything is left, checks it through the
 * application's manager on a new thread. The answer is posted back through the handler, so the
 * toast, the tracking event, setResult and finish all run on the UI thread.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.belrarel.android.puzzlebloxlite.AppConstants;
import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;

/**
 * Coupon entry. The coupon is checked by the licence host off the main thread; a valid one
 * returns RESULT_OK, an empty or refused one keeps this screen open with a message.
 */
public class EnterCBAppsCouponActivity extends OnlineStatsActivity {

	/**
	 * Created as the activity is built on the main thread, so the runnables posted to it run on
	 * that thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entercoupon);

		final EditText editCoupon = (EditText) findViewById(R.id.edit_coupon);
		Button btnOk = (Button) findViewById(R.id.button_ok);
		Button btnCancel = (Button) findViewById(R.id.button_cancel);

		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because of the trim, a coupon made only of spaces counts as empty.
				final String coupon = editCoupon.getText().toString().trim();
				if (coupon.length() == 0) {
					Toast.makeText(EnterCBAppsCouponActivity.this, R.string.msg_coupon_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				activateCoupon(coupon);
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult here, so the caller gets the default RESULT_CANCELED.
				finish();
			}
		});
	}

	private void activateCoupon(final String coupon) {
		final String host = getString(R.string.license_host);
		final PuzzleBloxApplication app = (PuzzleBloxApplication) getApplication();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs on the worker thread; the result reaches the UI only through the
				// posted runnable.
				final boolean valid = app.getManager().activateCoupon(host, coupon);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (valid) {
							HashMap<String, String> parameters = new HashMap<String, String>();
							parameters.put(AppConstants.EventNames.coupon, coupon);
							trackEvent(AppConstants.EventNames.cbAppsActivated, parameters);
							// Set before finish so the calling screen receives RESULT_OK.
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(EnterCBAppsCouponActivity.this, R.string.msg_coupon_invalid, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}
}
