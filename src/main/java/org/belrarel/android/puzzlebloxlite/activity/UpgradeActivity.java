/*
 * Upgrade screen that animates a logo and four feature texts into view and plays menu music while
 * it is in the foreground. One button opens the full version's store page, using a resource URL as
 * a fallback. Two further buttons are wired only when that first button exists in the layout. One
 * of them starts EnterCBAppsCouponActivity for a result, and an OK result relaunches the app's
 * launch activity.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.belrarel.android.puzzlebloxlite.MusicManager;
import org.belrarel.android.puzzlebloxlite.R;

public class UpgradeActivity extends OnlineStatsActivity
{
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code 1 matches the one used when starting EnterCBAppsCouponActivity below.
        // CLEAR_TOP together with NEW_TASK restarts the app from its launch activity.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
        	Context context = getBaseContext();
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade);
        
        // Create wave animations for text fields
        final UpgradeActivity activity = this;
        Animation[] anims = new Animation[4];
		// The feature texts start one after another, 250 ms apart: at now+250, +500, +750 and
		// +1000. The logo starts together with the first.
		long delay = AnimationUtils.currentAnimationTimeMillis() + 250;
		for (int i = 0; i < anims.length; i++)
		{
			anims[i] = AnimationUtils.loadAnimation(activity, R.anim.wave_scale);
			anims[i].setStartTime(delay + i * 250);
		}
		Animation animLogo = AnimationUtils.loadAnimation(activity, R.anim.slide_down_in);
		animLogo.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 250);
		
		ImageView imgLogo = (ImageView) findViewById(R.id.img_logo);
		imgLogo.setAnimation(animLogo);
		
		View textFeature = findViewById(R.id.text_feature1);
		textFeature.setAnimation(anims[0]);
		textFeature = findViewById(R.id.text_feature2);
		textFeature.setAnimation(anims[1]);
		textFeature = findViewById(R.id.text_feature3);
		textFeature.setAnimation(anims[2]);
		textFeature = findViewById(R.id.text_feature4);
		textFeature.setAnimation(anims[3]);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/brady.ttf");
		Button btnMarket = (Button) findViewById(R.id.btn_market);
		if (btnMarket != null)
		{
			btnMarket.setTypeface(font);
			btnMarket.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://market.android.com/details?id=org.belrarel.android.puzzleblox"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// NEW_TASK opens the store page in its own task. If no app handles that
						// URI, the resource URL below is tried, and a second failure is ignored.
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e)
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(getResources().getString(R.string.url_puzzleblox_upgrade)));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e2)
						{
						}
					}
				}
			});
			// These two buttons are looked up only inside the block for the first button, so a
			// layout without it leaves them unwired.
			Button btnADLeads = (Button) findViewById(R.id.btn_adleads);
			if (btnADLeads != null)
			{
				btnADLeads.setTypeface(font);
				btnADLeads.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						com.belmetix.mobile.webview.sdk.b sdk = com.belmetix.mobile.webview.sdk.a.b(activity.getApplication());
						
						if (sdk.e())
						{
							sdk.g();
						}
						else
						{
							sdk.f();
						}
					}
				});
			}
			Button btnComputerBild = (Button) findViewById(R.id.btn_computerbild);
			if (btnComputerBild != null)
			{
				btnComputerBild.setTypeface(font);
				btnComputerBild.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent(activity, EnterCBAppsCouponActivity.class);
						// Request code 1 is the value onActivityResult checks for.
						startActivityForResult(intent, 1);
					}
				});
			}
		}

		TextView textMarketHelp = (TextView) findViewById(R.id.text_markethelp);
		if (textMarketHelp != null)
		{
			textMarketHelp.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(getResources().getString(R.string.url_puzzleblox_market_help)));
						// If no app can open the help URL, the click silently does nothing.
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e)
					{
					}
				}
			});
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stop the Menu Music
		MusicManager.pauseAll();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		

		// Start the Menu Music
		MusicManager.startMusic(this);
	}
}
