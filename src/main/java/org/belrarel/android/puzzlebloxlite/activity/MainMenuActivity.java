/*
 * Runs the game's start screen as a stack of button layers that slide in and out, where each
 * button either swaps to another layer or opens another screen. onCreate loads preferences, may
 * trigger an interstitial on a stored countdown, starts the logo and background animations, wires
 * the buttons, and once per process starts a background update check that can post a notification.
 * showLayout pushes layers onto layoutStack and the back key pops them, so the stack's last
 * element is the layer most recently brought in. Most launches go through startActivityDelayed so
 * the current layer animates out first, and onResume animates that same layer back in on return.
 */
package org.belrarel.android.puzzlebloxlite.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.openfeint.api.ui.Dashboard;

import java.util.HashMap;
import java.util.Stack;

import org.belrarel.android.puzzlebloxlite.AppConstants;
import org.belrarel.android.puzzlebloxlite.EditionChecker;
import org.belrarel.android.puzzlebloxlite.GameSaveManager;
import org.belrarel.android.puzzlebloxlite.MusicManager;
import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;
import org.belrarel.android.puzzlebloxlite.UpdateChecker;

/**
 * The start screen and menu
 * 
 */
public class MainMenuActivity extends OnlineStatsActivity {
	/**
	 * Static so the update check in onCreate runs at most once per process rather than once per
	 * activity creation; it is set before the preference is read.
	 */
	static private boolean updateCheckStarted = false;

	/*
	 * The individual layers of the menu
	 */
	ViewGroup mainMenuLayout;
	ViewGroup gameModeLayout;
	ViewGroup difficultyLayout;
	ViewGroup communityLayout;
	ViewGroup highScoresLayout;

	/*
	 * Objects responsible for performing different state transitions
	 */
	Handler handler = new Handler();

	/**
	 * History of shown layers, newest last; lastElement() is the layer on screen. Entries are cast
	 * back to ViewGroup when read, and the exit button leaves a null entry on top.
	 */
	Stack layoutStack = new Stack();

	/**
	 * Created in onCreate and queried in onResume to decide how the resume button is shown.
	 */
	private GameSaveManager gameSaveManager;

	/**
	 * Default shared preferences holding the ad countdown, the firstGame flag and the enableHQ
	 * switch read below.
	 */
	SharedPreferences preferences;

	com.belmetix.mobile.webview.sdk.b adController;

	/**
	 * Edition state from the application object; it decides the ads, the lite badge, the demo
	 * images and whether the upgrade button shows.
	 */
	EditionChecker licenseState;

	/**
	 * Set when an interstitial was triggered in onCreate or by the community button, so the
	 * community button triggers one at most per activity instance.
	 */
	boolean adShown;

	/**
	 * Set true in onResume and false by the actions that open another screen of this app or a
	 * dashboard view.
	 */
	boolean menuVisible;

	/**
	 * Schedules the launch 750 ms ahead on the main-thread handler and animates the top layer out
	 * to the left right away, so the buttons leave before the next screen covers them. The layer
	 * stays on the stack, which is what lets onResume bring it back. Launch failures end in the
	 * startActivity override below.
	 */
	private void startActivityDelayed(final Intent intent) {
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				startActivity(intent);
			}
		}, 750);

		// Move the current menu layout out of screen
		if (layoutStack.size() > 0) {
			animateLayoutOut((ViewGroup) layoutStack.lastElement(), false);
		}
	}

	/**
	 * Staggers each non-GONE child's entrance 100 ms apart, starting offset ms from now: with
	 * offset 200 and three visible children they start at +200, +300 and +400 ms. GONE children
	 * keep their index in the delay but stay hidden. With reverse, children are taken last to
	 * first and enter from the left instead of the right. The layer is made visible and brought to
	 * front so it draws above the one leaving; a null layout does nothing.
	 */
	private void animateLayoutIn(ViewGroup layout, long offset, boolean reverse) {
		if (layout != null) {
			long start = AnimationUtils.currentAnimationTimeMillis() + offset;
			int count = layout.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = layout.getChildAt(reverse ? (count - i - 1) : i);
				if (child.getVisibility() != View.GONE) {
					Animation a = AnimationUtils.loadAnimation(this, reverse ? R.anim.main_button_left_in
							: R.anim.main_button_right_in);
					a.setStartTime(start + i * 100);
					child.setAnimation(a);
					child.setVisibility(View.VISIBLE);
				}
			}
			layout.setVisibility(View.VISIBLE);
			layout.bringToFront();
		}
	}

	/**
	 * Counterpart of animateLayoutIn with no offset: each non-GONE child gets an exit animation,
	 * left by default and right with reverse, and becomes INVISIBLE so it keeps its space. The
	 * ViewGroup's own visibility is left unchanged.
	 */
	private void animateLayoutOut(ViewGroup layout, boolean reverse) {
		if (layout != null) {
			long start = AnimationUtils.currentAnimationTimeMillis();
			int count = layout.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = layout.getChildAt(reverse ? (count - i - 1) : i);
				if (child.getVisibility() != View.GONE) {
					Animation a = AnimationUtils.loadAnimation(this, reverse ? R.anim.main_button_right_out
							: R.anim.main_button_left_out);
					a.setStartTime(start + i * 100);
					child.setAnimation(a);
					child.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Sends the resume action to the game screen with no difficulty or level extras, unlike
	 * startNewGame.
	 */
	protected final void resumeGame() {
		menuVisible = false;
		Intent intent = new Intent(this, PlayGameActivity.class);
		intent.setAction("org.belrarel.android.puzzleblox.activity.ACTION_RESUME_GAME");

		startActivityDelayed(intent);
	}

	/**
	 * Starts level selection immediately rather than through startActivityDelayed, so the current
	 * layer does not animate out. The buttons pass 1 to 4 for easy through expert and 5 for
	 * challenge.
	 */
	protected final void openSelectLevel(int difficulty) {
		menuVisible = false;
		Intent intent = new Intent(this, SelectLevelActivity.class);
		intent.putExtra("difficulty", difficulty);
		startActivity(intent);
	}


	/**
	 * Display one of the menu layouts
	 */
	protected final void showLayout(ViewGroup targetLayout) {
		if (layoutStack.size() > 0) {
			ViewGroup layout = (ViewGroup) layoutStack.lastElement();

			// Without this check a repeated tap would push the same layer twice and need two back
			// presses to leave it.
			if (layout == targetLayout)
				return;

			animateLayoutOut(layout, false);
		}

		// The 200 ms offset lets the old layer's exit start first. With null, animateLayoutIn does
		// nothing, but null is still pushed, as the exit button relies on.
		animateLayoutIn(targetLayout, 200, false);
		layoutStack.push(targetLayout);
	}

	/**
	 * Open the activity with the highscores
	 */
	protected final void openHighScores() {
		menuVisible = false;
		startActivityDelayed(new Intent(this, HighScoresActivity.class));
	}

	/**
	 * Start a new game in the specified difficulty
	 */
	protected final void startNewGame(int difficulty) {
		menuVisible = false;
		// A new game always begins at level 1; difficulty 0 comes from the instructions button and
		// the first-game prompt, 6 from arcade and 7 from patience.
		Intent intent = new Intent(this, PlayGameActivity.class);
		intent.setAction("org.belrarel.android.puzzleblox.activity.ACTION_NEW_GAME");
		intent.putExtra("difficulty", difficulty);
		intent.putExtra("level", 1);

		startActivityDelayed(intent);
	}

	protected final void openAbout() {
		menuVisible = false;
		startActivityDelayed(new Intent(this, AboutActivity.class));
	}

	protected final void openOptions() {
		menuVisible = false;
		startActivityDelayed(new Intent(this, OptionsActivity.class));
	}

	protected final void openMoreApps() {
		trackEvent(AppConstants.EventNames.findMoreApps);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=pub:\"Sample Games Studio\""));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// resolveActivity checks whether any installed app handles the market URI; if none does,
		// the same view intent is rebuilt for a web address instead.
		if (intent.resolveActivity(getPackageManager()) != null)
			startActivityDelayed(intent);
		else {
			// If Android Market is missing, fall back to website
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://games.example/my-projects"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityDelayed(intent);
		}
	}

	protected final void openWebsite() {
		trackEvent(AppConstants.EventNames.webSite);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://games.example"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityDelayed(intent);
	}

	protected final void openCommunity() {
		trackEvent(AppConstants.EventNames.joinFacebook);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://games.example/my-projects/puzzle-blox/community"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityDelayed(intent);
	}

	protected final void tellFriend() {
		String title = getResources().getString(R.string.menu_tellfriend);
		String subject = getResources().getString(R.string.app_name);
		String msg = getResources().getString(R.string.msg_twitter);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The chooser shows the app picker under the menu title each time instead of a remembered
		// default.
		startActivityDelayed(Intent.createChooser(sendIntent, title));

		// Tracking runs before the share screen actually opens, since the launch itself waits 750
		// ms.
		trackEvent(AppConstants.EventNames.tellAFriend);
	}

	protected final void contactSupport() {
		String title = getResources().getString(R.string.menu_contact);
		String subject = getResources().getString(R.string.email_contact_title);
		String msg = getResources().getString(R.string.email_contact_body);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// This MIME type limits the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@games.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityDelayed(Intent.createChooser(emailIntent, title));
	}

	protected final void openUpgrade() {
		menuVisible = false;
		startActivityDelayed(new Intent(this, UpgradeActivity.class));
	}

	/**
	 * Start-up order matters: the ad decision and preferences come first, then setContentView,
	 * since every findViewById below needs the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Obtained on each creation from the application; whether e() returns true decides if g()
		// or f() is called.
		adController = com.belmetix.mobile.webview.sdk.a.b(getApplication());
		licenseState = ((PuzzleBloxApplication) getApplication()).getManager();

		// Show intermediate advertisement
		int showAdCountdown = preferences.getInt("showAdCountdown", 0);
		// The countdown persists across launches. Its default of 0 means the first launch without
		// the full app triggers the ad, after which it resets to 2 and drops by one per creation:
		// 2, then 1, then 0 triggers again, so every third creation shows one.
		if (licenseState.isFullAppMissing() && (showAdCountdown <= 0)) {
			if (adController.e())
				adController.g();
			else
				adController.f();

			// Set countdown to 2 here again after showing an ad
			preferences.edit().putInt("showAdCountdown", 2).commit();
			adShown = true;
		} else {
			// Decrement counter
			preferences.edit().putInt("showAdCountdown", showAdCountdown - 1).commit();
		}

		// Load new layout
		setContentView(R.layout.mainmenu);

		gameSaveManager = new GameSaveManager(this);

		// Load the appropriate animations
		Animation animLogo = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
		Animation animCopyright = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);

		// Adjust the delay before the animations
		animLogo.setStartOffset(500);
		animCopyright.setStartOffset(750);

		// Bind the animations to their views
		ImageView imgLogo = (ImageView) findViewById(R.id.img_logo);
		TextView txtCopyright = (TextView) findViewById(R.id.text_copyright);
		imgLogo.setAnimation(animLogo);
		txtCopyright.setAnimation(animCopyright);

		// If we have a stored licence, show the large lite edition image
		ImageView imgLite = (ImageView) findViewById(R.id.img_lite);
		ImageView imgDemoPuzzle = (ImageView) findViewById(R.id.img_puzzle_demo);
		ImageView imgDemoChallenge = (ImageView) findViewById(R.id.img_challenge_demo);
		// With a stored access key the lite badge waves in after 1.5 s; otherwise it is GONE so it
		// takes no space.
		if (licenseState.hasStoredAccessKey()) {
			Animation animLite = AnimationUtils.loadAnimation(this, R.anim.wave_scale);
			animLite.setStartOffset(1500);
			imgLite.setAnimation(animLite);
			imgLite.setVisibility(View.VISIBLE);
		} else
			imgLite.setVisibility(View.GONE);

		// The demo images show only for the trial edition.
		if (licenseState.isTrialEdition()) {
			imgDemoPuzzle.setVisibility(View.VISIBLE);
			imgDemoChallenge.setVisibility(View.VISIBLE);
		} else {
			imgDemoPuzzle.setVisibility(View.GONE);
			imgDemoChallenge.setVisibility(View.GONE);
		}

		// Only run animations in HQ Mode
		if (preferences.getBoolean("enableHQ", false)) {
			// Any exception while loading or attaching these background animations is swallowed so
			// the menu still appears without them.
			try {
				findViewById(R.id.main_layer_1).setAnimation(AnimationUtils.loadAnimation(this, R.anim.main_layer_1));
				findViewById(R.id.main_layer_2).setAnimation(AnimationUtils.loadAnimation(this, R.anim.main_layer_2));
				findViewById(R.id.main_layer_3).setAnimation(AnimationUtils.loadAnimation(this, R.anim.main_layer_3));
				findViewById(R.id.main_cloud_1).setAnimation(AnimationUtils.loadAnimation(this, R.anim.main_cloud_1));
				findViewById(R.id.main_cloud_2).setAnimation(AnimationUtils.loadAnimation(this, R.anim.main_cloud_2));
			} catch (Exception e) {
			}
		}

		// Get references to the different menu layouts
		mainMenuLayout = (ViewGroup) findViewById(R.id.layout_mainmenu);
		gameModeLayout = (ViewGroup) findViewById(R.id.layout_gamemode);
		difficultyLayout = (ViewGroup) findViewById(R.id.layout_difficulty);
		communityLayout = (ViewGroup) findViewById(R.id.layout_community);
		highScoresLayout = (ViewGroup) findViewById(R.id.layout_highscores);

		// Wait for animations to finish before showing the layout
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				try {
					// Clearing first leaves the main menu as the only entry, the base layer that
					// onKeyDown never pops because it needs more than one entry.
					layoutStack.clear();
					showLayout(mainMenuLayout);
				} catch (Exception e) {

				}
			}
		}, 1500);

		// Load the custom button font
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/brady.ttf");
		// Tapping the logo opens the About screen.
		findViewById(R.id.img_logo).setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openAbout();
			}
		});

		// Retrieve all buttons from the main menu
		Button btnNewGame = (Button) findViewById(R.id.button_newgame);
		Button btnHighScores = (Button) findViewById(R.id.button_highscores);
		Button btnOptions = (Button) findViewById(R.id.button_options);
		Button btnCommunity = (Button) findViewById(R.id.button_community);
		Button btnExit = (Button) findViewById(R.id.button_exit);
		Button btnJoinCommunity = (Button) findViewById(R.id.button_joincommunity);
		Button btnTellFriend = (Button) findViewById(R.id.button_tellfriend);
		Button btnContactSupport = (Button) findViewById(R.id.button_contact);
		Button btnMoreApps = (Button) findViewById(R.id.button_moreapps);
		Button btnWebsite = (Button) findViewById(R.id.button_website);
		Button btnResumeGame = (Button) findViewById(R.id.button_resumegame);
		Button btnInstructions = (Button) findViewById(R.id.button_instructions);
		Button btnPuzzle = (Button) findViewById(R.id.button_puzzle);
		Button btnArcadeMode = (Button) findViewById(R.id.button_arcade);
		Button btnPatienceMode = (Button) findViewById(R.id.button_patience);
		Button btnChallenge = (Button) findViewById(R.id.button_challenge);
		Button btnUpgrade = (Button) findViewById(R.id.button_upgrade);

		// On the full version the upgrade button is hidden, but its listener is still attached
		// below.
		if (licenseState.isFullVersion())
			findViewById(R.id.button_upgrade).setVisibility(View.GONE);

		// Retrieve all buttons from the difficulty selection
		Button btnEasy = (Button) findViewById(R.id.button_easy);
		Button btnMedium = (Button) findViewById(R.id.button_medium);
		Button btnHard = (Button) findViewById(R.id.button_hard);
		Button btnExpert = (Button) findViewById(R.id.button_expert);

		// Retrieve all buttons used by the high scores page
		Button btnLocalScores = (Button) findViewById(R.id.button_local_scores);
		Button btnOpenFeintScores = (Button) findViewById(R.id.button_openfeint_scores);
		Button btnOpenFeintAchievements = (Button) findViewById(R.id.button_openfeint_achievements);
		Button btnOpenFeintDashboard = (Button) findViewById(R.id.button_openfeint_dashboard);

		// Let all buttons open the same style typeface
		btnNewGame.setTypeface(face);
		btnNewGame.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				showLayout(gameModeLayout);

				// firstGame defaults to true, so the first tap offers the tutorial at difficulty 0
				// in a dialog above the game-mode layer. The flag is cleared before the dialog
				// shows, so cancelling also stops the question while the preference stays false.
				if (preferences.getBoolean("firstGame", true)) {
					preferences.edit().putBoolean("firstGame", false).commit();
					new AlertDialog.Builder(MainMenuActivity.this).setTitle(R.string.app_name)
							.setMessage(R.string.msg_firststart).setCancelable(true)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startNewGame(0);
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								// Cancelling just dismisses the dialog and leaves the game-mode
								// layer showing.
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}
		});

		btnOptions.setTypeface(face);
		btnOptions.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openOptions();
			}
		});

		btnHighScores.setTypeface(face);
		btnHighScores.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				showLayout(highScoresLayout);
			}
		});

		btnCommunity.setTypeface(face);
		btnCommunity.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Show interstitial advertisement once
				if (licenseState.isFullAppMissing() && !adShown) {
					// Set before triggering so later taps in this instance go straight to the
					// community layer.
					adShown = true;

					if (adController.e()) {
						adController.g();
					} else {
						adController.f();
					}
				}

				showLayout(communityLayout);
			}
		});

		btnWebsite.setTypeface(face);
		btnWebsite.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openWebsite();
			}
		});

		btnMoreApps.setTypeface(face);
		btnMoreApps.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openMoreApps();
			}
		});

		btnJoinCommunity.setTypeface(face);
		btnJoinCommunity.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openCommunity();
			}
		});

		btnUpgrade.setTypeface(face);
		btnUpgrade.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openUpgrade();
			}
		});

		btnTellFriend.setTypeface(face);
		btnTellFriend.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				tellFriend();
			}
		});

		btnContactSupport.setTypeface(face);
		btnContactSupport.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				contactSupport();
			}
		});

		btnExit.setTypeface(face);
		btnExit.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// showLayout(null) animates the current layer out and pushes null; finish waits
				// the same 750 ms as delayed launches so that exit animation can play.
				showLayout(null);
				handler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						finish();
					}
				}, 750);
			}
		});

		btnResumeGame.setTypeface(face);
		btnResumeGame.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				resumeGame();
			}
		});

		btnPuzzle.setTypeface(face);
		btnPuzzle.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				showLayout(difficultyLayout);
			}
		});

		btnArcadeMode.setTypeface(face);
		btnArcadeMode.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				startNewGame(6);
			}
		});

		btnPatienceMode.setTypeface(face);
		btnPatienceMode.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				startNewGame(7);
			}
		});

		btnChallenge.setTypeface(face);
		btnChallenge.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Challenge uses the level selection screen rather than starting at level 1.
				openSelectLevel(5);
			}
		});

		btnInstructions.setTypeface(face);
		btnInstructions.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				startNewGame(0);
			}
		});

		btnEasy.setTypeface(face);
		btnEasy.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openSelectLevel(1);
			}
		});

		btnMedium.setTypeface(face);
		btnMedium.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openSelectLevel(2);
			}
		});

		btnHard.setTypeface(face);
		btnHard.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openSelectLevel(3);
			}
		});

		btnExpert.setTypeface(face);
		btnExpert.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openSelectLevel(4);
			}
		});

		btnLocalScores.setTypeface(face);
		btnLocalScores.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				openHighScores();
			}
		});

		btnOpenFeintScores.setTypeface(face);
		btnOpenFeintScores.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// These open the OpenFeint dashboard directly, without the delayed layer exit used
				// by the other launches.
				menuVisible = false;
				Dashboard.openLeaderboards();
			}
		});

		btnOpenFeintAchievements.setTypeface(face);
		btnOpenFeintAchievements.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				menuVisible = false;
				Dashboard.openAchievements();
			}
		});

		btnOpenFeintDashboard.setTypeface(face);
		btnOpenFeintDashboard.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				menuVisible = false;
				Dashboard.open();
			}
		});

		// The static flag is set before the preference is read, so even with checks disabled no
		// later creation in this process tries again.
		if (!updateCheckStarted) {
			updateCheckStarted = true;

			// If consent is given, check if an update is available
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enableCheckUpdates",
					true))
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Waits 5 s on the background thread before checking; interruption, an
							// UpdateException or any other exception ends the thread without a
							// notification.
							Thread.sleep(5000);
							UpdateChecker checker = new UpdateChecker(MainMenuActivity.this);
							if (checker.isUpdateAvailable()) {
								// handler.post moves the tracking and notification work back onto
								// the main thread that created the handler.
								handler.post(new Runnable() {
									@Override
									public void run() {
										try {
											Context context = getApplicationContext();

											// Track the number of update notifications
											PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
													context.getPackageName(), PackageManager.GET_META_DATA);
											HashMap<String, String> parameters = new HashMap<String, String>();
											// Records the installed versionCode alongside the
											// update event.
											parameters.put(AppConstants.EventNames.currentVersion,
													Integer.toString(packageInfo.versionCode));
											trackEvent(AppConstants.EventNames.updateAvailable, parameters);

											NotificationManager notificationManager = (NotificationManager) context
													.getSystemService(Context.NOTIFICATION_SERVICE);
											Resources res = getResources();

											String notificationText = res.getString(R.string.notify_update_available);
											long when = System.currentTimeMillis();
											CharSequence title = res.getText(R.string.app_name);
											CharSequence message = res
													.getText(R.string.notify_update_available_content);

											Intent notificationIntent = new Intent(MainMenuActivity.this,
													UpdateActivity.class);
											// Tapping the notification opens UpdateActivity;
											// request code and flags are both 0.
											PendingIntent contentIntent = PendingIntent.getActivity(
													MainMenuActivity.this, 0, notificationIntent, 0);

											Notification notification = new Notification(R.drawable.notify,
													notificationText, when);
											notification.setLatestEventInfo(context, title, message, contentIntent);
											// FLAG_AUTO_CANCEL removes the notification once it is
											// tapped.
											notification.flags |= Notification.FLAG_AUTO_CANCEL;

											// The fixed id 1 makes a later notify replace this
											// notification instead of adding a second one.
											notificationManager.notify(1, notification);
										} catch (Exception e) {
										}
									}
								});
							}
						} catch (InterruptedException e) {
						} catch (UpdateChecker.UpdateException e) {
						} catch (Exception e) {
						}
					}
				}).start();
		}
	}

	/**
	 * Back pops one layer only while more than one is stacked: the top slides out to the right,
	 * the new top slides in from the left after 200 ms, and the key is consumed. With only the
	 * main menu left, or for any other key, the superclass handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (layoutStack.size() > 1)) {
			// Move old layout out of the frame
			if (layoutStack.size() > 0) {
				animateLayoutOut((ViewGroup) layoutStack.lastElement(), true);
				layoutStack.pop();
			}

			// Move new layout into the frame
			if (layoutStack.size() > 0) {
				animateLayoutIn((ViewGroup) layoutStack.lastElement(), 200, true);
			}

			result = true;
		}

		if (!result) {
			return super.onKeyDown(keyCode, event);
		} else {
			return result;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Music is paused whenever the menu leaves the foreground, including during delayed
		// launches.
		MusicManager.pauseAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Music restarts on every return, including the first start.
		MusicManager.startMusic(this);

		menuVisible = true;

		// Show proper version of resume button
		Button resumeButton = (Button) findViewById(R.id.button_resumegame);
		if (resumeButton != null) {
			// GONE without a saved game. It is VISIBLE only when its own layer is on top;
			// otherwise INVISIBLE, which animateLayoutIn later turns VISIBLE when that layer comes
			// in, while GONE would keep it hidden.
			if (!gameSaveManager.hasSavedGame())
				resumeButton.setVisibility(View.GONE);
			else if (!layoutStack.isEmpty() && (resumeButton.getParent() == layoutStack.lastElement()))
				resumeButton.setVisibility(View.VISIBLE);
			else
				// Use "invisible" instead of "gone" so the other buttons keep their layout
				resumeButton.setVisibility(View.INVISIBLE);
		}

		// Animate the current layout back in
		if (layoutStack.size() > 0) {
			// Offset 0 with reverse slides the top layer back in from the left at once after
			// returning from another screen. On the first resume the stack is still empty until
			// the 1500 ms post runs, so nothing animates here.
			animateLayoutIn((ViewGroup) layoutStack.lastElement(), 0, true);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
